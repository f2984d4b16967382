/*
 * Lists Dailymotion videos that match a fixed search term, one API page at a time. onCreateView
 * inflates the layout, wires the click and scroll listeners, and starts the first load when the
 * shared adapter is empty. Scrolling to the bottom starts the next load. Each LoadOperation shows
 * the progress bar, then fetches and parses a page off the UI thread. It stores the returned page
 * number and appends the videos to the adapter. Tapping a row opens VideoActivity with that
 * video's id.
 */
package com.telnelio.psllivevideos;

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

    private View inflatedView;
    private ListView listView;
    /**
     * Static, so every instance of this class shares one adapter and its loaded videos, and they
     * survive a recreated view.
     */
    private static CustomListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private Activity activity;
    private LayoutInflater inflater;
    private ViewGroup container;
    /**
     * Set when a scroll-triggered load starts and cleared in onPostExecute, so at most one such
     * load runs at a time.
     */
    boolean flag_loading = false;
    private ProgressBar progressBar;

    /**
     * Last page number the API reported, and each request asks for page + 1. It is static, so it
     * is shared like the adapter.
     */
    private static int page = 1;
    ArrayList<DMVideo> itemsList = new ArrayList<>();

    public TabFragmentNews() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        activity = getActivity();
        this.container = container;

        // getListView inflates the layout first. getProgressBar reads inflatedView directly, and
        // it needs that view once startFreshIfNeeded triggers onPreExecute.
        getListView().setOnItemClickListener(getItemOnClickListener());
        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }
    private ProgressBar getProgressBar(){
        if(progressBar == null) {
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

    private void startFreshIfNeeded() {
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            // The first request then asks for page 0 + 1 = 1, even if another instance had
            // advanced the shared counter.
            this.page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation loadOperation = new LoadOperation();
        loadOperation.execute("Latest-News-Headlines");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // The clicked position indexes the adapter, and that video's id goes to
                    // VideoActivity under the extra key "data".
                    String data = getAdapter().getItem(position).getId();
                    Intent callIntent = new Intent(getActivity(),VideoActivity.class);
                    callIntent.putExtra("data", data);
                    startActivity(callIntent);
                }
            };
        }
        return itemClickListener;
    }

    private View getInflatedView(){
        if(inflatedView == null){
            inflatedView = inflater.inflate(R.layout.activity_viewvideos, container, false);
        }
        return inflatedView;
    }

    private ListView getListView(){
        if(listView == null) {
            listView = (ListView)  getInflatedView().findViewById(R.id.listViewVideos);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // True once the last row is on screen, for example first 5 + visible 5 ==
                    // total 10. The total != 0 test stops an empty list, where 0 + 0 == 0, from
                    // loading. startFreshIfNeeded covers that case.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount!=0) {
                        // onScroll keeps firing while the bottom stays visible, and the flag keeps
                        // those calls from starting more tasks until the current one finishes.
                        if(flag_loading == false) {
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
        protected DMVideo[] doInBackground(String... queries) {
            DMVideo[] list;
            try {
                String url = "https://api.dailymotion.com/videos?search=" + queries[0]
                        + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                String body = HttpUtil.getInstance().doGet(url, getActivity());
                DMResoponse dmResoponse = GsonUtils.getInstance().fromJson(body, DMResoponse.class);
                // Keeps the page number the response reports, so after page 1 arrives the next
                // request asks for page 2.
                page = dmResoponse.getPage();
                list = dmResoponse.getList();
            } catch (Exception e) {
                // Any failure, whether network, parsing or a missing response, becomes a null
                // result, and onPostExecute then adds nothing.
                list = null;
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            if (result != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
            // Runs whether or not the fetch succeeded, so after a failure, scrolling to the bottom
            // again retries by asking for page + 1 once more.
            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }

        @Override
        protected void onPreExecute() {
            getProgressBar().setVisibility(View.VISIBLE);
        }
    }
}
