/*
 * Lets the user search videos by typed text and shows the results in a list that loads more pages
 * when scrolled to its end. Nothing loads when the view is created. A press of the search button
 * runs startFresh, which cancels the running load, clears the shared adapter, resets page and
 * loads page 1 of the text in the box. Each LoadOperation fetches and parses one page on a
 * background thread and appends its videos on the UI thread, while flag_loading keeps scrolling to
 * one load at a time. page and adapter are static, so every instance of this class shares them.
 */
package com.teltevo.pslvideos;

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

    /**
     * Raised by the scroll listener before a load and lowered in onPostExecute.
     */
    boolean flag_loading = false;
    /**
     * Last page number the server reported; each request asks for page + 1, and startFresh resets
     * it to 0.
     */
    private static int page = 1;
    /**
     * The last load started. A new search cancels it, so that its rows and page number stay out
     * of the new results.
     */
    private LoadOperation lo;
    private ListView listView;
    /**
     * Static, so earlier results stay visible when this fragment's view is recreated, until the
     * next search clears them.
     */
    private static CustomListAdapter adapter;
    private Button searchButton;
    private EditText seachText;

    private LayoutInflater inflater;
    private View inflatedView;
    private Activity activity;
    private ViewGroup container;
    private AdapterView.OnItemClickListener itemClickListener;
    private ProgressBar progressBar;

    private View.OnClickListener onSearchButtonClickListener;

    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.activity = getActivity();
        this.container = container;
        getListView().setOnItemClickListener(getItemOnClickListener());
        // Unlike the fixed-term tabs, no load starts here. The list stays empty, or shows rows
        // kept in the static adapter, until the button is pressed.
        getListView().setAdapter(getAdapter());
        getSearchButton().setOnClickListener(getButtonOnClickListener());
        return getInflatedView();
    }

    private View.OnClickListener getButtonOnClickListener() {
        if (onSearchButtonClickListener == null) {
            onSearchButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every press, even with unchanged text, drops the shown rows and reloads from
                    // page 1.
                    startFresh();
                }
            };
        }
        return onSearchButtonClickListener;
    }

    private Button getSearchButton() {
        if (searchButton == null) {
            searchButton = (Button) getInflatedView().findViewById(R.id.searchBtn);
        }
        return searchButton;
    }

    private ProgressBar getProgressBar() {
        if (this.progressBar == null) {
            // Reads inflatedView directly; onCreateView inflates it through getListView, and no
            // load can start before the view exists.
            this.progressBar = (ProgressBar) this.inflatedView.findViewById(R.id.progressbar_loading_search);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    /**
     * Drops the old results and resets page. The request then asks for page 1, because it asks
     * for page + 1.
     */
    private void startFresh() {
        // cancel(false) does not interrupt the request. AsyncTask then skips onPostExecute for
        // that task, and doInBackground checks isCancelled before writing page.
        if (lo != null)
            lo.cancel(false);
        page = 0;
        // Emptied before the new load, so page 1 of the new search fills an empty list.
        getAdapter().clear();
        loadData();
    }

    private EditText getSearchText() {
        if (seachText == null) {
            seachText = (EditText) getInflatedView().findViewById(R.id.inputSearch);
        }
        return seachText;
    }

    private void loadData() {
        // Replaced on every call, so lo always refers to the latest load, whether a search or a
        // scroll started it.
        lo = new LoadOperation();
        // The box is read on each call, so a scroll-triggered page uses whatever text is in the
        // box at that moment.
        lo.execute(getSearchText().getText().toString());
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked video's id is passed to VideoActivity as the "data" extra.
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
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.activity_search, container, false);
        }
        return inflatedView;
    }

    private ListView getListView() {
        if (listView == null) {
            this.listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos_search);
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is visible
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // Example: 10 rows with 5 to 9 visible gives 5 + 5 = 10, so the next page
                        // of the current text loads. An empty list never triggers, so before the
                        // first search, scrolling starts nothing.
                        if (flag_loading == false) {
                            flag_loading = true;
                            loadData();
                        }
                    }
                }
            });
        }
        return this.listView;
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
                String query = params[0];
                // The one-argument encode uses the platform default charset. It turns spaces into
                // + and escapes reserved characters, so "t20 final" becomes "t20+final" and the
                // typed text stays one search parameter.
                query = URLEncoder.encode(query);
                String dmApiUrl = "https://api.dailymotion.com/videos?search=" + query + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                // A failed request or parse, including a null response, is caught below. list then
                // stays null, so onPostExecute adds nothing.
                String response = HttpUtil.getInstance().doGet(dmApiUrl, getActivity());
                DMResoponse resonse = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // The page number from the response replaces the counter, unless a new search
                // cancelled this load.
                if (!isCancelled())
                    page = resonse.getPage();
                list = resonse.getList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPreExecute() {
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            if (result != null) {
                // onPostExecute already runs on the UI thread, so runOnUiThread executes the block
                // at once and the rows are added before the progress bar is hidden.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            for (DMVideo v : result) {
                                getAdapter().add(v);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
            getProgressBar().setVisibility(View.GONE);
            // Cleared even when nothing came back, so scrolling to the end again retries the page.
            flag_loading = false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }
    }
}
