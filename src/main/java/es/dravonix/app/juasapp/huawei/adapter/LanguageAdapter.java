/*
 * Shows a searchable list of LanguageCountry entries, marks the one whose id matches the selected
 * language with a check and bold text, and reports taps to a listener. Two copies of the input are
 * kept: allIdiomas holds every entry, and idiomas holds what is shown, which filtrar rebuilds from
 * allIdiomas.
 */
package es.dravonix.app.juasapp.huawei.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.data.LanguageCountry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    private final List<LanguageCountry> idiomas;
    private final List<LanguageCountry> allIdiomas;

    public interface OnIdiomaSelectedListener {
        void onIdiomaSelected(LanguageCountry idioma);
    }

    private final OnIdiomaSelectedListener listener;

    public LanguageAdapter(List<LanguageCountry> idiomas, String idiomaSeleccionado, OnIdiomaSelectedListener listener) {
        // Both are copies, so filtering never alters the caller's list and later changes to that
        // list do not reach the adapter.
        this.allIdiomas = new ArrayList<>(idiomas);
        this.idiomas = new ArrayList<>(idiomas);
        this.idiomaSeleccionado = idiomaSeleccionado;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_language, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Final, so the check mark stays on the same language for the adapter's lifetime.
     */
    private final String idiomaSeleccionado;


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LanguageCountry language = idiomas.get(position);
        holder.bind(language, idiomaSeleccionado, listener);
    }

    @Override
    public int getItemCount() {
        return idiomas.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textIdioma;
        ImageView check;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textIdioma = itemView.findViewById(R.id.textIdioma);
            check = itemView.findViewById(R.id.languageSelectedCheck);
        }

        public void bind(LanguageCountry idioma, String idiomaSeleccionado, OnIdiomaSelectedListener listener) {
            textIdioma.setText(idioma.name);

            // The selected value is lowercased with the default locale before comparing, so "ES"
            // selects id "es". Ids must already be lowercase to match, and a null selection
            // throws.
            boolean seleccionado = idioma.id.equals(idiomaSeleccionado.toLowerCase());
            // Both branches set visibility and typeface, because recycled holders keep the look of
            // their previous row.
            if (seleccionado) {
                check.setVisibility(View.VISIBLE);
                textIdioma.setTypeface(null, Typeface.BOLD);

            } else {
                check.setVisibility(View.GONE);
                textIdioma.setTypeface(null, Typeface.NORMAL);
            }

            itemView.setOnClickListener(v -> listener.onIdiomaSelected(idioma));
        }
    }


    public void filtrar(String query) {
        idiomas.clear();

        // A null or blank query restores the full list.
        if (query == null || query.trim().isEmpty()) {
            idiomas.addAll(allIdiomas);
        } else {
            // Matching is a case-insensitive substring test on name using Locale.ROOT. The query
            // is not trimmed, so " en" matches only names that contain a space before "en".
            String lower = query.toLowerCase(Locale.ROOT);
            for (LanguageCountry idioma : allIdiomas) {
                if (idioma.name.toLowerCase(Locale.ROOT).contains(lower) || idioma.name.toLowerCase(Locale.ROOT).contains(lower)) {
                    idiomas.add(idioma);
                }
            }
        }

        notifyDataSetChanged();
    }

}
