/*
 * Builds the help screen in code as one padded TextView holding the help text, titled with the
 * help-and-suggestions string.
 */
package es.dravonix.app.juasapp.huawei;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.dravonix.app.juasapp.R;

/**
 * The help and suggestions screen, shown before login too.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.helpAndSuggestions);
        TextView help = new TextView(this);
        help.setText(R.string.help_text);
        // setPadding takes pixels, and setTextSize with one argument takes scaled pixels.
        help.setPadding(48, 48, 48, 48);
        help.setTextSize(16);
        setContentView(help);
    }
}
