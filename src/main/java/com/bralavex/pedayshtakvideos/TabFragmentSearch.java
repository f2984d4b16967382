/*
 * Runs a user-typed search against the Dailymotion video API, lists the matching videos, loads
 * more pages as the list is scrolled to its end, and opens a tapped video in VideoActivity.
 * Nothing loads when the view is created. The search button calls startFresh, which cancels the
 * running load, resets the page counter, empties the adapter and starts a load for the current
 * text. Scroll-triggered loads read the input field again when they start. LoadOperation fetches
 * and parses in the background and appends rows in onPostExecute, while the adapter and page
 * counter are static and shared by every instance.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.ArrayList;

public class TabFragmentSearch extends Fragment{

    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener onSearchButtonClickListener;
    private LayoutInflater inflater;
    private ViewGroup container;
    private View inflatedView;
    private ListView listView;
    /**
     * Static, so results persist across fragment recreation; startFresh is the only place that
     * empties it.
     */
    private static CustomListAdapter adapter;
    private EditText seachText;
    private Button searchButton;
    private ProgressBar progressBar;
    private Activity activity;
    /**
     * Set by the scroll listener and cleared in onPostExecute, so the list end can start only one
     * load at a time.
     */
    boolean flag_loading = false;
    /**
     * Last page reported by the server; startFresh resets it to 0 so the next request asks for
     * page 1.
     */
    private static int page = 1;
    /**
     * The last load started. A new search cancels it, so that its rows and page number stay out
     * of the new results.
     */
    private LoadOperation op;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.activity = getActivity();
        this.container = container;
        getListView().setOnItemClickListener(getItemOnClickListener());
        // getListView has already inflated the layout, so the button lookup below finds its view
        // and getProgressBar can use inflatedView directly.
        getListView().setAdapter(getAdapter());
        getSearchButton().setOnClickListener(getButtonOnClickListener());
        return getInflatedView();
    }
    private View.OnClickListener getButtonOnClickListener() {
        if (onSearchButtonClickListener==null) {
            onSearchButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every press starts a new search, even with unchanged text, discarding rows
                    // already shown.
                    startFresh();
                }
            };
        }
        return onSearchButtonClickListener;
    }
    private Button getSearchButton() {

        if (searchButton==null) {
            searchButton = ((Button)getInflatedView().findViewById(R.id.searchBtn));

        }
        return searchButton;

    }
    private ProgressBar getProgressBar() {
        if (progressBar==null) {
            // This layout uses its own progress bar id, unlike the other tabs.
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading_search);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter==null) {
            // Application context, because the static adapter can outlive the activity.
            adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFresh() {
        // cancel(false) lets the request finish but marks the task cancelled, so AsyncTask calls
        // onCancelled instead of onPostExecute and its rows never reach the adapter.
        if (op != null)
            op.cancel(false);
        page = 0;
        // Clearing before the load starts means only rows from the new search appear; the empty
        // adapter also makes the next request ask for page 1.
        getAdapter().clear();
        loadData();
    }

    private EditText getSearchText() {
        if (seachText==null) {
            seachText = (EditText) getInflatedView().findViewById(R.id.inputSearch);
        }
        return seachText;
    }

    private void loadData() {
        // Stored so that the next startFresh can cancel this task; loads started by scrolling
        // replace it too.
        op = new LoadOperation();
        // The text is read when each load starts, so a scroll load searches whatever the field
        // holds then; an empty field sends an empty search term.
        op.execute(getSearchText().getText().toString());
    }
    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener==null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    // Position i indexes the adapter, and the row's video id is passed to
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
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Load the next page once the end of the list is visible
                    if( (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount!=0) {
                        // Example: 10 rows with rows 6 to 9 visible gives 6 + 4 == 10, so a load
                        // starts unless one is already running.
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
                // The typed text is URL-encoded because it can hold spaces or reserved characters.
                // Asking for page + 1 turns a reset counter of 0 into page=1.
                String url = "https://api.dailymotion.com/videos?search="+ URLEncoder.encode(params[0])+"&fields=id,title,channel,duration,thumbnail_120_url&page=" + (page + 1);

                String response = HttpUtil.getInstance().doGet( url,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);

                // Unless a new search cancelled this load, the page reported by the server replaces
                // the counter, so the next request asks for that page plus one.
                if (!isCancelled())
                    page = responseObject.getPage();
                // The rows are returned even when cancelled; AsyncTask then delivers them to
                // onCancelled, not onPostExecute.
                return responseObject.getList();


            }catch(Exception e){
                // Any failure leaves page unchanged and returns null, which onPostExecute treats
                // as no rows.
                e.printStackTrace();

            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
        }

        protected void onPostExecute(final DMVideo[] result) {

            if(result!=null){
                // onPostExecute already runs on the main thread, so the adapter is changed there.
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
            // A cancelled task never reaches this, so after a new search the newer task hides the
            // bar and clears the flag. A failed load reaches it too and is retried on the next
            // scroll.
            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }

        protected void onPreExecute() {

            // Runs on the main thread before the request starts.
            getProgressBar().setVisibility(View.VISIBLE);


        }

    }
}
