/*
 * Lists news videos from the Dailymotion video API for a fixed search phrase, a page at a time,
 * and opens a tapped video in VideoActivity. onCreateView stores the inflater and container,
 * builds the list through lazy getters, and starts the first load only if the shared adapter holds
 * no rows. Later pages load when the last row comes into view. LoadOperation requests and parses
 * each page in the background, then appends the rows on the main thread and hides the progress
 * bar. The adapter and page counter are static and shared by every instance, while flag_loading
 * stops overlapping scroll loads.
 */
package com.bralavex.pedayshtakvideos;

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

public class TabFragmentNews extends Fragment{

    private AdapterView.OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    private ViewGroup container;
    private View inflatedView;
    private ListView listView;
    /**
     * Static, so its rows persist across fragment recreation; a new view reattaches the same list
     * instead of starting over.
     */
    private static CustomListAdapter adapter;
    private ProgressBar progressBar;
    private Activity activity;
    /**
     * True from the moment a scroll starts a load until onPostExecute clears it; while true,
     * further end-of-list scroll events are ignored.
     */
    boolean flag_loading = false;
    /**
     * Last page number the server returned; requests ask for the one after it.
     */
    private static int page = 1;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        activity = getActivity();
        this.container = container;
        // The first getListView call inflates the layout and caches the list, so getProgressBar
        // can later read inflatedView without a null check.
        getListView().setOnItemClickListener(getItemOnClickListener());

        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (progressBar==null) {
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter==null) {
            // Uses the application context because the adapter sits in a static field that lives
            // longer than any one activity.
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFreshIfNeeded() {
        // A non-empty adapter means rows survived from an earlier view, so no reload happens and
        // the page counter keeps its value.
        if (getAdapter()!=null && getAdapter().getCount()==0 ) {
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation op = new LoadOperation();
        // A fresh task per call, since an AsyncTask executes once; the fixed phrase is sent as the
        // search term.
        op.execute("Latest-News-Headlines");
    }
    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener==null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    // The clicked position maps straight to an adapter row, whose id VideoActivity
                    // receives as the "data" extra.
                    String data = getAdapter().getItem(i).getId();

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
        if (inflatedView==null) {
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
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is visible
                    if( (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount!=0) {
                        // Example: 20 rows with rows 15 to 19 visible gives 15 + 5 == 20, so the
                        // next page loads unless one is already loading.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {
        protected DMVideo[] doInBackground(String... params) {
            try{
                // Asking for page + 1 means a counter reset to 0 requests page=1 first.
                String url = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);

                String response = HttpUtil.getInstance().doGet( url,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);

                // The counter follows the server's reported page: a reply for page 2 makes the
                // next request ask for page 3.
                page = responseObject.getPage();
                return responseObject.getList();


            }catch(Exception e){
                e.printStackTrace();

            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(final DMVideo[] result) {

            if(result!=null){
                // This Runnable runs on the main thread, as onPostExecute already does, which is
                // where the adapter must be updated.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            for (DMVideo item : result) {
                                getAdapter().add(item);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        getAdapter().notifyDataSetChanged();

                    }});

            }
            // Also runs on failure, so the flag is cleared and the next scroll to the end retries
            // the unchanged page.
            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }

        protected void onPreExecute() {

            // Runs on the main thread before the background request starts.
            getProgressBar().setVisibility(View.VISIBLE);


        }

    }
}
