/*
 * Shows a paged list of Dailymotion videos found with the search term "Cartoon-Poems", and opens
 * VideoActivity for the tapped video. onCreateView inflates the layout, wires the scroll and click
 * listeners, starts a first load if the shared adapter is empty, then attaches the adapter. Each
 * load is one LoadOperation: the background step fetches and parses one page, and the main-thread
 * step appends its videos and hides the progress bar. The static adapter and page counter are
 * shared by every instance of this class, so a recreated fragment keeps the videos already loaded
 * and continues from the last page.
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

public class TabFragmentKids extends Fragment {

    /**
     * Set by the scroll listener before it starts a load and cleared in onPostExecute whether or
     * not videos came back; while true, reaching the list's end starts no further load.
     */
    boolean flag_loading = false;
    /**
     * Static, so it outlives any one fragment instance; startFreshIfNeeded uses its item count to
     * decide whether a first load is needed.
     */
    private static CustomListAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    private View inflatedView;
    private ViewGroup container;
    /**
     * Last page number reported by the API; each request asks for page + 1, and startFreshIfNeeded
     * resets it to 0 so the first request asks for page 1.
     */
    private static int page = 1;
    private AdapterView.OnItemClickListener itemClickListener;
    private Activity activity;

    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        this.inflater = inflater;
        this.container = container;

        // The list view must be looked up before the load below, because looking it up inflates
        // the layout that getProgressBar reads when onPreExecute shows the bar.
        getListView().setOnItemClickListener(getItemOnClickListener());

        startFreshIfNeeded();

        getListView().setAdapter(getAdapter());


        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (progressBar == null) {
            // Reads inflatedView without inflating it, so this only works after getInflatedView
            // has run.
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
        // Only an empty adapter triggers a load, so coming back to this tab shows the videos
        // already held without fetching again; this first load does not set flag_loading.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation operation = new LoadOperation();
        // The search term arrives as params[0] in doInBackground and is placed into the request
        // URL unchanged.
        operation.execute("Cartoon-Poems");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The tapped row's video id is what VideoActivity receives, under the extra
                    // key "data".
                    String data = TabFragmentKids.this.getAdapter().getItem(position).getId();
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
            // Inflated once with attachToRoot false; getListView, getProgressBar and
            // onCreateView's return value all use this same view.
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
                    // True when the last visible row is the last row, e.g. 15 + 5 == 20 starts a
                    // load but 15 + 4 against 20 does not; with no rows (total 0) nothing is
                    // loaded.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0)) {
                        if (flag_loading == false) {
                            TabFragmentKids.this.flag_loading = true;
                            TabFragmentKids.this.loadData();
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
                // With page 0 the URL asks for page=1; after a response that reports page 3, the
                // next request asks for page=4.
                String url = "https://api.dailymotion.com/videos?search=" + params[0] + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                String response = HttpUtil.getInstance().doGet(url, getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // The counter follows the page number the response reports instead of being
                // incremented locally.
                page = responseObject.getPage();
                list = responseObject.getList();

            } catch (Exception e) {
                // Any failure, such as a network error, bad JSON or a null parse result, is only
                // printed, leaving list null so nothing is added.
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            // A null result skips the update but still reaches the lines that hide the progress
            // bar and clear the flag, so a later scroll can retry.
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
                        // Runs after the loop even if adding stopped part-way on an exception, so
                        // the rows added so far are shown.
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
