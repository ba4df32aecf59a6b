/*
 * Shows the user's own jokes: GetMyJokesTask fetches them with GetMisBromasDao, optionally inserts
 * an ad row and fills a MyJokeRecyclerAdapter, showing textInfo when the list is empty. A load
 * runs on every onResume and every time the tab becomes visible, and audio playback is stopped
 * before each load, when the tab is hidden and in onStop. Configuration flags set by newInstance
 * are static and shared by all instances.
 */
package es.dravonix.app.juasapp.huawei.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.adapter.MyJokeRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.dao.GetMisBromasDao;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.List;

public class MyJokesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	RecyclerView list;
	List<Bromas> listJokes;
	MyJokeRecyclerAdapter adapter;
	ProgressBar progressBar;
	static boolean isAdmob;
	static boolean rec_local;
	static boolean join;
	Context context;
	Activity activity;
	SwipeRefreshLayout swipeLayout;
	LinearLayout textInfo;
	/**
	 * Static reference set in onCreateView; the local variable of the same name in newInstance
	 * hides it.
	 */
	static MyJokesFragment fragment;
	static TextView creditText;
	static boolean showContestador;
	static boolean showLegal;
	
	/**
	 * Arguments go into static fields, so they apply to every instance until the next call.
	 */
	public static MyJokesFragment newInstance(TextView tex, boolean isadmob, boolean remotas, boolean join, boolean contestador, boolean legal) {
		MyJokesFragment fragment = new MyJokesFragment();
		creditText = tex;
		isAdmob = isadmob;
		showLegal = legal;
		rec_local = remotas;
		MyJokesFragment.join = join;
		showContestador = contestador;
		
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initialize the context - DO NOT REMOVE!!!
		context = getActivity();
		activity = getActivity();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("MyJokesFragment", "onCreateView");
		fragment = this;
		View v = inflater.inflate(R.layout.myjokes_screen, container, false);
		list = (RecyclerView) v.findViewById(R.id.myJokes);
		list.setLayoutManager(new LinearLayoutManager(getActivity()));
		textInfo = (LinearLayout) v.findViewById(R.id.textInfo);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		
		return v;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Unlike the dialplan list, this reloads on every visible hint: the first time, and again
		// as a spinner-backed refresh when a list exists.
		if (isVisibleToUser) {
			if(listJokes == null) {
				
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(true);
					new MyJokesFragment.GetMyJokesTask(true).execute();
				} else {
					new MyJokesFragment.GetMyJokesTask(false).execute();
				}
			} else {
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(true);
					new MyJokesFragment.GetMyJokesTask(true).execute();
				}
			}
			if (creditText != null && context != null) {
				new Utils.RefreshCreditTask(context, creditText).execute();
			}
			Utils.sendEventAnalytics(context, "MKT_Mis_Bromas");
		}else{
			// Stop playback when the user leaves this tab
			if(adapter!= null){
				// stopAudio is static, but it is only called once an adapter exists.
				MyJokeRecyclerAdapter.stopAudio();
			}
		}
	}
	
	@Override
	public void onRefresh() {
		new MyJokesFragment.GetMyJokesTask(true).execute();
	}
	
	class GetMyJokesTask extends AsyncTask<Void, Void, String[]> {
		boolean update;
		
		public GetMyJokesTask(boolean update) {
			this.update = update;
		}
		
		@Override
		protected void onPreExecute() {
			if (!update) {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			// Playback stops before every load, so a clip from the old rows does not keep playing
			// once the list is swapped.
			if(adapter!= null){
				MyJokeRecyclerAdapter.stopAudio();
			}
		}
		
		@Override
		protected String[] doInBackground(Void... params) {
			
			// listJokes is assigned on the worker thread and read in onPostExecute on the main
			// thread.
			listJokes = GetMisBromasDao.getBromasList(context);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final String[] result) {
			if (listJokes != null) {
				// The ad is added before the empty check, so with isAdmob an empty result becomes
				// one ad row and textInfo stays hidden.
				if (isAdmob) {
					Bromas item = new Bromas();
					item.setIsAd(true);
					if (listJokes.size() > 3)
						listJokes.add(3, item);
					else
						listJokes.add(item);
				}
				Log.v("ListFragment", "List Jokes size:" + listJokes.size());
				
				if (update && adapter != null) {
					adapter.swap(listJokes);
				} else {
					adapter = new MyJokeRecyclerAdapter(getActivity(), listJokes,
							context, join, rec_local, isAdmob, showContestador, list, showLegal);
					list.setAdapter(adapter);
				}
				
				if(listJokes.isEmpty()){
					textInfo.setVisibility(View.VISIBLE);
				}else{
					textInfo.setVisibility(View.GONE);
				}
			} else {
				Log.v("ListFragment", "List Jokes null");
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			
			if (update) {
				swipeLayout.setRefreshing(false);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (adapter != null) {
			MyJokeRecyclerAdapter.stopAudio();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The progress bar is shown here even though update true skips it in onPreExecute;
		// onPostExecute hides it after the load.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		new MyJokesFragment.GetMyJokesTask(true).execute();
	}
	
}
