/*
 * Shows example jokes fetched by GetTopTenDao in a RecyclerView, with pull-to-refresh, a search
 * box that filters by title and an optional ad entry. newInstance stores its settings in static
 * fields, so the most recent call applies to every instance; onCreateView records the live
 * instance that instance() returns. Every load goes through GetExampleJokesTask: it fetches in the
 * background, then on the UI thread inserts the ad, filters by the search text and either swaps
 * the data into the existing adapter or builds a new one. Adapter audio is stopped before each
 * load, when the page becomes hidden and in onStop.
 */
package es.dravonix.app.juasapp.huawei.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.MainActivity;
import es.dravonix.app.juasapp.huawei.adapter.ExamplesRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.dao.GetTopTenDao;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExamplesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateView and returned by instance(); null until a view has been created.
     */
    static ExamplesFragment fragment;
    RecyclerView list;
    ProgressBar progressBar;
    Context context;
    static TextView creditText;

    /**
     * Set only by newInstance and passed to the adapter; the ad flag also controls insertion of
     * the ad entry.
     */
    static boolean isAdmob, join, rec_local, has_promo;

    List<Bromas> listJokes;
    MainActivity activity;
    SwipeRefreshLayout swipeLayout;
    ExamplesRecyclerAdapter adapter;

    EditText buscador;
    ImageButton buscarContactos;
    /**
     * True while the search box counts as open. The search icon, a touch on the box and the
     * keyboard's search action all toggle it.
     */
    Boolean buscadorAbierto = false;

    static int y = 0;



    /**
     * Creates the fragment with no arguments Bundle; the settings live in static fields instead.
     */
    public static ExamplesFragment newInstance(TextView creditText, boolean isAdmob, boolean join, boolean rec_local, boolean has_promo) {
        ExamplesFragment fragment = new ExamplesFragment();

        ExamplesFragment.creditText = creditText;

        ExamplesFragment.isAdmob = isAdmob;
        ExamplesFragment.join = join;
        ExamplesFragment.rec_local = rec_local;
        ExamplesFragment.has_promo = has_promo;

        return fragment;
    }

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v("ExamplesFragment", "onCreateView");

        ExamplesFragment.fragment = this;
        activity = (MainActivity)getActivity();

        final View view = inflater.inflate(R.layout.examples_screen, container, false);

        list = (RecyclerView) view.findViewById(R.id.exampleJokes);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                y = dy;
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        //Boton buscar contacto (Lupa)
        buscarContactos = view.findViewById(R.id.buscar_contactos);
        // Closing the search clears the text and reloads the full list as a non-update load, which
        // shows the progress bar and builds a new adapter. Opening it reveals the box, switches
        // the icon and raises the keyboard.
        buscarContactos.setOnClickListener(view12 -> {
            //Si la caja de busqueda esta abierta...
            if (buscadorAbierto) {
                //botones se resetean
                buscarContactos.setImageResource(R.drawable.btn_buscar_blanco);

                //Esconder teclado
                Utils.cerrarTeclado(context, buscador);

                // Cerrar busqueda
                buscadorAbierto = false;
                buscador.setText("");
                new GetExampleJokesTask((false)).execute();


            } else {//Si la caja de busqueda esta cerrada...
                buscador.setVisibility(View.VISIBLE);
                buscarContactos.setImageResource(R.drawable.close_white);

                //Mostrar teclado
                Utils.abrirTeclado(context, buscador);
                buscadorAbierto = true;
            }

        });

        // buscador de ejemplos
        buscador = view.findViewById(R.id.searchEjemplo);
        // Returns false so the touch still reaches the EditText for focus and cursor placement.
        buscador.setOnTouchListener((view1, motionEvent) -> {
            buscarContactos.setImageResource(R.drawable.close_white);
            buscadorAbierto = true;
            return false;
        });

        // The search key reloads from the server; the text is applied as a filter in
        // onPostExecute. Returning true consumes the action.
        buscador.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //botones se resetean
                buscarContactos.setImageResource(R.drawable.close_white);
                buscadorAbierto = true;

                //Esconder teclado
                Utils.cerrarTeclado(context, buscador);

                new GetExampleJokesTask((false)).execute();

                return true;
            }
            return false;
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The listeners above read context only when they fire, so assigning it here, after they
        // are set, is enough.
        context = getActivity();


        //pull_refresh => reloading jokes
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        new GetExampleJokesTask(false).execute();

        return view;
    }



    /**
     * Loads on first becoming visible if nothing has been loaded yet, using the swipe spinner once
     * the layout exists. Before onCreateView, which starts its own load, nothing is loaded here.
     * When hidden, any playing audio is stopped.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (listJokes == null && context != null) {
                if (this.swipeLayout != null) {
                    this.swipeLayout.setRefreshing(true);
                    new GetExampleJokesTask(true).execute();
                } else {
                    new GetExampleJokesTask(false).execute();
                }
            }
            if (creditText != null && context != null)
                new Utils.RefreshCreditTask(context, creditText).execute();

            Utils.sendEventAnalytics(context, "MKT_Ejemplos");
        } else {
            if(adapter!=null) {
                adapter.stopAudio();
            }
        }
    }


    /**
     * update=true is the pull-to-refresh style: the swipe spinner is stopped at the end and data
     * is swapped into the existing adapter. update=false shows the progress bar and builds a new
     * adapter.
     */
    class GetExampleJokesTask extends AsyncTask<Void, Void, String[]> {

        boolean update;
        /** This load's own list, so an overlapping load can't replace it before onPostExecute. */
        List<Bromas> loaded;

        public GetExampleJokesTask(boolean update) {
            this.update = update;
        }

        @Override
        protected void onPreExecute() {
            if (!update) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if(adapter!=null) {
                adapter.stopAudio();
            }
        }

        @Override
        protected String[] doInBackground(Void... arg0) {
            // The fetched list goes through the loaded field; the String[] result is always null.
            loaded = GetTopTenDao.getTopTenList(Utils.getDID(context), context);
            return null;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(String[] result) {
            // The latest load to finish replaces listJokes. A null fetch leaves the adapter
            // untouched and only hides the progress indicators.
            listJokes = loaded;

            if (listJokes != null) {
                // The ad goes at index 3 when there are more than three jokes (10 jokes become 11
                // entries with the ad fourth); otherwise it is appended (2 jokes put it at index
                // 2).
                if (isAdmob) {
                    Bromas jo = new Bromas();
                    jo.setIsAd(true);

                    if (listJokes.size() > 3) {
                        listJokes.add(3, jo);
                    } else {
                        listJokes.add(jo);
                    }
                }

                //Filter by search text
                List<Bromas> l = new ArrayList<>();

                // Case-insensitive substring match on titulo: "gato" keeps a title containing
                // "Gato". An empty box keeps the whole list, ad included. Entries whose titulo is
                // null, which may include the ad entry, are dropped while filtering.
                if (!buscador.getText().toString().isEmpty()) {
                    for (int i = 0; i < listJokes.size(); i++){
                        if ( listJokes.get(i).titulo != null && buscador.getText() != null &&
                                listJokes.get(i).titulo.toLowerCase().contains(buscador.getText().toString().toLowerCase())){
                            l.add(listJokes.get(i));
                        }
                    }
                }else{
                    l = listJokes;
                }
                Log.v("ListFragment","List Jokes size:" + l.size());
                // A new adapter is built whenever this is not an update, or when an update finds
                // no adapter yet (the first load triggered by visibility).
                if (update && adapter != null) {
                    adapter.swap( l);
                }
                else {
                    adapter = new ExamplesRecyclerAdapter(getActivity(),  l, context, isAdmob, rec_local, join, has_promo, list);
                    list.setAdapter(adapter);
                }
            }
            else{
                Log.v("ListFragment","List Jokes null");
            }

            // The progress bar is hidden after every load; the swipe spinner is stopped only for
            // updates, which started it.
            progressBar.setVisibility(View.GONE);

            if (update) {

                swipeLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture; the layout already shows its spinner, which onPostExecute
        // stops.
        new GetExampleJokesTask(true).execute();
    }

    public static ExamplesFragment instance() {
        return ExamplesFragment.fragment;
    }

    /**
     * Stops adapter audio so playback doesn't continue after the screen leaves the foreground.
     */
    public void onStop(){
        super.onStop();
        if (adapter!=null) {
            adapter.stopAudio();
        }

    }
}
