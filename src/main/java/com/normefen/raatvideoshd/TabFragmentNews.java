/*
 * Displays a list of videos returned by a fixed Dailymotion API search and launches VideoActivity
 * for the tapped one. onCreateView keeps the inflater and container, attaches the click and scroll
 * listeners, loads the first page when the adapter is empty and sets the adapter. Each
 * LoadOperation fetches and parses one page off the UI thread via HttpUtil and GsonUtils, then
 * adds its videos to the adapter on the UI thread. The adapter and page counter are static, so
 * every instance of this class sees the same rows and paging position, and flag_loading keeps
 * scroll events from overlapping loads.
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

public class TabFragmentNews extends Fragment {

    private Activity activity;
    private ViewGroup container;
    private LayoutInflater inflater;
    private View inflatedView;
    /**
     * Set when reaching the list end starts a load and reset in onPostExecute, so only one
     * scroll-triggered load runs at a time.
     */
    boolean flag_loading = false;
    private ListView listView;
    private static CustomListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Page number of the last reply; the next request asks for one more.
     */
    private static int page=1;
    private ProgressBar progressBar;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();


    /**
     * The inflater and container are saved before getListView, because inflating the layout in
     * getInflatedView reads both.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater=inflater;
        activity = getActivity();
        this.container = container;
        getListView().setOnItemClickListener(getItemOnClickListener());
        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    /**
     * Relies on inflatedView already existing, which getListView guarantees in onCreateView before
     * any load.
     */
    private ProgressBar getProgressBar(){
        if(progressBar==null){
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }
    /**
     * Created once with the application context and stored statically, so all calls and instances
     * share its rows.
     */
    private CustomListAdapter getAdapter() {
        if(adapter==null){
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }
    private void startFreshIfNeeded() {
        if ((getAdapter()!=null) && (getAdapter().getCount() == 0)) {
            // Requests ask for the counter plus one, so the first request after this reset
            // requests page=1.
            page=0;
            loadData();
        }
    }

    /**
     * A new task each time, because an AsyncTask instance runs only once.
     */
    private void loadData() {
        LoadOperation operation = new LoadOperation();
        operation.execute("How-To-Get-Hot-A-Girl-For-Sex");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(itemClickListener==null){
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The tapped row's video id goes to VideoActivity as the "data" extra.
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

                    // Loads more once the last row is visible, e.g. 12 + 8 == 20 with 20 rows; an
                    // empty list is skipped because startFreshIfNeeded makes the first load.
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
                // Adds the search term as given and the counter plus one as the page: 0 gives
                // page=1, and after a reply for page 1 the next request is page=2.
                String url = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page="+(page + 1);
                String responseText =  HttpUtil.getInstance().doGet(url,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(responseText,DMResoponse.class);
                // Paging follows the page number the reply reports.
                page = responseObject.getPage();
                list = responseObject.getList();
            } catch (Exception e) {
                // Network or parse failures land here and null is returned.
                e.printStackTrace();
            }

            return list;
        }

        protected void onPostExecute(final DMVideo[] result) {

            // A null result adds nothing, but the lines below still hide the progress bar and
            // clear flag_loading, so a later scroll retries.
            if(result!=null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // If adding fails partway, the later items are skipped and
                        // notifyDataSetChanged still refreshes the rows already added.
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
