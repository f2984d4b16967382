package com.fentetix.andpslsportshd;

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

	private View 						inflatedView;
	private LayoutInflater 				inflater;
	private ViewGroup 					container;
	private ProgressBar 				progressBar;
	private ListView 					listView;
	/**
	 * Static: shared by every instance of this class and kept across view recreation, so loaded
	 * items survive.
	 */
	private static CustomListAdapter 	adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private Activity activity;
	/**
	 * Set during a scroll-triggered load so reaching the list end again starts no second request.
	 */
	boolean flag_loading 				= false;
	private static int page					= 1;
	ArrayList<DMVideo> itemsList 		= new ArrayList<>();

	// Fragment event handlers

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Saved first because onPostExecute posts new items through this activity.
		activity = getActivity();
		this.inflater = inflater;
		this.container = container;
		
		getListView().setOnItemClickListener(getItemOnClickListener());
		startFreshIfNeeded();
		getListView().setAdapter(getAdapter());
		return getInflatedView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// GUI Elements

	private ProgressBar getProgressBar() {
		// Reads inflatedView directly, so call only after getInflatedView has run.
		if (progressBar == null)
			progressBar = (ProgressBar) inflatedView.findViewById(R.id.progressbar_loading);
		return progressBar;
	}

	/*
	 * Lazily creates the CustomListAdapter backing the ListView widget.
	 */
	private CustomListAdapter getAdapter() {
		if (adapter == null)
			adapter = new CustomListAdapter(getActivity().getApplicationContext(), new ArrayList<DMVideo>());
		return adapter;
	}

	// Functional methods

	private void startFreshIfNeeded() {
		// Fetches only while the shared adapter is empty, so a returning tab does not reload.
		if (getAdapter() != null && getAdapter().getCount() == 0) {
			page = 0;
			loadData();
		}
	}

	/*
	 * Queries the DailyMotion API with a fixed search term
	 * and passes it to LoadOperation, an asynchronous task
	 * that populates the result in our ListView.
	 */
	private void loadData() {
		LoadOperation operation = new LoadOperation();
		operation.execute("Live-MCL-PSL-Cricket-Streaming-T20");
	}

	/*
	 * Clicking an item of the ListView
	 * launches VideoActivity, which plays
	 * the video of the selected item.
	 */
	private AdapterView.OnItemClickListener getItemOnClickListener() {
		if (itemClickListener == null)
			itemClickListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String data = getAdapter().getItem(position).getId();
					Intent callIntent = new Intent(getActivity(), VideoActivity.class);

					callIntent.putExtra("data", data);
					startActivity(callIntent);
				}
			};
		return itemClickListener;
	}

	
	// Getters


	private View getInflatedView() {
		// Not attached to the container here; the fragment host attaches the returned view.
		if (inflatedView == null)
			inflatedView = inflater.inflate(R.layout.activity_viewvideos, container, false);
		return inflatedView;
	}

	// This method is used for ListView and it uses OnScrollListener to load more results from DailyMotion Dataset
	// whenever user scrolls down the listView
	private ListView getListView() {
		if (listView == null) {
			listView = (ListView) getInflatedView().findViewById(R.id.listViewVideos);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// True once the last row shows; the zero check keeps an empty list from
					// triggering a load.
					if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
						if (flag_loading == false) {
							flag_loading = true;
							loadData();
						}
				}
			});
		}
		return listView;
	}

	/*
	 * Asynchronous task that loads results from the DailyMotion API
	 * into CustomListAdapter, which backs the ListView widget.
	 * Exceptions are caught and the progressBar is shown while loading.
	 */
	private class LoadOperation extends AsyncTask<String, String, DMVideo[]> {
		@Override
		protected DMVideo[] doInBackground(String... params) {
			// Stays null on any network or parsing failure, so nothing is added.
			DMVideo[] list = null;
			try {
				// Sent with the page after the counter: at page 0 the URL asks for page=1.
				String url =
						"https://api.dailymotion.com/videos?" +
								"search=" + params[0] +
								"&fields=id,title,channel,duration,thumbnail_120_url" +
								"&page=" + (page + 1);
				String response = HttpUtil.getInstance().doGet(url, getActivity());

				DMResoponse responseObject = GsonUtils.getInstance().fromJson(response, DMResoponse.class);

				// Counter follows the page number the response reports.
				page = responseObject.getPage();
				list = responseObject.getList();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(final DMVideo[] result) {

			if (result != null)
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Items added before an exception stay; the list is refreshed either way.
						try {
							for (DMVideo video : result)
								getAdapter().add(video);
						} catch (Exception e) {
							e.printStackTrace();
						}
						getAdapter().notifyDataSetChanged();
					}
				});
			getProgressBar().setVisibility(View.GONE);
			// Cleared even after a failed load, so the next scroll to the end retries.
			flag_loading = false;
		}

		@Override
		protected void onPreExecute() {
			getProgressBar().setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
	}

}
