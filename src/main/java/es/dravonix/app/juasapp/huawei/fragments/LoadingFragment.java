/*
 * A dialog fragment whose only content is a ProgressBar built in code; callers show and dismiss it
 * through the DialogFragment methods.
 */
package es.dravonix.app.juasapp.huawei.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog that shows a progress indicator while the app waits.
 */
public class LoadingFragment extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ProgressBar in the default style spins with no set progress. Its padding is in pixels.
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setPadding(48, 48, 48, 48);
        return progressBar;
    }
}
