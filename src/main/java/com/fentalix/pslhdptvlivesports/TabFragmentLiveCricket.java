/*
 * Shows a scrolling list of videos for one fixed search term, fetched a page at a time from a
 * remote videos endpoint, and opens VideoActivity for a tapped row. onCreateView builds the view
 * lazily and loads the first page if the shared adapter is empty. From then on, the scroll
 * listener asks for the next page whenever the last row comes into view. LoadOperation fetches and
 * parses a page off the main thread, stores the server's page number and appends the rows to the
 * adapter. The adapter and page counter are static, so every instance of this fragment shares one
 * list and one position in it.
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

public class TabFragmentLiveCricket extends Fragment {


    /**
     * Set while a scroll-started load is pending so that further scroll events start no second
     * one; LoadOperation clears it when it finishes, whether or not rows arrived.
     */
    boolean flag_loading = false;
    /**
     * Last page number the server reported; each request asks for this value plus one.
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
     * Static, so loaded rows outlive the fragment's view and are shown again when the view is
     * rebuilt.
     */
    private static CustomListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflater and container are stored first because getListView inflates the layout through
        // getInflatedView, which reads them.
        this.inflater = inflater;
        this.activity = getActivity();
        this.container = container;
        getListView().setOnItemClickListener(getItemOnClickListener());
        // The load is asynchronous, so its rows arrive after setAdapter below has attached the
        // adapter.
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
        if (adapter == null){
            adapter = new CustomListAdapter(getActivity().getApplicationContext(),new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFreshIfNeeded() {
        if (getAdapter() != null) {
            if (getAdapter().getCount() == 0) {
                // Page 0 makes the first request ask for page 1; a non-empty shared adapter means
                // rows are already there, so nothing is fetched.
                page = 0;
                loadData();
            }
        }
    }

    private void loadData() {
        LoadOperation op = new LoadOperation();
        op.execute("Live-MCL-PSL-Cricket-Streaming-T20");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the shared adapter directly, and only the row's id is
                    // passed on, under the key data.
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
                    // True when the last row is on screen, for example firstVisibleItem 10 plus
                    // visibleItemCount 5 equals totalItemCount 15; an empty list never triggers a
                    // load, leaving the first page to startFreshIfNeeded.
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
                // A failure here or while parsing, including a null response object, is caught
                // below and yields null, and because page is stored only after parsing, the next
                // load asks for the same page again.
                String response = HttpUtil.getInstance().doGet(URI,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                TabFragmentLiveCricket.this.page = responseObject.getPage();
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
                    // onPostExecute already runs on the main thread, where runOnUiThread runs the
                    // action at once, so rows are added before the progress bar is hidden and the
                    // flag cleared.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                for (DMVideo item : result) {
                                    getAdapter().add(item);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Notifies even if adding stopped partway, so the rows added before
                            // the exception are shown.
                            getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
            // Runs for null results too, so a failed load still hides the spinner and lets the
            // next scroll retry.
            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }
    }

}
