/*
 * Shows videos from a fixed Dailymotion search in a list, one result page at a time. onCreateView
 * inflates the layout, wires the click and scroll listeners and starts a first load only when the
 * shared adapter is empty; scrolling to the last row starts the next. Each LoadOperation fetches
 * page + 1 in the background and keeps the page number the response reports. It then appends the
 * rows on the UI thread and clears flag_loading. The static adapter and page outlive one fragment
 * instance.
 */
package com.ralvinix.highlights;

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

    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Set before a scroll-triggered load and cleared when any load finishes, with or without rows,
     * so reaching the bottom starts one request at a time.
     */
    boolean flag_loading = false;
    private View inflatedView;
    private LayoutInflater inflater;
    private ViewGroup container;
    private ProgressBar progressBar;
    /**
     * Static, so rows survive fragment recreation and startFreshIfNeeded then skips reloading.
     */
    private static CustomListAdapter adapter;
    private Activity activity;
    /**
     * The page number the last response reported; each request asks for the page after it.
     */
    private static int page = 1;


    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public TabFragmentNews() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getListView inflates the layout, so inflater and container must be set first; activity
        // must be set before any load, since onPostExecute posts through it.
        this.inflater = inflater;
        activity = getActivity();
        this.container = container;
        getListView().setOnItemClickListener(getItemOnClickListener());
        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if(progressBar==null) {
            // Reads inflatedView directly, so it works only after the layout is inflated, which
            // onCreateView ensures by calling getListView first.
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if(adapter==null) {
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFreshIfNeeded() {
        // A recreated fragment whose static adapter still holds rows starts no load and keeps its
        // page.
        if(getAdapter()!=null && getAdapter().getCount()==0) {
            page =0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation loadOperation = new LoadOperation();
        loadOperation.execute("Latest-News-Headlines");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(itemClickListener==null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's video id goes to VideoActivity under the extra key "data".
                    String data = getAdapter().getItem(position).getId();
                    Intent i = new Intent(getActivity(), VideoActivity.class);

                    i.putExtra("data", data);
                    startActivity(i);
                }
            };
        }
        return itemClickListener;
    }

    private View getInflatedView() {
        if(inflatedView==null) {
            inflatedView = inflater.inflate(R.layout.activity_viewvideos, container, false);
        }
        return inflatedView;
    }

    private ListView getListView() {
        if(listView==null) {
            listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                    // Load the next page once the last item becomes visible.
                    final int lastItem = firstVisibleItem + visibleItemCount;

                    // Example: first 7 plus 3 visible gives lastItem 10; with 10 rows a load
                    // starts. A zero total, as before the first page arrives, starts nothing.
                    if (lastItem == totalItemCount && totalItemCount!=0 && !flag_loading) {
                        flag_loading = true;
                        loadData();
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
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;
            try {
                // Asks for page + 1: after a reset to 0 this asks for page=1. If the call fails, page
                // stays as it was, so the next load asks for the same page.
                String path = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page="+(page + 1);
                // Any network or parse error lands in the catch below and leaves the result null.
                String result = HttpUtil.getInstance().doGet(path,getActivity());
                DMResoponse resoponse = GsonUtils.getInstance().fromJson(result, DMResoponse.class);
                page = resoponse.getPage();
                list = resoponse.getList();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {

            // A null result adds no rows, yet the bar is still hidden and flag_loading cleared, so
            // a later scroll retries.
            if (result != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // An exception while adding stops at that item; rows already added
                            // stay, and the list is still refreshed.
                            for(DMVideo item:result)
                                getAdapter().add(item);
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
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
        protected void onProgressUpdate(String... text) {

        }


    }


}
