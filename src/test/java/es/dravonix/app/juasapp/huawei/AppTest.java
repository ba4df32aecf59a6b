/*
 * Base class for Robolectric tests that drive the app as a user would, against a local HTTP test
 * server. Before each test, startServer moves the app's data folder, starts the server on a free
 * port, puts its address into three system properties and clears the app's static state; after
 * each test, stopServer shuts the server down. Tests then chain launch, follow and waitFor to walk
 * on from SplashActivity. Helpers seed the server through post and inspect dialogs, lists and
 * downloads.
 */
package es.dravonix.app.juasapp.huawei;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import es.dravonix.app.juasapp.huawei.dao.AnnounceDAO;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;
import stubs.server.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the jobs' tests share: the server stand-in on loopback, and waiting as a person would. */
public abstract class AppTest {
    protected StubServer server;
    /** The activity that follow opened last, to take it through its life cycle as a person would. */
    protected ActivityController<?> shown;

    /**
     * Gives the app a data folder shaped like a device's (.../data/user/0/<package>) in place of
     * Robolectric's temporary one, whose random digits the app's anti-cloning check would read as
     * a dual-app install whenever they hold "999".
     */
    public static void deviceDataFolder() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        java.nio.file.Path base;
        // Each try makes a fresh temporary folder, and only the first path without that digit run
        // is kept.
        do {
            base = java.nio.file.Files.createTempDirectory("juasapp-device");
        } while (base.toString().contains("999"));
        // The device-style path nests under the temporary base, as <base>/data/user/0/<package>.
        java.io.File dir = base.resolve("data/user/0/" + app.getPackageName()).toFile();
        dir.mkdirs();
        android.content.Context context = app.getBaseContext();
        // The base context's LoadedApk caches the data folders, so its fields are pointed at the
        // new folder first.
        Object loadedApk = field(context, "mPackageInfo").get(context);
        for (String name : new String[] {"mDataDirFile", "mCredentialProtectedDataDirFile", "mDeviceProtectedDataDirFile"}) {
            field(loadedApk, name).set(loadedApk, dir);
        }
        field(loadedApk, "mDataDir").set(loadedApk, dir.getPath());
        app.getApplicationInfo().dataDir = dir.getPath();
        // Clearing the context's cached folders makes it derive them again from the new data
        // folder when next asked. Without this, preferences and files would stay in the old
        // folder.
        for (String name : new String[] {"mFilesDir", "mPreferencesDir", "mCacheDir", "mDatabasesDir", "mNoBackupFilesDir", "mCodeCacheDir"}) {
            field(context, name).set(context, null);
        }
    }

    /**
     * Walks up from the object's class, because getDeclaredField sees only the fields a class
     * declares itself, not inherited ones. setAccessible lets private fields be read and set.
     * Throws NoSuchFieldException with the name when no class in the chain has the field.
     */
    private static Field field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Before
    public void startServer() throws Exception {
        // Must run first, before anything opens preferences or files under the old folder.
        deviceDataFolder();
        // Port 0 lets the system pick a free port, so baseUrl is read only after start.
        server = new StubServer(0);
        server.start();
        // The same base address goes into all three properties, so one server answers every kind
        // of request.
        System.setProperty("juasapp.server", server.baseUrl());
        System.setProperty("juasapp.announces", server.baseUrl());
        System.setProperty("juasapp.media", server.baseUrl());
        // Each test is a fresh process: the app's static state starts over.
        DataStore.reset_status();
        DataStore.myUserData = null;
        DataStore.country = null;
        DataStore.joke_to_play = "";
        AnnounceDAO.currentAnnounce = null;
        // interstitial is a private static field of MainActivity, so reflection resets it to false
        // like the fields above.
        Field interstitial = MainActivity.class.getDeclaredField("interstitial");
        interstitial.setAccessible(true);
        interstitial.set(null, false);
        // Granted up front, so a check for this permission passes without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopServer() {
        // Runs after every test, passed or failed, so each test gets its own server.
        server.stop();
    }

    /** Creates a user on the server for this device, as an earlier install would have. */
    protected void registeredUser(String msisdn) throws Exception {
        // A null msisdn leaves tags empty. The user is created under this device's DID, the same
        // id that getDID gives the app.
        JSONObject tags = new JSONObject();
        if (msisdn != null) {
            tags.put("msisdn", msisdn);
        }
        post("/lua/bromapp/user/create.lua", new JSONObject().put("did", Utils.getDID(RuntimeEnvironment.getApplication())).put("tags", tags));
    }

    /** A registered user who accepted the legal notice before starts the app and reaches its tabs. */
    protected MainActivity mainScreen() throws Exception {
        registeredUser("34600111222");
        // commit writes synchronously, so the flag is stored before launch starts the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("bromapp_prefs", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("firstConfirm", true).commit();
        // The path runs SplashActivity, then ConfirmActivity, then MainActivity; each follow fails
        // if a different screen starts instead.
        MainActivity main = follow(follow(launch(), ConfirmActivity.class), MainActivity.class);
        waitFor("the three tabs", () -> ((com.google.android.material.tabs.TabLayout) main.findViewById(es.dravonix.app.juasapp.R.id.tabLayout)).getTabCount() == 3);
        return main;
    }

    /** Lays a list out on a phone-sized screen, so that its rows exist to be touched. */
    protected static View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        // A list outside a window is never laid out, so it is measured and placed at 1080 by 1920
        // pixels by hand. findViewHolderForAdapterPosition returns null for a row that does not
        // fit, and reading itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Creates a prank of this device's user on the server, as the create screen would. */
    protected String prankOnServer(boolean recorded) throws Exception {
        // nanoTime makes each id distinct within a run, so several pranks can be created in one
        // test.
        String id = "task" + System.nanoTime();
        post("/lua/bromapp/user/create_task.lua", new JSONObject().put("uid", Utils.getDID(RuntimeEnvironment.getApplication()))
                .put("_id", id).put("dst", "600999888").put("dial", "dp_pizza").put("titulo", "La pizza equivocada").put("rec", recorded));
        return id;
    }

    /** From the main screen, the person taps the catalogue's first prank. */
    protected CreateTaskActivity prankScreen() throws Exception {
        return prankScreen(0);
    }

    /**
     * Opens the main screen, waits for the catalogue to load, taps the row at position and returns
     * the prank screen once its credit text is filled.
     */
    protected CreateTaskActivity prankScreen(int position) throws Exception {
        MainActivity main = mainScreen();
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(es.dravonix.app.juasapp.R.id.recyclerView);
        waitFor("the catalogue", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        row(list, position).performClick();
        CreateTaskActivity create = follow(main, CreateTaskActivity.class);
        waitFor("the credit", () -> ((TextView) create.findViewById(es.dravonix.app.juasapp.R.id.txtCreditRec)).getText().length() > 0);
        return create;
    }

    /** Plays the platform's DownloadManager: fetches every pending download to its destination. */
    protected static void completeDownloads() throws Exception {
        android.app.DownloadManager manager = (android.app.DownloadManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // Request ids are taken as 0 to count-1. Requests that already succeeded are skipped, so
        // calling this twice does not fetch anything again.
        for (long id = 0; id < shadowOf(manager).getRequestCount(); id++) {
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            if (request.getStatus() != android.app.DownloadManager.STATUS_SUCCESSFUL) {
                java.io.File file = new java.io.File(request.getDestination().getPath());
                file.getParentFile().mkdirs();
                // Each file is fetched from the request's URI with plain java.net, replacing any
                // file already at the destination.
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                request.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
            }
        }
    }

    protected JSONObject post(String path, JSONObject body) throws Exception {
        // Talks to the server directly, not through the app. getInputStream throws on an error
        // status, and the reply must be a JSON object.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected static SplashActivity launch() {
        // Builds a MAIN/LAUNCHER intent, as the home screen would send. setup runs create, start
        // and resume and makes the activity visible.
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The message dialog that shows this page, whatever other dialogs the app shows too. */
    protected static android.webkit.WebView messageShowing(String url) {
        // A one-slot array lets the lambda hand the found view out. Among matching dialogs, the
        // last one scanned wins.
        android.webkit.WebView[] page = new android.webkit.WebView[1];
        waitFor("a message dialog showing " + url, () -> {
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                android.webkit.WebView view = dialog.findViewById(es.dravonix.app.juasapp.R.id.notification_url_dialog_webview);
                if (dialog.isShowing() && view != null && url.equals(shadowOf(view).getLastLoadedUrl())) {
                    page[0] = view;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /** Waits for the app's newest dialog and gives the text it shows. */
    protected static AlertDialog waitForDialog(String text) {
        // Only the latest alert dialog is checked, so an older dialog saying the text does not
        // count.
        waitFor("a dialog saying " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && dialogText(ShadowAlertDialog.getLatestAlertDialog()).contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String dialogText(AlertDialog dialog) {
        // Starts with the builder's message, which String.valueOf turns into "null" when it is
        // absent. It then adds every TextView in the window, each preceded by '|', so texts that
        // QustomDialogBuilder places in a custom layout are found too.
        StringBuilder text = new StringBuilder(String.valueOf(shadowOf(dialog).getMessage()));
        collectTexts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append('|').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Runs the main looper while the app's own threads work, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 20 seconds of wall time. Each round idles 20 ms of main-looper time, checks
        // the condition, then sleeps 20 ms so the app's own threads move on, which makes at most
        // 1000 rounds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // On timeout the failure carries the last 40 log lines, or all of them when there are
        // fewer.
        StringBuilder lastLogs = new StringBuilder();
        java.util.List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogs();
        for (org.robolectric.shadows.ShadowLog.LogItem log : logs.subList(Math.max(0, logs.size() - 40), logs.size())) {
            lastLogs.append('\n').append(log.tag).append(": ").append(log.msg).append(log.throwable == null ? "" : " " + log.throwable);
        }
        fail("Timed out waiting for " + what + "; the app's last log lines:" + lastLogs);
    }

    /** Waits until the activity starts another one, and opens it the way the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        // peek leaves the intent queued, and getNextStartedActivity then takes it off, so a later
        // follow from the same activity sees the next one.
        waitFor(expected.getSimpleName() + " to be started", () -> (next[0] = shadowOf(from).peekNextStartedActivity()) != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        // A different screen fails the test at once instead of being opened.
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("Started " + intent.getComponent().getClassName() + " instead of " + expected.getName());
        }
        // The controller is kept in shown so that a test can move the activity on through pause,
        // stop or destroy.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        shown = controller;
        return controller.setup().get();
    }
}
