/*
 * Shows RecommendFragment as the whole screen's content. It adds the fragment only on a fresh
 * start, because after recreation the fragment manager restores the one that is already there.
 */
package es.dravonix.app.juasapp.huawei;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import es.dravonix.app.juasapp.huawei.fragments.RecommendFragment;

/**
 * The referral screen: it shows RecommendFragment.
 */
public class RecommendActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new RecommendFragment()).commit();
        }
    }
}
