/*
 * Bare activity: onCreate only calls the superclass and sets no content view, listeners or state.
 */
package es.dravonix.app.juasapp.huawei;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ComprasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
