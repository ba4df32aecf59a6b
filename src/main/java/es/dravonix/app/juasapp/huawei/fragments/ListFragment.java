/*
 * Loads the dialplan list in the background, optionally inserts an ad row, filters it by the
 * search box text and shows it in a RecyclerView through ListRecyclerAdapter. Loads start from
 * onActivityCreated, from the first visible hint, from pull-to-refresh, from the search button or
 * search key, and from onResume after DataStore.fromSelectedJoke is set. Configuration flags set
 * by newInstance are static and read when each adapter is built. While scrolling, visible
 * positions are checked against indexEventMap, and each milestone is sent as an analytics event
 * once per fragment, recorded in shownItems.
 */
package es.dravonix.app.juasapp.huawei.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.MainActivity;
import es.dravonix.app.juasapp.huawei.adapter.ListRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.dao.DialplanDao;
import es.dravonix.app.juasapp.huawei.data.DialplanItem;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    RecyclerView list;
    List<DialplanItem> listJokes;
    public static ListFragment instance;
    ListRecyclerAdapter adapter;
    ProgressBar progressBar;
    /**
     * Static, so every ListFragment shares them and the most recent newInstance call decides the
     * values used by later adapters.
     */
    static boolean isAdmob, join, rec_local, has_promo;
    Context context;
    SwipeRefreshLayout swipeLayout;
    static TextView creditText;
    MainActivity activity;
    ImageButton buscarContactos;
    EditText buscador;
    Boolean buscadorAbierto = false;
    /**
     * Last vertical delta passed to onScrolled; static, so it is shared across instances.
     */
    static int y;
    /**
     * Nothing clears this set, so each milestone position fires at most once for the life of this
     * fragment, even across reloads.
     */
    private final Set<Integer> shownItems = new HashSet<>(); // Track which items have been shown
    private boolean didShowLastItem = false; // Whether the last item has already been logged
    /**
     * Keys are zero-based adapter positions: 9 is the tenth row. onPostExecute also adds an entry
     * for the last position after each load.
     */
    private final Map<Integer, String> indexEventMap = new HashMap<Integer, String>() {{
        put(9, "DEV_Scroll_10");
        put(19, "DEV_Scroll_20");
        put(29, "DEV_Scroll_30");
        put(39, "DEV_Scroll_40");
        put(49, "DEV_Scroll_50");
        put(59, "DEV_Scroll_60");
        put(69, "DEV_Scroll_70");
        put(79, "DEV_Scroll_80");
        put(89, "DEV_Scroll_90");
    }};
    private LinearLayoutManager linearLayoutManager;

    /**
     * The arguments go into static fields rather than the fragment itself, so they stay in effect
     * for any later instance until the next call.
     */
    public static ListFragment newInstance(TextView tex, boolean isadmob, boolean joinFacebook, boolean recLocal, boolean hasPromo) {
        ListFragment fragment = new ListFragment();
        creditText = tex;
        isAdmob = isadmob;
        join = joinFacebook;
        rec_local = recLocal;
        has_promo = hasPromo;

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize the context - DO NOT REMOVE!!!
        context = getActivity();

        Utils.sendEventAnalytics(context, "MKT_Listado");

        activity = (MainActivity) getActivity();
        // The first load passes update false, so the progress bar is shown and a fresh adapter is
        // created.
        new GetListJokesTask(false).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("ListFragment", "onCreateView");

        View v = inflater.inflate(R.layout.fragment_list, container, false);
        // Static reference replaced on every view creation, so it points to the fragment whose
        // view was built most recently.
        instance = this;

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        list = (RecyclerView) v.findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(linearLayoutManager);
        list.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Record the delta before the null check so it is kept even when there is
                        // no layout manager.
                        y = dy;

                        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager == null) return;

                        int firstVisible = layoutManager.findFirstVisibleItemPosition();
                        int lastVisible = layoutManager.findLastVisibleItemPosition();
                        int totalItemCount = adapter.getItemCount();

                        // Every visible position is checked, not just the edges: with rows 8 to 12
                        // on screen, position 9 sends DEV_Scroll_10 the first time it appears.
                        for (int i = firstVisible; i <= lastVisible; i++) {
                            if (indexEventMap.containsKey(i) && !shownItems.contains(i)) {
                                String eventName = indexEventMap.get(i);
                                Log.d("ScrollTracker", "Item " + (i + 1) + " is visible");
                                shownItems.add(i);
                                sendAnalyticsEvent(eventName, totalItemCount);
                            }

                            // Only logged and flagged; no analytics event is sent for the last row
                            // here.
                            if (i == totalItemCount - 1 && !didShowLastItem) {
                                Log.d("ScrollTracker", "Last item is visible");
                                didShowLastItem = true;
                            }
                        }
                    }

                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                }
        );

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        buscarContactos = (ImageButton) v.findViewById(R.id.buscar_contactos);
        // Closing clears the text, hides the keyboard and reloads the unfiltered list with a new
        // adapter; opening only shows the field and keyboard, and no load runs until the search
        // key is pressed.
        buscarContactos.setOnClickListener(v1 -> {
            if (buscadorAbierto) {
                buscarContactos.setImageResource(R.drawable.btn_buscar_blanco);
                Utils.cerrarTeclado(context, buscador);
                buscadorAbierto = false;
                buscador.setText("");
                new GetListJokesTask(false).execute();
            } else {
                buscador.setVisibility(View.VISIBLE);
                buscarContactos.setImageResource(R.drawable.close_white);
                Utils.abrirTeclado(context, buscador);
                buscadorAbierto = true;
            }
        });
        buscador = (EditText) v.findViewById(R.id.searchTxtBox);
        // Returning false lets the EditText still handle the touch, so focus and cursor behave
        // normally while the button switches to its close icon.
        buscador.setOnTouchListener((v12, event) -> {
            buscarContactos.setImageResource(R.drawable.close_white);
            buscadorAbierto = true;
            return false;
        });
        buscador.setOnEditorActionListener((v13, actionId, event) -> {
            // 3 is EditorInfo.IME_ACTION_SEARCH; the reload applies the typed text as a filter in
            // onPostExecute.
            if (actionId == 3) {
                buscarContactos.setImageResource(R.drawable.close_white);
                buscadorAbierto = true;
                Utils.cerrarTeclado(context, buscador);
                new GetListJokesTask(false).execute();
                return true;
            }
            return false;
        });

        return v;
    }

    /**
     * Helper to send analytics
     * @param eventName name of the event to track (i.e DEV_Scroll_10)
     * @param totalItemCount number total of items in the recycler view
     */
    private void sendAnalyticsEvent(String eventName, int totalItemCount) {
        // The selected language is preferred; Utils.getCountry is only the fallback when it is
        // null.
        String country = Utils.getSelectedLanguage(context);
        if (country == null) {
            country = Utils.getCountry();
        }
        try {
            JSONObject params = new JSONObject();
            // Sent as a string, so 25 rows become "25".
            params.put("MKT_Contenido", String.valueOf(totalItemCount));
            params.put("MKT_Pais", country);
            Utils.sendEventAnalyticsWithParams(context, eventName, params);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only while no list has arrived yet. With the swipe layout built, update true shows
        // its spinner instead of the progress bar; an adapter is still created then because
        // adapter is null. Credit text refreshes on every visible hint.
        if (isVisibleToUser && context != null) {
            if (listJokes == null) {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                    new GetListJokesTask(true).execute();
                } else {
                    new GetListJokesTask(false).execute();
                }
            }
            if (creditText != null && context != null) {
                new Utils.RefreshCreditTask(context, creditText).execute();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh swaps the new rows into the existing adapter instead of replacing it.
        new ListFragment.GetListJokesTask(true).execute();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, doInBackground on a worker. The
     * update flag picks the spinner over the progress bar and an adapter swap over a new adapter.
     */
    class GetListJokesTask extends AsyncTask<Void, Void, String[]> {
        boolean update;
        /** This load's own list, so an overlapping load can't replace it before onPostExecute. */
        List<DialplanItem> loaded;

        public GetListJokesTask(boolean update) {
            this.update = update;
        }

        @Override
        protected void onPreExecute() {
            Log.v("ListFragment", "GetListJokesTask");
            if (!update) {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // The shared list is replaced in onPostExecute, on the main thread.
            loaded = DialplanDao.getDialplanList(Utils.getDID(context), context);

            return null;
        }

        @Override
        protected void onPostExecute(final String[] result) {
            // Assigned even when null, so a failed load leaves listJokes null and the next visible
            // hint tries again.
            listJokes = loaded;
            if (listJokes != null) {
                List<DialplanItem> currentList;
                // The ad row goes into listJokes itself at index 3 (fourth row), or at the end for
                // 3 rows or fewer: 2 loaded rows give the ad at index 2.
                if (isAdmob) {
                    DialplanItem item = new DialplanItem();
                    item.setIsAd(true);
                    if (listJokes.size() > 3)
                        listJokes.add(3, item);
                    else
                        listJokes.add(item);
                }
                // The search is a case-insensitive substring match on description, then on titulo;
                // the else-if adds each row at most once even when both match.
                if (!buscador.getText().toString().isEmpty()) {
                    currentList = new ArrayList<>();
                    for (int i = 0; i < listJokes.size(); i++) {
                        if (buscador.getText() != null) {
                            if (listJokes.get(i).description != null &&
                                    listJokes.get(i).description.toLowerCase().contains(buscador.getText().toString().toLowerCase())) {
                                currentList.add(listJokes.get(i));
                            } else if (listJokes.get(i).titulo != null &&
                                    listJokes.get(i).titulo.toLowerCase().contains(buscador.getText().toString().toLowerCase())) {
                                currentList.add(listJokes.get(i));
                            }
                        }
                    }
                    // One MKT_Buscador event with the query text is sent for every filtered load.
                    try {
                        JSONObject params = new JSONObject();
                        params.put("MKT_Contenido", buscador.getText().toString());
                        Utils.sendEventAnalyticsWithParams(context, "MKT_Buscador", params);
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    currentList = listJokes;
                }

                Log.v("ListFragment", "List Jokes size:" + currentList.size());
                // The adapter's last position, ad row and search filter included. For example, 25
                // rows map key 24 to DEV_Scroll_Last; an earlier load's entry goes. With exactly
                // 10 rows it replaces DEV_Scroll_10.
                indexEventMap.values().remove("DEV_Scroll_Last");
                indexEventMap.put(currentList.size() - 1, "DEV_Scroll_Last");

                // Only a refresh with an existing adapter swaps; any other load replaces the
                // adapter, which resets the scroll position.
                if (update && adapter != null) {
                    adapter.swap(currentList);
                } else {
                    adapter = new ListRecyclerAdapter(activity, currentList, isAdmob, rec_local, join, has_promo);
                    list.setAdapter(adapter);
                }
            }
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            // Only update loads turned the spinner on, so only they turn it off here.
            if (update) {
                swipeLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Clean Buscador
        if (DataStore.fromSelectedJoke) {
            DataStore.fromSelectedJoke = false;
            if (buscador != null && !buscador.getText().toString().isEmpty()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Clean_Buscador"));
                buscarContactos.setImageResource(R.drawable.btn_buscar_blanco);
                Utils.cerrarTeclado(context, buscador);
                buscadorAbierto = false;
                buscador.setText("");
                new ListFragment.GetListJokesTask(false).execute();
            }
        }
    }
}
