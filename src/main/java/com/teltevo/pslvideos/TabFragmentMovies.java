/*
 * Lists videos found by one fixed search term, fetched from a remote video API one page at a time,
 * with more pages loaded as the list is scrolled to its end. onCreateView builds the view, wires
 * the click and scroll listeners and, if the shared adapter is empty, starts the first load. A
 * LoadOperation fetches and parses one page on a background thread and then appends its videos to
 * the adapter on the UI thread. page and adapter are static, so every instance of this class
 * shares them, and a recreated view shows the earlier rows and resumes paging.
 */
package com.teltevo.pslvideos;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class TabFragmentMovies extends Fragment {

    /**
     * Raised by the scroll listener before a load and lowered in onPostExecute, so scrolling
     * cannot stack loads.
     */
    boolean flag_loading = false;
    /**
     * Last page number the server reported. Each request asks for page + 1, so after a reset to 0
     * the first request is for page 1.
     */
    private static int page = 1;
    private ListView listView;
    /**
     * Static, so its rows survive the fragment being recreated; an empty adapter is what makes
     * startFreshIfNeeded load page 1.
     */
    private static CustomListAdapter adapter;
    private View inflatedView;
    private LayoutInflater inflater;
    private Activity activity;
    private AdapterView.OnItemClickListener itemClickListener;
    private ViewGroup container;
    private ProgressBar progressBar;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        // Needed later by onPostExecute, which posts through this field.
        activity = getActivity();
        // Inflates the layout through getInflatedView, which uses inflater and container stored
        // above. It runs before startFreshIfNeeded because onPreExecute reads the progress bar
        // through inflatedView directly.
        getListView().setOnItemClickListener(getItemOnClickListener());
        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (this.progressBar == null) {
            // Relies on inflatedView being set already; onCreateView calls getListView, which
            // inflates it, before any load can start.
            this.progressBar = (ProgressBar) this.inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (this.adapter == null) {
            this.adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return this.adapter;
    }

    private void startFreshIfNeeded() {
        if (getAdapter() != null) {
            // Zero rows means nothing loaded yet. Otherwise no load starts here, and the list
            // shows the kept rows and continues from the stored page.
            if (getAdapter().getCount() == 0) {
                page = 0;
                loadData();
            }
        }
    }

    private void loadData() {
        LoadOperation lo = new LoadOperation();
        lo.execute("Latest-Hindi-Movies");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (this.itemClickListener == null) {
            this.itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Passes the clicked video's id to VideoActivity under the "data" key.
                    String data = getAdapter().getItem(position).getId();
                    Intent callIntent = new Intent(getActivity(), VideoActivity.class);
                    callIntent.putExtra("data", data);
                    startActivity(callIntent);
                }
            };
        }
        return this.itemClickListener;
    }

    private View getInflatedView() {
        if (this.inflatedView == null) {
            this.inflatedView = this.inflater.inflate(R.layout.activity_viewvideos, container, false);
        }
        return this.inflatedView;
    }

    private ListView getListView() {
        if (this.listView == null) {
            this.listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos);
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is visible
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // Example: 10 rows, first visible 5, 5 visible, so 5 + 5 = 10 and one load
                        // starts. totalItemCount 0 never triggers; startFreshIfNeeded handles the
                        // empty list.
                        if (flag_loading == false) {
                            flag_loading = true;
                            loadData();
                        }
                    }
                }
            });
        }
        return this.listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {

        @Override
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;
            try {
                String query = params[0];
                String dmApiUrl = "https://api.dailymotion.com/videos?search=" + query + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                // Any exception from the request or parse, including a null response, is caught
                // below. It leaves list null and page as it was, so nothing is added.
                String response = HttpUtil.getInstance().doGet(dmApiUrl, getActivity());
                DMResoponse resonse = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // The page number from the response replaces the counter.
                page = resonse.getPage();
                list = resonse.getList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPreExecute() {
            // Called synchronously by execute on the UI thread, before doInBackground begins.
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            if (result != null) {
                // This already runs on the UI thread, so runOnUiThread executes the block
                // immediately and the rows are in place before the progress bar is hidden.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (DMVideo v : result) {
                                getAdapter().add(v);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
            getProgressBar().setVisibility(View.GONE);
            // Reset even when the load failed, so scrolling to the end again retries the same
            // page.
            flag_loading = false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }
    }
}
