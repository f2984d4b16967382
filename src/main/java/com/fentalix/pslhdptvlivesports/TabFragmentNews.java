/*
 * Fills a list with news videos found by one fixed search term, fetching them from a remote videos
 * endpoint one page at a time, and starts VideoActivity for a tapped row. On first display with an
 * empty shared adapter, onCreateView starts a load. After that, scrolling to the last row requests
 * the next page. LoadOperation runs the request and parsing in the background, records the page
 * number the server sent and adds the rows to the adapter. Because the adapter and page number are
 * static, every instance of this fragment works on one shared list.
 */
package com.fentalix.pslhdptvlivesports;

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


    /**
     * True while a scroll-started load runs, so scroll events during it start nothing;
     * onPostExecute resets it for both success and failure.
     */
    boolean flag_loading = false;
    /**
     * Page number from the last reply, shared by all instances; the next request uses this plus
     * one.
     */
    private static int page = 1;
     ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();
    private Activity activity;
    private View inflatedView;
    private ListView listView;
    private LayoutInflater inflater;
    private ViewGroup container;
    private ProgressBar progressBar;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Static, so rows survive view recreation, and a rebuilt view shows them without fetching.
     */
    private static CustomListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before getListView, which inflates the layout through getInflatedView using these
        // fields.
        this.inflater = inflater;
        this.activity = getActivity();
        this.container = container;

        getListView().setOnItemClickListener(getItemOnClickListener());
        // Starts the load before the adapter is attached; rows arrive later because the load is
        // asynchronous.
        startFreshIfNeeded();
        getListView().setAdapter(getAdapter());
        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (progressBar == null) {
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
        if (getAdapter() != null) {
            if (getAdapter().getCount() == 0) {
                // Starting from 0 makes the first request ask for page 1; nothing is fetched when
                // the shared adapter already has rows.
                page = 0;
                loadData();
            }
        }
    }

    private void loadData() {
        LoadOperation op = new LoadOperation();
        op.execute("Latest-News-Headlines");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked position is looked up in the shared adapter and only that row's
                    // id travels to VideoActivity, under the key data.
                    String data = getAdapter().getItem(position).getId();
                    Intent callIntent = new Intent(getActivity(), VideoActivity.class);
                    callIntent.putExtra("data", data);
                    startActivity(callIntent);
                }
            };
        }
        return itemClickListener;
    }

    private View getInflatedView() {
        if (this.inflatedView == null) {
            this.inflatedView = this.inflater.inflate(R.layout.activity_viewvideos, this.container, false);
        }
        return this.inflatedView;
    }

    private ListView getListView() {
        if (this.listView == null) {
            this.listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos);
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads when the last row is visible, such as firstVisibleItem 8 plus
                    // visibleItemCount 4 equal to totalItemCount 12; an empty list never loads
                    // from here.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        if (!flag_loading) {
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

    // Class with extends AsyncTask class
    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {



        protected void onPreExecute(){
            // Display proggress bar;
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;
            try {
                String URI = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page="+ (page + 1);
                // Failures in the request or in parsing, including a null response object, are
                // caught below and give null; page is stored only after parsing, so it stays as it
                // was and the next scroll repeats the request.
                String response = HttpUtil.getInstance().doGet(URI,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                TabFragmentNews.this.page = responseObject.getPage();
                list = responseObject.getList();
            }catch (Exception e){
                e.printStackTrace();
            }
            return list;
        }

        protected void onProgressUpdate(String... text){
        }

        @Override
        protected void onPostExecute(final DMVideo[] result){
            if (result != null) {

                {
                    // Already on the main thread here, where runOnUiThread runs the action at
                    // once, so rows are added before the flag is reset.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                for (DMVideo item : result) {
                                    getAdapter().add(item);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Called even after a partial add, so rows added before an exception
                            // are displayed.
                            getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
            // Runs whether or not rows arrived, so a failed load still hides the spinner and
            // reopens scroll loading.
            getProgressBar().setVisibility(View.GONE);
                    flag_loading = false;
        }
    }

}
