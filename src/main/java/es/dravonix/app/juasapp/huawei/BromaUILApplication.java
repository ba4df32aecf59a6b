/*
 * Runs once when the app's process starts, before any activity: it starts Firebase and sets up the
 * shared ImageLoader singleton with default settings, so every screen can use both.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app: it starts Firebase and the image loader that every list uses.
 */
public class BromaUILApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
