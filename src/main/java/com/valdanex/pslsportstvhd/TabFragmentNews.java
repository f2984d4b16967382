/*
 * Shows an endlessly scrolling list of Dailymotion videos for the fixed search term passed in
 * loadData, and opens VideoActivity for a tapped row. onCreateView lazily inflates the layout and
 * wires the list's click and scroll listeners. It starts the first load only when the shared
 * adapter is empty. Each LoadOperation shows the progress bar, fetches and parses one page off the
 * UI thread, appends the rows to the adapter and clears flag_loading. The static adapter and page
 * outlive any single instance, so a rebuilt view shows the rows already fetched.
 */
package com.valdanex.pslsportstvhd;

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

public class TabFragmentNews extends Fragment {
    private LayoutInflater inflater;
    private ViewGroup container;
    private View inflatedView;
    private ListView listView;
    /**
     * Static, so every instance of this class shares it and its rows survive the view being
     * rebuilt; it is built with the application context rather than the activity.
     */
    private static CustomListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private ProgressBar progressBar;
    /**
     * Set by the scroll listener while its load is in flight, so repeated onScroll calls at the
     * list end start only one load; onPostExecute clears it whether or not the load succeeded.
     */
    boolean flag_loading = false;
    /**
     * Holds the page number the API last reported; each request asks for page + 1.
     */
    private static int page = 1;
    private Activity activity;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        activity = getActivity();
        this.container = container;
        // getListView must run before startFreshIfNeeded because it inflates the view, and
        // getProgressBar, called from onPreExecute, reads inflatedView directly instead of
        // inflating it.
        getListView().setOnItemClickListener(getItemOnClickListener());
        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    private void startFreshIfNeeded() {
        // Only an empty adapter triggers a load, so returning to this tab after rows were fetched
        // keeps those rows and the current page.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            // Reset to 0 so the first request asks for page 1.
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation operation = new LoadOperation();
        operation.execute("Latest-News-Headlines");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // position indexes the adapter directly, because the list shows exactly the
                    // adapter's rows; the row's id goes to VideoActivity under the key "data".
                    String data = getAdapter().getItem(position)
                            .getId();
                    Intent callIntent = new Intent(getActivity(),
                            VideoActivity.class);
                    callIntent.putExtra("data", data);
                    startActivity(callIntent);

                }
            };
        }
        return itemClickListener;
    }

    private View getInflatedView() {
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.activity_viewvideos,
                    container, false);
        }
        return inflatedView;
    }

    private ListView getListView() {
        if (listView == null) {
            listView = (ListView) getInflatedView().findViewById(
                    R.id.listViewVideos);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view,
                                                int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // True when the last row is on screen, e.g. firstVisibleItem 7 +
                    // visibleItemCount 3 == totalItemCount 10, which starts the next page; an
                    // empty list, where 0 + 0 == 0, is excluded.
                    if ((firstVisibleItem + visibleItemCount) == totalItemCount
                            && totalItemCount != 0) {
                        if (!flag_loading) {
                            flag_loading = true;
                            loadData();
                        }
                    }
                }

            });
        }
        return listView;
    }

    private class LoadOperation extends
            AsyncTask<String, String, DMVideo[]> {

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            // A null result means the request or parsing threw, so nothing is added; the progress
            // bar and flag are still reset below, letting the next scroll retry.
            if (result != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // If adding fails part way, the rows already added stay and the list is
                        // still redrawn.
                        try {
                            for (DMVideo item : result) {
                                getAdapter().add(item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }

            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }

        @Override
        protected void onPreExecute() {
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected DMVideo[] doInBackground(String... arg) {
            // Stays null on any exception, which onPostExecute treats as nothing to add.
            DMVideo[] list = null;
            try {
                // The request asks for page + 1; page is then replaced by the page the response
                // reports. The next request therefore asks for that page plus one.
                String url = "https://api.dailymotion.com/videos?search="
                        + arg[0]
                        + "&fields=id,title,channel,duration,thumbnail_120_url&page="
                        + (page + 1);
                String response = HttpUtil.getInstance().doGet(url,
                        getActivity());
                DMResoponse responseObject = GsonUtils.getInstance()
                        .fromJson(response, DMResoponse.class);
                page = responseObject.getPage();
                list = responseObject.getList();
            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
            return list;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
