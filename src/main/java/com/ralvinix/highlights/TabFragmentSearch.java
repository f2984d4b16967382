/*
 * Searches Dailymotion for the text in the search box and shows the matches in a list, one result
 * page at a time. Nothing loads until the search button is pressed: startFresh cancels the running
 * load, resets page, clears the shared adapter and starts a LoadOperation. Scrolling to the last
 * row then loads the next page for the text the box holds at that moment. Each load fetches page +
 * 1 in the background and appends its rows on the UI thread. The static adapter and page outlive
 * one fragment instance.
 */
package com.ralvinix.highlights;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.ArrayList;

public class TabFragmentSearch extends Fragment {

    private ListView listView;
    private EditText seachText;
    private Button searchButton;
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener onSearchButtonClickListener;
    /**
     * Set before a scroll-triggered load and cleared in onPostExecute, so reaching the bottom
     * starts one request at a time.
     */
    boolean flag_loading = false;
    private View inflatedView;
    private LayoutInflater inflater;
    private ViewGroup container;
    private ProgressBar progressBar;
    /**
     * Static, so results survive fragment recreation and onCreateView reattaches them without a
     * new search.
     */
    private static CustomListAdapter adapter;
    private Activity activity;
    /**
     * The page number the last response reported; each request asks for the page after it.
     */
    private static int page = 1;
    /**
     * The last load started. A new search cancels it, so that its rows and page number stay out
     * of the new results.
     */
    private LoadOperation loadOperation;


    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    public TabFragmentSearch() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getListView inflates the layout, so inflater and container must be set first; activity
        // must be set before any load, since onPostExecute posts through it.
        this.inflater = inflater;
        activity = getActivity();
        this.container = container;
        getListView().setOnItemClickListener(getItemOnClickListener());
        getListView().setAdapter(getAdapter());
        // No load starts here; the list stays empty until the button is pressed.
        getSearchButton().setOnClickListener(getButtonOnClickListener());
        return getInflatedView();
    }

    private View.OnClickListener getButtonOnClickListener() {
        if(onSearchButtonClickListener==null) {
            onSearchButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFresh();
                }
            };
        }
        return onSearchButtonClickListener;
    }

    private Button getSearchButton() {
        if(searchButton==null) {
            searchButton = (Button) getInflatedView().findViewById(R.id.searchBtn);
        }
        return searchButton;
    }

    private ProgressBar getProgressBar() {
        if(progressBar==null) {
            // Reads inflatedView directly, so it works only once onCreateView has inflated the
            // layout.
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading_search);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if(adapter==null) {
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFresh() {
        // cancel(false) does not interrupt the request, but AsyncTask then skips onPostExecute, so
        // its rows are never added; a cancelled scroll load leaves flag_loading set until the new
        // load ends.
        if (loadOperation != null)
            loadOperation.cancel(false);
        // The page is reset and the list cleared so a new query's results are not appended to the
        // previous ones. With page 0, the first request asks for page=1.
        page =0;
        getAdapter().clear();
        loadData();
    }

    private EditText getSearchText() {
        if(seachText==null) {
            seachText = (EditText) getInflatedView().findViewById(R.id.inputSearch);
        }
        return seachText;
    }


    private void loadData() {
        loadOperation = new LoadOperation();
        // The query is the box's text at the moment of this call.
        loadOperation.execute(getSearchText().getText().toString());
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(itemClickListener==null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's video id goes to VideoActivity under the extra key "data".
                    String data = getAdapter().getItem(position).getId();
                    Intent i = new Intent(getActivity(), VideoActivity.class);

                    i.putExtra("data", data);
                    startActivity(i);
                }
            };
        }
        return itemClickListener;
    }

    private View getInflatedView() {
        if(inflatedView==null) {
            inflatedView = inflater.inflate(R.layout.activity_search, container, false);
        }
        return inflatedView;
    }

    private ListView getListView() {
        if(listView==null) {
            listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos_search);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {

                    // Load the next page once the last item becomes visible.
                    final int lastItem = firstVisibleItem + visibleItemCount;

                    // Example: first 7 plus 3 visible gives lastItem 10; with 10 rows a load
                    // starts. Before any search the total is 0, so scrolling loads nothing.
                    if (lastItem == totalItemCount && totalItemCount!=0 && !flag_loading) {
                        flag_loading = true;
                        loadData();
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

    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {


        @Override
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;
            try {
                // Makes typed text fit a query string; for example "a b" becomes "a+b".
                String query = URLEncoder.encode(params[0]);
                String path = "https://api.dailymotion.com/videos?search="+query+"&fields=id,title,channel,duration,thumbnail_120_url&page="+(page + 1);
                // Any network or parse error lands in the catch below and leaves the result null.
                String result = HttpUtil.getInstance().doGet(path,getActivity());
                DMResoponse resoponse = GsonUtils.getInstance().fromJson(result, DMResoponse.class);
                // If startFresh cancelled this task while the request ran, page was reset for the
                // new search; skipping the write keeps this response's page number out of it.
                if (!isCancelled())
                    page = resoponse.getPage();
                list = resoponse.getList();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {

            // A null result adds no rows, yet the bar is still hidden and flag_loading cleared, so
            // a later scroll retries the same page.
            if (result != null) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // An exception while adding stops at that item; rows already added
                            // stay, and the list is still refreshed.
                            for(DMVideo item:result)
                                getAdapter().add(item);
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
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
