package com.telvatia.sportschannelspslhd;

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
     * Guards scroll-triggered loads: raised before loadData in onScroll and lowered at the end of
     * onPostExecute, even when the fetch failed.
     */
    boolean flag_loading = false;
    /**
     * Lives beyond the fragment instance, so a recreated fragment reuses the videos already
     * fetched.
     */
    private static CustomListAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    private View inflatedView;
    private ViewGroup container;
    /**
     * Holds the page number from the last response; requests add 1 to it, and a fresh start sets
     * it to 0 so the first request is for page 1.
     */
    private static int page = 1;
    private AdapterView.OnItemClickListener itemClickListener;
    private Activity activity;

    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for onPostExecute, which posts its adapter update through this activity.
        activity = getActivity();
        this.inflater = inflater;
        this.container = container;

        // Called before startFreshIfNeeded so the layout is already inflated when onPreExecute
        // looks up the progress bar.
        getListView().setOnItemClickListener(getItemOnClickListener());

        startFreshIfNeeded();

        getListView().setAdapter(getAdapter());


        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (progressBar == null) {
            // Uses inflatedView directly, which is null until getInflatedView has inflated the
            // layout.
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
        // An adapter that already holds videos skips the reload; the load started here leaves
        // flag_loading false.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation operation = new LoadOperation();
        // This search term becomes params[0] and is concatenated into the Dailymotion query
        // string.
        operation.execute("Live-MCL-PSL-Cricket-Streaming-T20");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Passes only the id of the video at the tapped position, under the extra key
                    // "data".
                    String data = TabFragmentLiveCricket.this.getAdapter().getItem(position).getId();
                    Intent callIntent = new Intent(getActivity(), VideoActivity.class);
                    callIntent.putExtra("data", data);
                    startActivity(callIntent);
                }
            };
        }
        return itemClickListener;
    }

    private View getInflatedView() {
        if (inflatedView == null) {
            // Inflates without attaching to container; the cached view is the one returned to the
            // framework and searched for the list and progress bar.
            inflatedView = inflater.inflate(R.layout.activity_viewvideos, container, false);
        }
        return inflatedView;
    }

    private ListView getListView() {
        if (listView == null) {
            listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is on screen, e.g. first 10 + visible 6 == total 16;
                    // an empty list (total 0) never triggers a load.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0)) {
                        if (flag_loading == false) {
                            TabFragmentLiveCricket.this.flag_loading = true;
                            TabFragmentLiveCricket.this.loadData();
                        }
                    }
                }
            });
        }

        return listView;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {

        @Override
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;

            try {
                // The requested page is one past the stored page, e.g. stored 0 asks for page=1
                // and stored 2 asks for page=3; only five fields per video are requested.
                String url = "https://api.dailymotion.com/videos?search=" + params[0] + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                String response = HttpUtil.getInstance().doGet(url, getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // Stores the page the server reports, so the next request continues from it.
                page = responseObject.getPage();
                list = responseObject.getList();

            } catch (Exception e) {
                // Network or parse failures are printed and swallowed, and null is returned so
                // nothing is added.
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            // On null only the adapter update is skipped; the progress bar is still hidden and the
            // flag cleared so scrolling can retry.
            if (result != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            for (DMVideo item : result) {
                                getAdapter().add(item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even if the loop stopped on an exception, so the rows added before
                        // it are shown.
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and needs the inflated layout from
            // onCreateView.
            getProgressBar().setVisibility(View.VISIBLE);
        }
    }

}
