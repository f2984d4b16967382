/*
 * Shows a scrolling list of videos that match a fixed search phrase, fetched one page at a time
 * from the Dailymotion video API, and opens a tapped video in VideoActivity. onCreateView inflates
 * the layout, wires the click and scroll listeners, and starts a first load only when the shared
 * adapter is empty. Each later load starts when the list is scrolled to its end. LoadOperation
 * fetches and parses a page off the main thread, then appends its rows to the adapter and hides
 * the progress bar. The adapter and page counter are static, so rows and position survive a
 * rebuilt view, and flag_loading keeps scrolling from starting a second load while one runs.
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

public class TabFragmentMovies extends Fragment{

    private AdapterView.OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    private ViewGroup container;
    private View inflatedView;
    private ListView listView;
    /**
     * Static, so every instance of this class shares it and its rows outlive a recreated fragment
     * view; startFreshIfNeeded relies on this to skip reloading.
     */
    private static CustomListAdapter adapter;
    private ProgressBar progressBar;
    private Activity activity;
    /**
     * Set by the scroll listener before a load and cleared in onPostExecute, so reaching the list
     * end again while a page is in flight starts no second request.
     */
    boolean flag_loading = false;
    /**
     * Holds the last page number the server reported; each request asks for page + 1.
     */
    private static int page = 1;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        this.activity = getActivity();
        // getListView inflates the layout on first use, so the view tree exists from here on;
        // getProgressBar reads inflatedView directly and depends on that.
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
            // Built with the application context, which the static field can keep after the
            // activity is gone; it starts empty and loads fill it.
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFreshIfNeeded() {
        // Only an empty adapter triggers a load, so a view recreated over rows kept in the static
        // adapter keeps its list instead of fetching page 1 again.
        if (getAdapter()!=null && getAdapter().getCount()==0 ) {
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation op = new LoadOperation();
        // Each call needs a new task, because an AsyncTask can run only once; the fixed phrase
        // becomes the search parameter.
        op.execute("Latest-Hindi-Movies");
    }
    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener==null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    // Position i indexes the adapter directly, and the video's id goes to
                    // VideoActivity under the key "data".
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
                        // Example: with 10 rows and rows 5 to 9 showing, 5 + 5 == 10, so a load
                        // starts; the nonzero check keeps an empty list from matching 0 + 0 == 0.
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
                // Asks for page + 1, so after a reset to 0 the first request carries page=1.
                String url = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);

                String response = HttpUtil.getInstance().doGet( url,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);

                // Taking the server's page instead of adding one locally keeps the counter in step
                // with the reply: a reply for page 3 makes the next request ask for page 4.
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
                // onPostExecute already runs on the main thread, so this Runnable runs there too,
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
            // Runs for a null result as well, so a failed load clears the flag, and since page is
            // unchanged the next scroll to the end asks for the same page again.
            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }

        protected void onPreExecute() {

            // Runs on the main thread before doInBackground starts, so the bar shows for the whole
            // request.
            getProgressBar().setVisibility(View.VISIBLE);


        }

    }
}
