/*
 * Opens the settings screen once the user's status is known. It asks DataStore for the status,
 * then on the UI thread builds ConfigFragment with a hasPromo argument and puts it in the content
 * area.
 */
package es.dravonix.app.juasapp.huawei;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import es.dravonix.app.juasapp.huawei.fragments.ConfigFragment;
import es.dravonix.app.juasapp.huawei.utils.DataStore;

/**
 * The settings screen: it shows ConfigFragment, told whether the user has a promotion.
 */
public class ConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment by itself, so only a fresh
        // start builds one.
        if (savedInstanceState == null) {
            DataStore.get_status(this, status -> runOnUiThread(() -> {
                // The status can arrive after the user has left, so a screen that is already
                // closing gets no fragment.
                if (!isFinishing()) {
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("hasPromo", status.isHas_promo());
                    ConfigFragment fragment = new ConfigFragment();
                    fragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
                }
            }));
        }
    }
}
