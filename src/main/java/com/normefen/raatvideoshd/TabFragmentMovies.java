/*
 * Presents the videos from a fixed Dailymotion API search as a list and starts VideoActivity for
 * the tapped one. onCreateView stores the inflater and container, sets up the click and scroll
 * listeners, loads the first page if the adapter is empty and binds the adapter. LoadOperation
 * downloads one page in the background, parses it with GsonUtils into DMResoponse and appends the
 * videos to the adapter on the UI thread. The static adapter and page counter are shared by all
 * instances of this class and survive a recreated view, while flag_loading stops overlapping
 * scroll-triggered loads.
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

public class TabFragmentMovies extends Fragment {

    private Activity activity;
    private ViewGroup container;
    private LayoutInflater inflater;
    private View inflatedView;
    /**
     * Becomes true when scrolling starts a load and false again in onPostExecute, so a second load
     * waits for the first to finish.
     */
    boolean flag_loading = false;
    private ListView listView;
    private static CustomListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Holds the page number of the last reply; the next request uses it plus one.
     */
    private static int page=1;
    private ProgressBar progressBar;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();


    /**
     * The first two assignments must precede getListView, since it inflates the layout through
     * getInflatedView, which uses inflater and container.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater=inflater;
        this.container = container;
        activity = getActivity();
        getListView().setOnItemClickListener(getItemOnClickListener());
        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    /**
     * Takes the bar from inflatedView, which getListView has already inflated by the time a load
     * starts.
     */
    private ProgressBar getProgressBar(){
        if(progressBar==null){
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }
    /**
     * One adapter, built with the application context and held statically, so its rows persist
     * across calls and instances.
     */
    private CustomListAdapter getAdapter() {
        if(adapter==null){
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }
    private void startFreshIfNeeded() {
        if ((getAdapter()!=null) && (getAdapter().getCount() == 0)) {
            // doInBackground asks for this plus one, so the first request after a reset asks for
            // page=1.
            page=0;
            loadData();
        }
    }

    /**
     * Builds a new task on each call, since one AsyncTask cannot be executed twice.
     */
    private void loadData() {
        LoadOperation operation = new LoadOperation();
        operation.execute("Latest-Hindi-Movies");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(itemClickListener==null){
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Passes the tapped row's video id to VideoActivity as the "data" extra.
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

                    // Triggers when the last row shows: 20 rows above, 4 visible, 24 in total
                    // gives 20 + 4 == 24; a zero total never triggers, as startFreshIfNeeded
                    // starts the first load.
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
                // The search term is appended unchanged and the page is the counter plus one, so 0
                // requests page=1, then a reply for page 1 makes the next request page=2.
                String url = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page="+(page + 1);
                String responseText =  HttpUtil.getInstance().doGet(url,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(responseText,DMResoponse.class);
                // The counter takes the page number from the reply, not a local increment.
                page = responseObject.getPage();
                list = responseObject.getList();
            } catch (Exception e) {
                // Any network or parse error arrives here and null is returned.
                e.printStackTrace();
            }

            return list;
        }

        protected void onPostExecute(final DMVideo[] result) {

            // With null nothing is added, but the progress bar is still hidden and flag_loading
            // reset, so scrolling to the end can retry.
            if(result!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // If an add throws, the remaining items are dropped while
                        // notifyDataSetChanged still shows the rows already added.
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
