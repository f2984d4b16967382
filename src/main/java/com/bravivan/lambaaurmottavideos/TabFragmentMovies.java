/*
 * Lists videos for one fixed search term in a scrolling list, loading the next page when the user
 * scrolls to the end. onCreateView builds the view, attaches the row-click and scroll listeners,
 * and starts a first load when the shared adapter has no rows yet. A LoadOperation fetches a page
 * on a background thread and records the page number the server returns in the static counter. It
 * then adds the parsed videos to the adapter and hides the spinner. Selecting a row launches
 * VideoActivity with the video's id, and the static adapter and counter outlast any single
 * fragment instance.
 */
package com.bravivan.lambaaurmottavideos;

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

    private LayoutInflater inflater;
    private ViewGroup container;
    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Static, so its rows survive when the fragment is created again; a non-empty adapter then
     * skips the initial load.
     */
    private static CustomListAdapter adapter;
    private ProgressBar progressBar;
    private Activity activity;
    private View inflatedView;

    /**
     * Guards the scroll-triggered load: set before loadData and reset in onPostExecute, so
     * scrolling at the bottom does not start a fetch on every onScroll call.
     */
    boolean flag_loading = false;
    /**
     * The page number last returned by the server; the next request uses page + 1.
     */
    private static int page = 1;

    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        this.activity = this.getActivity();
        // getListView is called first because it inflates the layout that the progress bar, used
        // by the load's onPreExecute, is read from.
        this.getListView().setOnItemClickListener(this.getItemOnClickListener());
        this.startFreshIfNeeded();
        // The adapter was already created during startFreshIfNeeded, so this hands the same static
        // instance to the list.
        this.getListView().setAdapter(this.getAdapter());
        return getInflatedView();
    }

    /**
     * Uses inflatedView without inflating it, so it works only after getInflatedView has run.
     */
    private ProgressBar getProgressBar() {
        if(this.progressBar==null){
            this.progressBar = (ProgressBar)this.inflatedView.findViewById(R.id.progressbar_loading);
        }
        return this.progressBar;
    }

    private CustomListAdapter getAdapter() {
        if(this.adapter==null){
            // getActivity() must return the attached activity here, since the adapter is built on
            // its application context.
            this.adapter = new CustomListAdapter(this.getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return this.adapter;
    }

    private void startFreshIfNeeded() {
        // With no rows yet, page is set to 0, so the first request below asks for page 0 + 1 = 1.
        if(this.getAdapter()!=null && this.getAdapter().getCount()==0){
            this.page = 0;
            this.loadData();
        }
    }

    private void loadData(){
        LoadOperation loadOperation = new LoadOperation();
        loadOperation.execute("Latest-Hindi-Movies");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(this.itemClickListener==null){
            this.itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The clicked position is looked up in the adapter, and the video's id is sent
                    // to VideoActivity as the "data" extra.
                    String data = getAdapter().getItem(position).getId();
                    Intent callIntent = new Intent(getActivity(), VideoActivity.class);
                    callIntent.putExtra("data", data);
                    startActivity(callIntent);
                }
            };
        }
        return this.itemClickListener;
    }

    private View getInflatedView(){
        if(this.inflatedView==null){
            this.inflatedView = this.inflater.inflate(R.layout.activity_viewvideos, container, false);
        }
        return this.inflatedView;
    }

    private ListView getListView() {
        if(this.listView==null){
            this.listView = (ListView) this.getInflatedView().findViewById(R.id.listViewVideos);
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // True when the last row is visible: 30 rows with first visible 25 and 5
                    // visible gives 25 + 5 = 30. An empty list (total 0) never triggers a load
                    // here.
                    if((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount!=0){
                        if(flag_loading == false){
                            flag_loading = true;
                            loadData();
                        }
                    }
                }
            });
        }
        return this.listView ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs one page fetch: the spinner shows in onPreExecute, the HTTP request and JSON parsing
     * run in doInBackground, and rows are added in onPostExecute.
     */
    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {
        @Override
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;
            try
            {
                String url = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page="+ (page + 1);
                String response = HttpUtil.getInstance().doGet(url, getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // The server's page number becomes the counter: page 0 requests page 1, the reply
                // sets page to 1, and the following scroll asks for page 2.
                page = responseObject.getPage();
                list = responseObject.getList();
            }
            catch (Exception e)
            {
                // Any exception from the request or parsing ends here and a null list is returned;
                // a failure before the page assignment leaves the counter as it was.
                e.printStackTrace();
            }
            return  list;
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            if(result!=null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for(DMVideo videoInfo : result){
                                getAdapter().add(videoInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
            // Hides the spinner even when the result was null, and resetting flag_loading allows
            // the next scroll to the bottom to load again.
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
