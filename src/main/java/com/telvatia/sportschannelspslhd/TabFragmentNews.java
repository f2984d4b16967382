/*
 * Shows Dailymotion videos found with "Latest-News-Headlines" as an endlessly scrolling list and
 * starts VideoActivity with the id of a tapped video. onCreateView keeps the inflater, activity
 * and container, inflates the layout by looking up the list, triggers the first page when the
 * adapter is empty, and sets the adapter. Each LoadOperation fetches and parses one API page off
 * the main thread, then adds the videos to the adapter and hides the progress bar. The adapter and
 * page fields are static, so every instance of this class sees the same loaded videos and the same
 * next page.
 */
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

public class TabFragmentNews extends Fragment {

    /**
     * Raised by onScroll just before a load and lowered when onPostExecute finishes, with or
     * without results; while raised, scrolling to the end is ignored.
     */
    boolean flag_loading = false;
    /**
     * Kept across fragment instances; its item count tells startFreshIfNeeded whether to fetch.
     */
    private static CustomListAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    private View inflatedView;
    private ViewGroup container;
    /**
     * Page reported by the last response; requests use page + 1, and a fresh start resets it to 0
     * so the first request is for page 1.
     */
    private static int page = 1;
    private AdapterView.OnItemClickListener itemClickListener;
    private Activity activity;

    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        activity = getActivity();
        this.container = container;

        // Inflating the layout here, through the list lookup, must come before startFreshIfNeeded,
        // because onPreExecute reads the progress bar from inflatedView.
        getListView().setOnItemClickListener(getItemOnClickListener());

        startFreshIfNeeded();

        getListView().setAdapter(getAdapter());


        return getInflatedView();
    }

    private ProgressBar getProgressBar() {
        if (progressBar == null) {
            // Assumes getInflatedView already ran; inflatedView is not inflated here.
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<>());
        }
        return adapter;
    }

    private void startFreshIfNeeded() {
        // Fetches only into an empty adapter, so returning to the tab reuses loaded videos; this
        // load leaves flag_loading false.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            page = 0;
            loadData();
        }
    }

    private void loadData() {
        LoadOperation operation = new LoadOperation();
        // Handed to doInBackground as params[0] and put into the query string unchanged.
        operation.execute("Latest-News-Headlines");
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Only the tapped video's id is passed on, under the extra key "data".
                    String data = TabFragmentNews.this.getAdapter().getItem(position).getId();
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
            // Inflated once with attachToRoot false and reused by the list, progress bar and
            // onCreateView.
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
                    // Triggers when the final row is visible, e.g. first 14 + visible 6 == total
                    // 20; a list with no rows never triggers.
                    if (((firstVisibleItem + visibleItemCount) == totalItemCount) && (totalItemCount != 0)) {
                        if (flag_loading == false) {
                            TabFragmentNews.this.flag_loading = true;
                            TabFragmentNews.this.loadData();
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
                // The requested page is the stored page plus one: 0 gives page=1, 1 gives page=2.
                String url = "https://api.dailymotion.com/videos?search=" + params[0] + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                String response = HttpUtil.getInstance().doGet(url, getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // Follows the page number the server returns, not a local count.
                page = responseObject.getPage();
                list = responseObject.getList();

            } catch (Exception e) {
                // Failures in the request or parse are printed and swallowed, so null is returned
                // and nothing is added.
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            // With null, only the adding is skipped; the bar is still hidden and the flag cleared,
            // which lets a later scroll retry.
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
                        // Called even if adding broke off on an exception, showing what was added.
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
    }

}
