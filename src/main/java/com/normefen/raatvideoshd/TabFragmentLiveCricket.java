/*
 * Lists videos found by one fixed search on the Dailymotion API and opens the tapped video in
 * VideoActivity. onCreateView inflates the layout, attaches the click and scroll listeners,
 * triggers a first load if the adapter holds no rows, then binds the adapter. A LoadOperation
 * fetches one page of JSON off the UI thread, parses it with GsonUtils into DMResoponse and adds
 * its videos to the adapter on the UI thread. Because the adapter and page counter are static, all
 * instances of this class share the same rows and paging position, and these outlive a recreated
 * view.
 */
package com.normefen.raatvideoshd;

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
    private ViewGroup container;
    private LayoutInflater inflater;
    private View inflatedView;
    /**
     * Guards scroll-triggered loads: set before loadData and cleared in onPostExecute, so repeated
     * scroll events at the list end start only one load.
     */
    boolean flag_loading = false;
    private ListView listView;
    private static CustomListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Page number from the last reply; requests ask for this value plus one.
     */
    private static int page=1;
    private ProgressBar progressBar;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();


    /**
     * The inflater and container fields are filled before getListView, which inflates the layout
     * through getInflatedView and needs both.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        this.inflater=inflater;
        this.container = container;
        getListView().setOnItemClickListener(getItemOnClickListener());
        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    /**
     * Uses inflatedView without inflating, so it depends on getListView having already inflated
     * the layout in onCreateView.
     */
    private ProgressBar getProgressBar(){
        if(progressBar==null){
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }
    /**
     * Lazily created with the application context; being static, it keeps its rows across calls
     * and across instances.
     */
    private CustomListAdapter getAdapter() {
        if(adapter==null){
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }
    private void startFreshIfNeeded() {
        if ((getAdapter()!=null) && (getAdapter().getCount() == 0)) {
            // doInBackground asks for the counter plus one, so the first request after this
            // reset uses page=1.
            page=0;
            loadData();
        }
    }

    /**
     * Each call needs a fresh task because an AsyncTask can run only once.
     */
    private void loadData() {
        LoadOperation operation = new LoadOperation();
        operation.execute("Azzu");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(itemClickListener==null){
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Sends the tapped row's video id to VideoActivity under the "data" extra.
                    String data = getAdapter().getItem(position).getId();
                    Intent callIntent = new Intent(getActivity(), VideoActivity.class);
                    callIntent.putExtra("data",data);
                    startActivity(callIntent);
                }
            };
        }
        return itemClickListener;
    }

    private View getInflatedView() {
        if(inflatedView==null){
            inflatedView = inflater.inflate(R.layout.activity_viewvideos, container, false);
        }
        return inflatedView;
    }

    private ListView getListView() {

        if(listView==null){
            listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos);
            listView.setOnScrollListener(new AbsListView.OnScrollListener()
            {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Fires when the last row is visible, e.g. 10 rows scrolled past and 6 shown
                    // of 16 gives 10 + 6 == 16; a zero total is excluded because the first load
                    // comes from startFreshIfNeeded.
                    if(firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount!=0)
                    {
                        if(flag_loading == false)
                        {
                            flag_loading = true;
                            loadData();
                        }
                    }
                }
            });
        }
        return listView;
    }
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }




    // You can modify the parameters to pass in the AsyncTask
    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {

        @Override
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;
            try {
                // Builds the query from the search term as given and page + 1, so a counter of 0
                // requests page=1 and a reply for page 1 leads to page=2 next.
                String url = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page="+(page + 1);
                String responseText =  HttpUtil.getInstance().doGet(url,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(responseText,DMResoponse.class);
                // The counter now tracks the page the server says it returned.
                page = responseObject.getPage();
                list = responseObject.getList();
            } catch (Exception e) {
                // Failures in fetching or parsing end here, leaving the result null.
                e.printStackTrace();
            }

            return list;
        }

        protected void onPostExecute(final DMVideo[] result) {

            // On a null result nothing is added, yet the lines below still hide the progress bar
            // and clear flag_loading, allowing another scroll to retry.
            if(result!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // An exception while adding stops the loop, and notifyDataSetChanged still
                        // refreshes the rows added so far.
                        try {
                        for(DMVideo item:result)
                        {
                            getAdapter().add(item);
                        }
                        }catch(Exception e) {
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
        protected void onProgressUpdate(String... text) {


        }
    }
}
