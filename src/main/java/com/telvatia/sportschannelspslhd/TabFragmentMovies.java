/*
 * Pages through Dailymotion search results for "Latest-Hindi-Movies" in a list, opening
 * VideoActivity with the id of the tapped video. onCreateView saves the inflater and container,
 * inflates the layout through getListView, fetches the first page only when the adapter is empty,
 * and attaches the adapter. More pages load when the list is scrolled to its end: LoadOperation
 * runs the HTTP request and JSON parse in the background, then adds the results on the main thread
 * and hides the progress bar. The adapter and page counter are static, so all instances of this
 * class share the same videos and page position.
 */
package com.telvatia.sportschannelspslhd;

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
     * True from the moment a scroll-triggered load starts until its onPostExecute ends, failed or
     * not; blocks overlapping scroll loads meanwhile.
     */
    boolean flag_loading = false;
    /**
     * Static, so it survives the fragment being recreated and decides through its count whether
     * startFreshIfNeeded fetches anything.
     */
    private static CustomListAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    private View inflatedView;
    private ViewGroup container;
    /**
     * Page number from the latest response; the next request asks for this plus one, and
     * startFreshIfNeeded sets 0 so the first asks for page 1.
     */
    private static int page = 1;
    private AdapterView.OnItemClickListener itemClickListener;
    private Activity activity;

    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflater and container must be set before getListView, which inflates the layout with
        // them.
        this.inflater = inflater;
        this.container = container;
        activity = getActivity();
        // Looking up the list here inflates the layout before startFreshIfNeeded shows the
        // progress bar, which getProgressBar reads from inflatedView.
        getListView().setOnItemClickListener(getItemOnClickListener());

        startFreshIfNeeded();

        getListView().setAdapter(getAdapter());

        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (progressBar == null) {
            // Depends on inflatedView having been set by getInflatedView; it does not inflate on
            // its own.
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<>());
        }
        return adapter;
    }

    private void startFreshIfNeeded() {
        // Loads only into an empty adapter, so a recreated fragment shows the videos already held;
        // this load does not raise flag_loading.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation operation = new LoadOperation();
        // The search term is passed to doInBackground as params[0] and inserted into the URL as
        // is.
        operation.execute("Latest-Hindi-Movies");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // VideoActivity receives the tapped video's id under the extra key "data".
                    String data = TabFragmentMovies.this.getAdapter().getItem(position).getId();
                    Intent callIntent = new Intent(getActivity(), VideoActivity.class);
                    callIntent.putExtra("data", data);
                    startActivity(callIntent);
                }
            };
        }
        return itemClickListener;
    }

    private View getInflatedView() {
        if (inflatedView == null) {
            // Inflated once, not attached to container; later calls return the same view.
            inflatedView = inflater.inflate(R.layout.activity_viewvideos, container, false);
        }
        return inflatedView;
    }

    private ListView getListView() {
        if (listView == null) {
            listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads when the last visible row is the final row: first 12 + visible 8 ==
                    // total 20 loads, while 11 + 8 against 20 does not; zero rows never load.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0)) {
                        if (flag_loading == false) {
                            TabFragmentMovies.this.flag_loading = true;
                            TabFragmentMovies.this.loadData();
                        }
                    }
                }
            });
        }

        return listView;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {

        @Override
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;

            try {
                // Asks for the page after the stored one, e.g. stored 0 gives page=1, stored 4
                // gives page=5.
                String url = "https://api.dailymotion.com/videos?search=" + params[0] + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                String response = HttpUtil.getInstance().doGet(url, getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // Takes the page reported by the response instead of counting locally.
                page = responseObject.getPage();
                list = responseObject.getList();

            } catch (Exception e) {
                // Any exception, including a failed request or a null parse result, is printed and
                // leaves list null.
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            // A null result skips only the adapter update; hiding the bar and clearing the flag
            // still happen, so a later scroll can retry.
            if (result != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            for (DMVideo item : result) {
                                getAdapter().add(item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached even if adding stopped on an exception, so items added before it
                        // appear.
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
    }

}
