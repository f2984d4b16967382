/*
 * Shows a scrolling list of videos found by the fixed search term "Live-Cricket-Streaming-T20",
 * loading one page at a time on a background task and appending each page to a list adapter.
 * onCreateView inflates the layout, wires the click and scroll listeners, starts a first load if
 * the adapter is empty, then attaches the adapter. LoadOperation builds each request from the
 * static page counter, stores the page number the reply reports, and adds the returned rows on the
 * main thread. The scroll listener sets flag_loading and onPostExecute clears it, so scrolling
 * cannot start a second load while one is running.
 */
package com.zalmelio.pslindopakmatches;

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

public class TabFragmentLiveCricket extends Fragment {
    private Activity activity;
    /**
     * Set by the scroll listener just before it starts a load and cleared at the end of
     * onPostExecute, so hitting the bottom again mid-load starts nothing.
     */
    boolean flag_loading = false;
    /**
     * Static, so every instance of this fragment shares one adapter and its rows outlive a
     * recreated view; startFreshIfNeeded loads only while it is empty.
     */
    private static CustomListAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener;
    private ViewGroup container;
    private LayoutInflater inflater;
    private ListView listView;
    private View inflatedView;
    private ProgressBar progressBar;

    /**
     * The page number the last response reported; each request asks for the page after it.
     */
    private static int page = 1;
    ArrayList<DMVideo> itemsList = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // Stored before any load starts, since onPostExecute posts its row updates through this
        // activity.
        activity = getActivity();

        // Both fields must be set before getListView runs, because the lazy inflation in
        // getInflatedView reads them.
        this.inflater = inflater;
        this.container = container;

        getListView().setOnItemClickListener(getItemOnClickListener());
        // The load runs asynchronously, so its rows arrive after the adapter below has been
        // attached to the list.
        startFreshIfNeeded();

        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (progressBar == null) {
            // Reads inflatedView directly instead of calling getInflatedView, so the layout must
            // already be inflated; getListView in onCreateView does that before any load can reach
            // onPreExecute.
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);

        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter == null) {
            // Starts empty on the application context; onPostExecute adds the rows.
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFreshIfNeeded() {
        // Only an empty adapter triggers a load, so a recreated fragment whose shared adapter
        // already holds rows keeps those rows and the page counter.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation operation = new LoadOperation();
        // A new task is made on each call because an AsyncTask instance can execute only once; the
        // search term arrives in doInBackground as strings[0].
        operation.execute("Live-Cricket-Streaming-T20");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position i indexes the adapter, and only the row's id goes to
                    // VideoActivity, under the extra key "data".
                    String data = getAdapter().getItem(i).getId();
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
            inflatedView = inflater.inflate(R.layout.activity_viewvideos, container, false);
        }
        return inflatedView;
    }

    private ListView getListView() {
        if (listView == null) {
            listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Paging ends at last item & fetch next page
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // Example: with 8 as the first visible row, 5 rows visible and 13 in
                        // total, 8 + 5 = 13, so the last row is on screen. The totalItemCount != 0
                        // check stops an empty list from firing. onScroll keeps firing while the
                        // bottom stays visible, so the flag is what blocks repeat loads.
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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {


        @Override
        protected DMVideo[] doInBackground(String... strings) {
            DMVideo[] list = null;
            try {

                // The request asks for page + 1, so after startFreshIfNeeded sets it to 0 the first
                // request asks for page=1.
                String url = "https://api.dailymotion.com/videos?search=" + strings[0] + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                try {
                    // A failure in fetching or parsing is caught and printed, and list stays null;
                    // onPostExecute then adds nothing but still hides the bar and clears
                    // flag_loading.
                    String response = HttpUtil.getInstance().doGet(url, getActivity());
                    DMResoponse resoponseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);

                    // Replaces the counter with the page the reply names; for example, a reply of
                    // page 2 makes the next request ask for page=3.
                    page = resoponseObject.getPage();
                    list = resoponseObject.getList();
                    return list;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return list;
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the bar stays visible for the
            // whole request.
            getProgressBar().setVisibility(View.VISIBLE);

        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {

            if (result != null) {
                // onPostExecute already runs on the main thread, so runOnUiThread runs this
                // Runnable at once instead of queuing it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If adding fails partway, the rows added so far stay and the list is
                        // still refreshed below.
                        try {
                            for (DMVideo dmVideo : result) {
                                getAdapter().add(dmVideo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
            getProgressBar().setVisibility(View.GONE);
            // Cleared whether or not rows came back, so the next scroll to the bottom can try
            // again.
            flag_loading = false;
        }

    }
}
