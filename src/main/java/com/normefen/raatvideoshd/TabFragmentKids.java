/*
 * Shows a scrolling list of videos from a fixed search on the Dailymotion API and opens a tapped
 * video in VideoActivity. onCreateView inflates the layout, wires the click and scroll listeners,
 * starts a first load when the adapter is empty and binds the adapter. Each load runs a
 * LoadOperation, which fetches one page of JSON in the background, parses it with GsonUtils into
 * DMResoponse and appends the videos to the adapter on the UI thread. The adapter and page counter
 * are static, so every instance of this class shares the loaded rows and paging position, and they
 * outlive a recreated view.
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

public class TabFragmentKids extends Fragment {

    private Activity activity;
    private ViewGroup container;
    private LayoutInflater inflater;
    private View inflatedView;
    /**
     * Set when a scroll-triggered load starts and cleared in onPostExecute, so reaching the list
     * end again before the page arrives starts no second load.
     */
    boolean flag_loading = false;
    private ListView listView;
    private static CustomListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Last page number reported by the server; the next request asks for this plus one.
     */
    private static int page=1;
    private ProgressBar progressBar;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();


    /**
     * inflater and container must be stored before getListView runs, because it inflates the
     * layout through getInflatedView, which reads them.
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
     * Reads inflatedView directly, so the layout must already be inflated; onCreateView does that
     * through getListView before any load starts.
     */
    private ProgressBar getProgressBar(){
        if(progressBar==null){
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }
    /**
     * Created once with the application context and kept in a static field, so later calls and
     * later instances reuse it and its rows.
     */
    private CustomListAdapter getAdapter() {
        if(adapter==null){
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }
    private void startFreshIfNeeded() {
        if ((getAdapter()!=null) && (getAdapter().getCount() == 0)) {
            // doInBackground asks for page + 1, so after this reset the first request asks for
            // page=1.
            page=0;
            loadData();
        }
    }

    /**
     * A new task is built on each call because an AsyncTask instance can be executed only once.
     */
    private void loadData() {
        LoadOperation operation = new LoadOperation();
        operation.execute("Wedding-Night-Videos");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(itemClickListener==null){
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Looks up the tapped row's video id and passes it to VideoActivity as the
                    // "data" extra.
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

                    // True when the last row is on screen: with 15 rows above, 5 visible and 20 in
                    // total, 15 + 5 == 20 starts a load; an empty list never does, since
                    // startFreshIfNeeded makes the first load.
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
                // The search term is appended as given, with page + 1: after the reset to 0 this
                // asks for page=1, and after a reply for page 1 it asks for page=2.
                String url = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page="+(page + 1);
                String responseText =  HttpUtil.getInstance().doGet(url,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(responseText,DMResoponse.class);
                // Follows the page number in the reply rather than counting locally.
                page = responseObject.getPage();
                list = responseObject.getList();
            } catch (Exception e) {
                // Any network or parse failure ends here and the method returns null.
                e.printStackTrace();
            }

            return list;
        }

        protected void onPostExecute(final DMVideo[] result) {

            // A null result adds no rows, but the progress bar is still hidden and flag_loading
            // cleared below, so a later scroll can try again.
            if(result!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // If adding one item throws, the rest are skipped, but
                        // notifyDataSetChanged still runs for those already added.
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
