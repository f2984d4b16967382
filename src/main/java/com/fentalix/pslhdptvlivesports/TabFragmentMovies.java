/*
 * Lists videos for one fixed movie search term, fetched a page at a time from a remote videos
 * endpoint, and opens VideoActivity with the id of a tapped row. onCreateView lazily inflates the
 * layout, wires the list and fetches the first page when the shared adapter holds no rows.
 * Reaching the bottom of the list starts LoadOperation for the following page. LoadOperation
 * downloads and parses the reply off the main thread, keeps the server's page number and appends
 * the rows on the main thread. Both the adapter and the page counter are static, so all instances
 * of this fragment share the same rows and paging position.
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

public class TabFragmentMovies extends Fragment {


    /**
     * Guards against overlapping scroll loads: set before a scroll starts one, cleared in
     * onPostExecute whether the load succeeded or failed.
     */
    boolean flag_loading = false;
    /**
     * Shared by all instances; holds the page the server last returned, and requests always ask
     * for the one after it.
     */
    private static int page = 1;
     ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();
    private View inflatedView;
    private ListView listView;
    private LayoutInflater inflater;
    private Activity activity;
    private ViewGroup container;
    private ProgressBar progressBar;

    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Static so the rows already fetched survive the view being destroyed and rebuilt, which is
     * why startFreshIfNeeded checks its count.
     */
    private static CustomListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before getListView runs, since getInflatedView inflates with these two
        // fields.
        this.inflater = inflater;
        this.container = container;
        this.activity = getActivity();
        // Building the list view first also inflates the layout, which getProgressBar relies on
        // when the first load starts.
        getListView().setOnItemClickListener(getItemOnClickListener());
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
                // Resetting to 0 makes the first request ask for page 1; with rows already in the
                // shared adapter no request is made.
                page = 0;
                loadData();
            }
        }
    }

    private void loadData() {
        LoadOperation op = new LoadOperation();
        op.execute("Latest-Hindi-Movies");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the row from the shared adapter at the clicked position and hands its
                    // id to VideoActivity under the key data.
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
                    // Fires once the final row is visible: firstVisibleItem 20, visibleItemCount 6
                    // and totalItemCount 26 start a load; an empty list never does.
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
                // Asks for the page after the current one. The search term is
                // inserted without encoding, so it must contain no characters that need escaping.
                String URI = "https://api.dailymotion.com/videos?search="+params[0]+"&fields=id,title,channel,duration,thumbnail_120_url&page="+ (page + 1);
                // Exceptions from the request or from parsing, such as a null response object, are
                // caught below and return null; page is not updated then, so a later scroll asks
                // for the same page.
                String response = HttpUtil.getInstance().doGet(URI,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                TabFragmentMovies.this.page = responseObject.getPage();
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
                // this code only executes if something non null is received
                // from the server
                {
                    // This already runs on the main thread, and runOnUiThread runs the action
                    // immediately there, so rows are in the adapter before the flag is cleared
                    // below.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                for (DMVideo item : result) {
                                    // An exception partway through leaves the earlier rows added;
                                    // the notify below still shows them.
                                    getAdapter().add(item);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
            // Also runs when result is null, hiding the spinner and allowing the next scroll to
            // try again.
            getProgressBar().setVisibility(View.GONE);
                    flag_loading = false;
        }
    }

}
