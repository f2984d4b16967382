/*
 * Fills a list with song videos from the Dailymotion video API for a fixed search phrase, a page
 * at a time, and opens a tapped video in VideoActivity. When the view is created the listeners are
 * wired through lazy getters, and a first load starts only if the shared adapter is empty. Each
 * later page loads when the list is scrolled to its end. LoadOperation fetches and parses in the
 * background, then adds the rows and hides the progress bar on the main thread. The static adapter
 * and page counter outlive any one fragment view, and flag_loading keeps scroll loads from
 * overlapping.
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

public class TabFragmentSongs extends Fragment {

    /**
     * Raised by the scroll listener before a load and lowered in onPostExecute; while raised,
     * reaching the list end starts nothing.
     */
    boolean flag_loading = false;
    private Activity activity;
    private AdapterView.OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    private ViewGroup container;
    private View inflatedView;
    private ListView listView;
    /**
     * Static, so its rows survive fragment recreation and are reattached to the new list.
     */
    private static CustomListAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Server-reported page of the last load; the next request asks for page + 1.
     */
    private static int page = 1;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        this.inflater = inflater;
        this.container = container;
        // Inflating happens inside getListView here, so later getters and getProgressBar find the
        // view tree already built.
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
            // The application context is used because this static adapter can outlive the
            // activity.
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFreshIfNeeded() {
        // Loads only into an empty adapter, so returning to a view whose rows were kept does not
        // fetch page 1 again.
        if (getAdapter()!=null && getAdapter().getCount()==0 ) {
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation op = new LoadOperation();
        // Needs a new task each time, as an AsyncTask executes once; the fixed phrase is sent
        // unencoded as the search term.
        op.execute("Latets-Hindi-Bollywood-video-Songs");
    }
    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener==null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    // The tapped position indexes the adapter, and the row's id reaches
                    // VideoActivity as the "data" extra.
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
                        // Example: 30 rows with rows 24 to 29 visible gives 24 + 6 == 30, so the
                        // next page loads if none is in flight.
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
                // The request asks for page + 1, so a counter reset to 0 first asks for
                // page=1.
                String url = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);

                String response = HttpUtil.getInstance().doGet( url,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);

                // The counter copies the server's page: a reply for page 5 makes the next scroll
                // ask for page 6.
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
                // onPostExecute is already on the main thread, so this Runnable also runs there,
                // where the adapter may be changed.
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
            // Runs on failure too, clearing the flag so a later scroll retries the same page,
            // since page was not updated.
            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }

        protected void onPreExecute() {

            // Runs on the main thread before the background request begins.
            getProgressBar().setVisibility(View.VISIBLE);


        }

    }
}
