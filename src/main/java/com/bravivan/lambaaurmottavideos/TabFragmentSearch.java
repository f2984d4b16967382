/*
 * Searches videos by the text the user types and pages through the results as the list is
 * scrolled. Nothing loads until the search button is pressed. startFresh then cancels any load in
 * flight, resets the page counter, empties the shared adapter and starts a LoadOperation with the
 * box's current text. Each LoadOperation fetches one page on a background thread, appends its
 * videos and hides the spinner, and reaching the bottom of the list starts the next page the same
 * way. Tapping a row opens VideoActivity with the video's id, and the static adapter and counter
 * outlive any single fragment instance.
 */
package com.bravivan.lambaaurmottavideos;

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

    private LayoutInflater inflater;
    private ViewGroup container;

    private ListView listView;
    private EditText seachText;
    private Button searchButton;

    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Static, so earlier search results remain in the list when the fragment is created again,
     * until the next search clears them.
     */
    private static CustomListAdapter adapter;
    private ProgressBar progressBar;
    private Activity activity;
    private View inflatedView;

    private View.OnClickListener onSearchButtonClickListener;

    /**
     * Set by the scroll listener before it loads and cleared in onPostExecute, so staying at the
     * bottom of the list does not start a load on each onScroll call.
     */
    boolean flag_loading = false;
    /**
     * Last page number reported by the server; the next request asks for page + 1.
     */
    private static int page = 1;
    /**
     * The last load started. A new search cancels it, so that its rows and page number stay out
     * of the new results.
     */
    private LoadOperation loadOperation;

    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.activity = this.getActivity();
        this.container = container;

        // getListView is called first, and it inflates the layout that the button, text box and
        // progress bar are later read from.
        this.getListView().setOnItemClickListener(this.getItemOnClickListener());

        // No initial load runs here; the list stays as it is until the search button starts a
        // search.
        this.getListView().setAdapter(this.getAdapter());

        this.getSearchButton().setOnClickListener(getButtonOnClickListener());

        return getInflatedView();
    }

    private View.OnClickListener getButtonOnClickListener() {
        if(this.onSearchButtonClickListener==null){
            this.onSearchButtonClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startFresh();
                }
            };
        }

        return this.onSearchButtonClickListener;
    }

    private Button getSearchButton() {
        if(this.searchButton==null){
            this.searchButton = (Button) this.getInflatedView().findViewById(R.id.searchBtn);
        }
        return this.searchButton;
    }

    private ProgressBar getProgressBar() {
        if(this.progressBar==null){
            // Reads inflatedView directly, so it needs getInflatedView to have run; it uses the
            // search layout's own progress bar id.
            this.progressBar = (ProgressBar)this.inflatedView.findViewById(R.id.progressbar_loading_search);
        }
        return this.progressBar;
    }

    private CustomListAdapter getAdapter() {
        if(this.adapter==null){
            // Built on the application context from getActivity(), so the first call needs the
            // fragment attached.
            this.adapter = new CustomListAdapter(this.getActivity().getApplicationContext(), new ArrayList<DMVideo>());
        }
        return this.adapter;
    }

    private void startFresh() {
        // cancel(false) does not interrupt a running request, but AsyncTask then skips
        // onPostExecute for that task.
        if (this.loadOperation != null)
            this.loadOperation.cancel(false);
        // Reset to 0 so the new search requests page 0 + 1 = 1.
        this.page = 0;
        // Empties the list before the new results arrive, so old and new searches never mix.
        this.getAdapter().clear();
        this.loadData();
    }

    private EditText getSearchText() {
        if(this.seachText==null){
            this.seachText = (EditText) this.getInflatedView().findViewById(R.id.inputSearch);
        }
        return this.seachText;
    }

    private void loadData(){
        // Replaces the field on every load, so startFresh always cancels the newest task, whether
        // a search or a scroll started it.
        this.loadOperation = new LoadOperation();
        // The text is read anew on each call, so a page loaded by scrolling uses whatever the box
        // holds at that moment.
        loadOperation.execute(this.getSearchText().getText().toString());
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if(this.itemClickListener==null){
            this.itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)            {
                    // Uses the clicked position to look up the video in the adapter, and sends its
                    // id to VideoActivity under the "data" extra.
                    String data = getAdapter().getItem(position).getId();
                    Intent callIntent = new Intent(getActivity(), VideoActivity.class);
                    callIntent.putExtra("data", data);
                    startActivity(callIntent);
                }
            };
        }
        return this.itemClickListener;
    }

    private View getInflatedView(){
        if(this.inflatedView==null){
            this.inflatedView = this.inflater.inflate(R.layout.activity_search, container, false);
        }
        return this.inflatedView;
    }

    private ListView getListView() {
        if(this.listView==null){
            this.listView = (ListView) this.getInflatedView().findViewById(R.id.listViewVideos_search);

            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Fires when the last row is visible, e.g. 20 rows, first visible 15 and 5
                    // visible gives 15 + 5 = 20. Before any search the list is empty, so no load
                    // starts.
                    if((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount!=0){
                        if(flag_loading == false){
                            flag_loading = true;
                            loadData();
                        }
                    }
                }
            });

        }
        return this.listView ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * onPreExecute shows the spinner, doInBackground fetches and parses one page off the UI
     * thread, and onPostExecute appends the rows and hides the spinner.
     */
    private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {
        @Override
        protected DMVideo[] doInBackground(String... params) {
            DMVideo[] list = null;
            try {
                // URLEncoder makes the typed text safe inside the query string: "cricket
                // highlights" becomes "cricket+highlights".
                String url = "https://api.dailymotion.com/videos?search="+ URLEncoder.encode(params[0])+"&fields=id,title,channel,duration,thumbnail_120_url&page="+ (page + 1);
                String response = HttpUtil.getInstance().doGet(url, getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // Unless a new search cancelled this load, the server's page number replaces the
                // counter, so the next request asks for one past the page it reported.
                if (!isCancelled())
                    page = responseObject.getPage();
                // The list is taken from the reply even when cancelled, but a cancelled task never
                // reaches onPostExecute, so those rows are not added.
                list = responseObject.getList();
            } catch (Exception e) {
                // A request or parsing error is logged and null is returned; if it occurs before
                // the page assignment, the counter keeps its value.
                e.printStackTrace();
            }

            return  list;
        }

        @Override
        protected void onPostExecute(final DMVideo[] result) {
            if(result!=null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for(DMVideo videoInfo : result){
                                getAdapter().add(videoInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        getAdapter().notifyDataSetChanged();
                    }
                });
            }
            // Runs whether or not rows arrived, and clearing flag_loading lets the next scroll to
            // the bottom start another load.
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
