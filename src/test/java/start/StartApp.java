/*
 * Points the app's server, announces, voice gateway and media properties at the local servers and
 * grants the notification permission. It then follows every screen the app starts until none opens
 * for ten seconds. The servers are stopped only after the picture has been written.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import es.dravonix.app.juasapp.huawei.AppTest;
import es.dravonix.app.juasapp.huawei.SplashActivity;
import stubs.server.StubServer;
import stubs.server.VoiceGatewayStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would, with Robolectric as its host: the server and voice gateway
 * stand-ins on loopback, then the launcher activity. It runs the app until a screen waits for the
 * person, prints that screen's activity and texts, and saves its picture as target/start-screen.png.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTest.deviceDataFolder();
        StubServer server = new StubServer(0);
        server.start();
        VoiceGatewayStub gateway = new VoiceGatewayStub(0);
        gateway.start();
        System.setProperty("juasapp.server", server.baseUrl());
        System.setProperty("juasapp.announces", server.baseUrl());
        System.setProperty("juasapp.voicegateway", gateway.url());
        System.setProperty("juasapp.media", server.baseUrl());
        // Granted up front so start-up does not stop at the notification question.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        Activity showing = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The loop idles the main looper and follows started screens until ten quiet seconds pass;
        // a new screen at 3 s moves the end to about 13 s.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 10000) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(showing).getNextStartedActivity();
            // Intents without a component, such as ones aimed at other apps, are skipped and do
            // not reset the timer.
            if (next != null && next.getComponent() != null) {
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Each new screen is built with its own intent and driven to resumed, while the
                // previous one is left as it was.
                showing = Robolectric.buildActivity(type, next).setup().get();
                quietSince = System.currentTimeMillis();
            }
            // A short pause so work on other threads can post its results between idles.
            Thread.sleep(20);
        }

        View root = showing.getWindow().getDecorView();
        System.out.println("Showing: " + showing.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if the width or
        // height is zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        gateway.stop();
        server.stop();
    }

    /**
     * Walks the tree depth-first, skipping any view that is not shown along with everything under
     * it, and prints each non-empty text in layout order.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
