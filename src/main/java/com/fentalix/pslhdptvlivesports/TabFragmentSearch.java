/*
 * Searches a remote videos endpoint for the text the user typed and lists the results a page at a
 * time, opening VideoActivity for a tapped row. Nothing loads until the search button is pressed.
 * The button cancels any pending load, clears the shared list and fetches page 1, and scrolling to
 * the last row fetches further pages for the text then in the box. LoadOperation encodes the text,
 * runs the request off the main thread, records the server's page number and appends the rows. The
 * adapter and page counter are static, so all instances of this fragment share one result list and
 * paging position.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.net.URLEncoder;
import java.util.ArrayList;

public class TabFragmentSearch extends Fragment {


    /**
     * Blocks a second scroll load while one is pending; onPostExecute clears it, but a cancelled
     * load never reaches onPostExecute, so the next load's completion clears it instead.
     */
    boolean flag_loading = false;
    /**
     * Page the server last reported; each request asks for the one after it, and startFresh resets
     * it to 0.
     */
    private static int page = 1;
    /**
     * The last load started. A new search cancels it, so that its rows and page number stay out
     * of the new results.
     */
    private LoadOperation op;
    ArrayList<DMVideo> itemsList = new ArrayList<DMVideo>();

    private View inflatedView;
    private ListView listView;
    private LayoutInflater inflater;
    private Activity activity;
    private ViewGroup container;
    private ProgressBar progressBar;
    private Button searchButton;
    private EditText seachText;

    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener onSearchButtonClickListener;

    /**
     * Static, so results stay in place when the view is rebuilt; only a new search clears them.
     */
    private static CustomListAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before getListView, which inflates the layout through these fields.
        this.inflater = inflater;
        this.activity = getActivity();
        this.container = container;
        getListView().setOnItemClickListener(getItemOnClickListener());
        getListView().setAdapter(getAdapter());
        // Unlike the other tabs, no load starts here; results appear only after the button is
        // pressed.
        getSearchButton().setOnClickListener(getButtonOnClickListener());
        return getInflatedView();
    }

    private View.OnClickListener getButtonOnClickListener() {
        if (onSearchButtonClickListener == null){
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
        if (searchButton == null) {
            searchButton = (Button) getInflatedView().findViewById(R.id.searchBtn);
        }
        return searchButton;
    }

    private ProgressBar getProgressBar() {
        if (progressBar == null) {
            // Uses its own progress bar id from the search layout.
            progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading_search);
        }
        return progressBar;
    }

    private CustomListAdapter getAdapter() {
        if (adapter == null){
            adapter = new CustomListAdapter(getActivity().getApplicationContext(),new ArrayList<DMVideo>());
        }
        return adapter;
    }

    private void startFresh() {
            // cancel(false) does not interrupt a running request, but AsyncTask then skips its
            // onPostExecute, so its rows never reach the cleared adapter.
            if (op != null)
                op.cancel(false);
            // Page 0 plus the clear make the new search start at page 1 with an empty list.
            page = 0;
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
        op = new LoadOperation();
        // The box is read on every call, so a scroll load searches for whatever text is in the box
        // at that moment, not necessarily the last submitted search.
        op.execute(getSearchText().getText().toString());
    }

    private AdapterView.OnItemClickListener getItemOnClickListener() {
        if (itemClickListener == null) {
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the row from the shared adapter at the clicked position and passes its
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
            this.inflatedView = this.inflater.inflate(R.layout.activity_search, this.container, false);
        }
        return this.inflatedView;
    }

    private ListView getListView() {
        if (this.listView == null) {
            this.listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos_search);
            this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads once the final row is visible, such as firstVisibleItem 30 plus
                    // visibleItemCount 5 equal to totalItemCount 35; an empty list never triggers,
                    // so a search must come first.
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
                // Encodes the typed text so spaces and symbols form a valid query value.
                String encodedSearch = URLEncoder.encode(params[0]);
                // Asks for the page after the stored one.
                String URI = "https://api.dailymotion.com/videos?search="+(encodedSearch)+"&fields=id,title,channel,duration,thumbnail_120_url&page="+ (page + 1);
                // Request or parse failures, including a null response object, are caught below
                // and return null, leaving page unchanged for a retry on the next scroll.
                String response = HttpUtil.getInstance().doGet(URI,getActivity());
                DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);
                // Adopts the server's page number, unless a new search cancelled this load. After a
                // reply for page 2, the next scroll asks for page 3.
                if (!isCancelled())
                    TabFragmentSearch.this.page = responseObject.getPage();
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
                    // action at once, so rows are added before the flag is cleared.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                for (DMVideo item : result) {
                                    getAdapter().add(item);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Still notifies if adding failed partway, so the rows added before
                            // the exception show.
                            getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
            // Runs for null results too, hiding the spinner and allowing the next scroll to retry.
            getProgressBar().setVisibility(View.GONE);
            flag_loading = false;
        }
    }

}
