/*
 * Searches videos by the text the user types and lists the results page by page, appending each
 * page to a shared adapter. Pressing the search button calls startFresh, which cancels the running
 * load, resets the page counter, clears the rows, and starts a new LoadOperation. Scrolling to the
 * bottom loads the next page using whatever text the box then holds. LoadOperation sends the
 * URL-encoded text with page + 1, takes the page number from the reply unless it was cancelled,
 * and adds the returned rows on the main thread.
 */
package com.zalmelio.pslindopakmatches;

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
    private Activity activity;
    /**
     * Set by the scroll listener before it loads and cleared in onPostExecute, so scroll loads do
     * not overlap.
     */
    boolean flag_loading = false;
    /**
     * Static, so all instances of this fragment share one adapter; startFresh clears it for each
     * new search.
     */
    private static CustomListAdapter adapter;
    private Button searchButton;
    private EditText seachText;
    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener onSearchButtonClickListener;
    private ViewGroup container;
    private LayoutInflater inflater;
    private ListView listView;
    private View inflatedView;
    private ProgressBar progressBar;

    /**
     * The page number the last response reported; each request asks for the page after it.
     */
    private static int page = 1;
    /**
     * The last load started. A new search cancels it, so that its rows and page number stay out
     * of the new results.
     */
    private LoadOperation operation;
    ArrayList<DMVideo> itemsList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Stored before getListView and getSearchButton inflate the layout lazily from them.
        this.inflater = inflater;
        // Must be set before a load can finish, because onPostExecute posts its rows through this
        // activity.
        activity = getActivity();
        this.container = container;

        // Nothing loads when the view is created: rows appear only after the search button is
        // pressed, apart from any rows the static adapter still holds.
        getListView().setOnItemClickListener(getItemOnClickListener());

        getListView().setAdapter(getAdapter());
        getSearchButton().setOnClickListener(getButtonOnClickListener());

        return getInflatedView();
    }

    private View.OnClickListener getButtonOnClickListener() {
        if (onSearchButtonClickListener == null) {
            onSearchButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each press starts over from page 1, even if the text has not changed.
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
        if (progressBar == null) {
            // This layout has its own progress bar id. Like getProgressBar in the other fragments,
            // it reads inflatedView directly, which onCreateView has set before any load can
            // start.
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading_search);

        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFresh() {
        // cancel(false) does not interrupt a request already in flight, but a cancelled AsyncTask
        // calls onCancelled instead of onPostExecute, so the old rows never reach the cleared
        // adapter.
        if (operation != null)
            operation.cancel(false);
        // With page at 0, the page + 1 in doInBackground makes the first request ask for
        // page=1.
        page = 0;
        // Cleared before the new load starts, so the first page of the new search fills an empty
        // list.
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
        // Kept in the field so startFresh can cancel it; a scroll load overwrites it, so only the
        // latest load can be cancelled.
        operation = new LoadOperation();
        // The text is read on every call, so paging requests use what the box holds now, not
        // necessarily what was searched.
        operation.execute(getSearchText().getText().toString());
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Uses the adapter row at position i and passes only its id to VideoActivity,
                    // under the extra key "data".
                    String data = getAdapter().getItem(i).getId();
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
            listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos_search);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Paging ends at last item & fetch next page
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        // Example: with first visible 12, 6 visible and 18 in total, 12 + 6 = 18,
                        // so the last row is showing. An empty list never fires, because
                        // totalItemCount must be non-zero. The flag holds off repeat calls while
                        // the bottom stays visible.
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

    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {

        @Override
        protected DMVideo[] doInBackground(String... strings) {

            DMVideo[] list = null;
            try {

                // URLEncoder makes typed spaces and symbols safe for the query; for example, "t20
                // final" becomes "t20+final".
                String url = "https://api.dailymotion.com/videos?search="
                        + URLEncoder.encode(strings[0])
                        + "&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);
                try {
                    // A fetch or parse failure is caught and printed, leaving list null;
                    // onPostExecute then adds nothing but still hides the bar and clears the flag.
                    String response = HttpUtil.getInstance().doGet(url, getActivity());
                    DMResoponse resoponseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);

                    // Adopts the page the server reports, unless a new search cancelled this load,
                    // so a reply of page 3 makes the next request ask for page=4.
                    if (!isCancelled())
                        page = resoponseObject.getPage();
                    // Rows are still returned when the load is cancelled, but AsyncTask then
                    // passes them to onCancelled instead of onPostExecute, so they are not added.
                    list = resoponseObject.getList();
                    return list;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts, so the bar shows while it is in
            // progress.
            getProgressBar().setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {

            if (result != null) {
                // Because onPostExecute already runs on the main thread, runOnUiThread runs this
                // Runnable immediately.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If an add fails, the rows added before it stay and the list is still
                        // refreshed below.
                        try {
                            for (DMVideo dmVideo : result) {
                                getAdapter().add(dmVideo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }

            getProgressBar().setVisibility(View.GONE);
            // Cleared even when no rows came back, so a later scroll to the bottom can try again.
            flag_loading = false;


        }

    }

}
