/*
 * Prepares the session on launch and then hands off to the confirmation or registration screen.
 * onCreate calls startApp, which needs a network connection and reads a deep link from the launch
 * URI or from Firebase Dynamic Links. It then calls continueStartApp, which settles the country
 * and starts a worker thread running initUser. initUser fetches the server user, or creates one
 * through createUser and runs again, and sets the authenticated and new_version flags. It then
 * calls initialLoadTask, whose notification-permission outcomes each lead to continueInit, where
 * the account status and the authenticated flag pick the next screen.
 */
package es.dravonix.app.juasapp.huawei;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.dao.CancelUserDAO;
import es.dravonix.app.juasapp.huawei.dao.UserDAO;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.user.MyUserEntity;
import es.dravonix.app.juasapp.huawei.utils.Ascii85OutputStream;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.PurchaseUtilsFacturacion;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the EasyPermissions callbacks, but the notification request itself is made with
 * ActivityCompat and answered in onRequestPermissionsResult; of the callbacks, only a denial moves
 * start-up on.
 */
public class SplashActivity extends AppCompatActivity implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    /**
     * Starts true. initUser clears it when the server already knows the user, and sets it back
     * when the server tags hold an msisdn or creat_t is below the threshold. continueInit reads it
     * to choose ConfirmActivity over RegisterScreen.
     */
    private boolean authenticated = true;
    /**
     * Set when the server tag with key v differs from the local entity version, and passed to
     * ConfirmActivity as an extra.
     */
    boolean new_version = false;
    /**
     * Cleared when getUser finds no account, and set again once createUser gets a successful
     * reply.
     */
    boolean userExists = true;
    /** The notification permission is asked a second time at most. */
    private boolean notificationsAskedAgain = false;
    /**
     * Entity built in initUser and read by createUser, so it must be assigned before createUser
     * runs.
     */
    MyUserEntity mainUser = null;
    /**
     * Set only after a successful create reply; it makes createUser run initUser a second time, so
     * the new account takes the known-user path.
     */
    private boolean userCreado = false;
    String deepLink = "";
    /**
     * Second underscore-separated part of a dynamic link; for example, promo_42 gives 42.
     */
    String recommender = "";

    LinearLayout btnComprarLyt;
    ProgressBar progressBar;
    /**
     * Assigned in startApp after the network check; continueStartApp reads countryConfig from it,
     * so it must not run before that point.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    /**
     * Request code for the notification permission, used by both ActivityCompat calls and by the
     * annotation on initialLoadTask.
     */
    private static final int PHONE_STATE_PERMISSION_REQUEST = 200;

    LinearLayout splashLayout;

    /**
     * Request code that makes onActivityResult rerun initialLoadTask.
     */
    private static final int RC_SETTINGS_SCREEN = 125;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        splashLayout = findViewById(R.id.splashLayout);

        // The purchase check runs on its own thread, in parallel with start-up; nothing here waits
        // for it.
        new Thread() {
            public void run() {
                new PurchaseUtilsFacturacion(SplashActivity.this).checkPurchases(SplashActivity.this);
            }
        }

                .start();

        // On recreation the flags are read back before startApp runs again.
        if (savedInstanceState != null) {
            userExists = savedInstanceState.getBoolean("userExists");
            new_version = savedInstanceState.getBoolean("new_version");

            // No account-kit result is ever pending (onSaveInstanceState stores false), so a
            // recreated splash starts the app again, as a fresh launch does.
            if (!savedInstanceState.getBoolean("accountKitResult"))
                startApp();
        } else
            startApp();

            // Reads the same preferences file that startApp uses. A HashSet has no fixed order, so
            // when it holds several ids, which one reaches GetBromas is not fixed.
            Set<String> ids = getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE)
                    .getStringSet("arrayGrabaciones", new HashSet<>());
            if (!ids.isEmpty()) {
                Object[] arr = ids.toArray();
                String id = (String) arr[0];
                new SplashUtils.GetBromas(this, id).execute();
            }

    }


    /**
     * First called from initUser on the worker thread; EasyPermissions may call it again once this
     * request code's permissions are granted through its flow.
     */
    @pub.devrel.easypermissions.AfterPermissionGranted(PHONE_STATE_PERMISSION_REQUEST)
    public void initialLoadTask() {
        // The runtime notification permission exists only from API 33, so older versions go
        // straight to continueInit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)){
                continueInit();
            } else {
                // Si los permisos no están garantizados, comprobar si deben mostrar el mensaje y pedir los permisos
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    // Si el usuario ya denegó el permiso, continuar con el flujo normal
                    continueInit();
                } else {
                    // This method can run on the worker thread, and views may only be touched on
                    // the main thread, so the overlay and the request are posted to the main
                    // looper.
                    Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.post(() -> {

                        // Hides the splash and lays a full-screen overlay over the content root,
                        // with explanation text at the top and a centered spinner, while the
                        // system dialog is up.
                        splashLayout.setVisibility(View.GONE);

                        ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);

                        FrameLayout frameLayout = new FrameLayout(this);
                        frameLayout.setBackgroundColor(Color.parseColor("#007BFF"));
                        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        );
                        frameLayout.setLayoutParams(frameLayoutParams);

                        TextView textView = new TextView(this);
                        textView.setText(getResources().getText(R.string.permsNotifsInfo));
                        textView.setTextColor(Color.WHITE);
                        textView.setTextSize(18f);
                        textView.setPadding(40, 100, 40, 20);
                        textView.setGravity(Gravity.CENTER);
                        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        );
                        textViewParams.gravity = Gravity.TOP;
                        textView.setLayoutParams(textViewParams);

                        // ProgressBar
                        ProgressBar progressBar = new ProgressBar(this);
                        progressBar.setIndeterminate(true);
                        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        );
                        progressBarParams.gravity = Gravity.CENTER;
                        progressBar.setLayoutParams(progressBarParams);

                        // Añadir a FrameLayout
                        frameLayout.addView(textView);
                        frameLayout.addView(progressBar);

                        // Añadir a Activity
                        decorView.addView(frameLayout);

                        // The answer arrives in onRequestPermissionsResult with this same request
                        // code.
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                PHONE_STATE_PERMISSION_REQUEST
                        );
                    });
                }
            }
        } else {
            continueInit();
        }
    }

    /**
     * A grant calls initialLoadTask again, which now finds the permission and continues. A denial
     * with a rationale available continues at once. A denial without one asks once more, and any
     * later answer continues.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHONE_STATE_PERMISSION_REQUEST) {
            // Verificar si el usuario concedió el permiso
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // El usuario concedió el permiso
                initialLoadTask();
            } else {
                // El usuario denegó el permiso
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                    continueInit();
                } else {
                    // Hay que volver a preguntar por el permiso, una sola vez: a permission refused
                    // for good is refused again at once, and start-up goes on without it.
                    if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS) && !notificationsAskedAgain) {
                        // Set before asking, so a second refusal falls through to continueInit
                        // instead of prompting again and again.
                        notificationsAskedAgain = true;
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                PHONE_STATE_PERMISSION_REQUEST
                        );
                    } else {
                        continueInit();
                    }
                }
            }
        }
    }


    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only logs; the grant path continues through the annotated initialLoadTask instead.
        Log.d("Splash", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A denial reported here does not stop start-up.
        Log.d("Splash", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        continueInit();
    }

    /**
     * Runs on the main thread. Without a network connection it records the event, shows a dialog
     * and returns, so nothing else runs and the splash stays on screen. Otherwise, each path below
     * calls continueStartApp exactly once: directly, from the dynamic link success listener, or
     * from its failure listener.
     */
    public void startApp() {

        if (!Utils.isNetworkAvailable(this)) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_NotConnectionSplash"));

            new AlertDialog.Builder(this)
                    .setTitle(R.string.cancelled)
                    .setMessage(R.string.not_connectivity)
                    .setPositiveButton(android.R.string.ok, null).show();

            return;
        }

        // settings must be set here before continueStartApp reads countryConfig from it.
        settings = this.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
        editor = settings.edit();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Crash reports are tagged with the saved facebookId2 when one is stored, and otherwise
        // with the device id.
        if (Utils.isFacebookSaved(SplashActivity.this)) {
            SharedPreferences sharedPreferences = getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
            String userId2 = sharedPreferences.getString("facebookId2", "");
            FirebaseCrashlytics.getInstance().setUserId(userId2);

        } else
            FirebaseCrashlytics.getInstance().setUserId(Utils.getDID(this));

        String queryGet = "";

        // The query of the launch URI is kept even when its host is not in the list below, and a
        // non-empty query skips the dynamic link lookup.
        if (getIntent() != null && getIntent().getData() != null) {

            Uri intentUri = getIntent().getData();

            if (intentUri != null) {
                String fullUrl = intentUri.toString();
                String scheme = intentUri.getScheme();
                String host = intentUri.getHost();
                int port = intentUri.getPort();
                String path = intentUri.getPath();
                String query = intentUri.getQuery();
                String param = intentUri.getQueryParameter("param1");


                Log.d("deeplink", "url:" + fullUrl);

                Log.d("deeplink", "scheme:" + scheme);
                Log.d("deeplink", "host:" + host);
                Log.d("deeplink", "port:" + port);
                Log.d("deeplink", "path:" + path);
                Log.d("deeplink", "query:" + query);
                Log.d("deeplink", "params:" + param);

                queryGet = query;

                // Only these hosts set deepLink and send DEV_OpenFromMgm.
                if (host != null && (host.equals("dl.prank.example") || host.equals("prank.example") ||  host.equals("prank.studio.example") || host.equals("short.example"))) {

                    if (path != null) {
                        // For goaudio or gojoke paths the query is kept, so path /goJoke with
                        // query id=5 gives goJoke?id=5. Any other path only loses its slashes, so
                        // /a/b gives ab.
                        if (path.toLowerCase().contains("goaudio") || path.toLowerCase().contains("gojoke")) {
                            if (query != null && !query.isEmpty())
                                deepLink = path.replace("/", "") + "?" + query;
                            else
                                deepLink = path.replace("/", "");
                        } else {
                            deepLink = path.replace("/", "");
                        }


                    }

                    try {
                        JSONObject params = new JSONObject();
                        params.put("MKT_URL", fullUrl);
                        Utils.sendEventAnalyticsWithParams(this, "DEV_OpenFromMgm", params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        if (queryGet != null && !queryGet.isEmpty()) {
            continueStartApp();
        } else if (FirebaseDynamicLinks.getInstance() != null) {
            // Listeners registered with the activity run on the main thread and are removed when
            // the activity stops.
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            // Get deep link from result (may be null if no link is found)
                            String deep = "";
                            if (pendingDynamicLinkData != null) {
                                Uri deepLinkUri = pendingDynamicLinkData.getLink();
                                deep = deepLinkUri.toString();
                                // Strips the schemes and the known hosts so that only the link
                                // path remains.
                                deep = deep.replace("http://", "").replace("www.prank-web.example/", "").replace("https://", "").replace("dl.prank.example/", "").replace("prank.example/", "");


                                // gojoke and goreactions links are kept whole. Other links are
                                // split on underscores, so promo_42 gives deepLink promo and
                                // recommender 42.
                                if (deep.toLowerCase().contains("gojoke") || deep.toLowerCase().contains("goreactions")) {
                                    deepLink = deep;
                                } else {
                                    String[] dlArray = deep.split("_");
                                    if (dlArray.length >= 0)
                                        deepLink = (deep.split("_"))[0];
                                    if (dlArray.length > 1)
                                        recommender = (deep.split("_"))[1];
                                }

                                continueStartApp();

                            } else
                                continueStartApp();

                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed lookup is recorded, and start-up goes on without a link.
                            Log.w("", "getDynamicLink:onFailure", e);
                            FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));

                            continueStartApp();
                        }
                    });
        } else
            continueStartApp();
    }

    /**
     * Shows the progress bar, settles the country, then starts the worker thread that carries the
     * rest of start-up through initUser.
     */
    private void continueStartApp() {

        Utils.sendEventAnalytics(this, "MKT_Splash");

        btnComprarLyt = findViewById(R.id.btnComprarLyt);
        progressBar = findViewById(R.id.progressBar1);

        // Guarded so that a view error while the activity is closing is recorded instead of
        // stopping start-up.
        try {
            if (!isFinishing())
                progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        String countryCode = "";

        MyUserEntity entity = new MyUserEntity(this);
        // Country sources, in order: a saved countryConfig, the entity's mcc, the SIM country ISO,
        // and finally an empty string.
        String country_update = settings.getString("countryConfig", "");

        if (!country_update.isEmpty())
            Utils.setCountry(country_update);
        else {

            // For example, mcc 311 falls through to the 310 case and gives us, while an unlisted
            // mcc leaves countryCode empty and moves on to the SIM lookup.
            switch (entity.mcc) {
                case 208:
                    countryCode = "fr";
                    break;
                case 222:
                    countryCode = "it";
                    break;
                case 310:
                case 311:
                    countryCode = "us";
                    break;
                case 316:
                    countryCode = "us";
                    break;
                case 214:
                    countryCode = "es";
                    break;
                case 732:
                    countryCode = "co";
                    break;
                case 334:
                    countryCode = "mx";
                    break;
                default:
                    break;
            }

            if (!countryCode.isEmpty())
                Utils.setCountry(countryCode);
            else {
                try {
                    // getSimCountryIso returns an empty string when no SIM country is available;
                    // any exception here leaves the country empty and is recorded.
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    String countryIso = "";
                    if (tm!=null)
                        countryIso = tm.getSimCountryIso().toLowerCase();
                    if (!countryIso.isEmpty())
                        Utils.setCountry(countryIso);
                    else
                        Utils.setCountry("");
                } catch (Exception e) {
                    Utils.setCountry("");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        }

        Ascii85OutputStream.ModelConstants.setUV("bromapp");

        // initUser makes network calls, so it runs here off the main thread, and later steps up to
        // continueInit stay on this thread.
        new Thread() {
            public void run() {
                initUser();
            }
        }

                .start();

        Log.v("State", "Entrando por el onCreate");
    }

    /**
     * Registers the device, then fetches the server user. With no user it calls createUser, which
     * on success calls initUser again. For a known user it syncs tags, sets authenticated and
     * new_version, and calls initialLoadTask. A cloned install finishes the activity. Exceptions
     * are recorded and swallowed, so one thrown before initialLoadTask means it is never called.
     */
    private void initUser() {

        try {
            MyUserEntity entity = new MyUserEntity(this);

            if (entity.uv == null || entity.uv.isEmpty()) {
                entity.uv = "bromapp";
            }

            String DIDT = "";


            try {
                JSONObject userEntity = entity.jsonize();
                DIDT = Utils.getDID(this);
                // Sends the entity's original did alongside the current DID, before entity.did is
                // replaced below; a failure here does not stop the lookup.
                UserDAO.addUserDeviceByDID(entity.did, DIDT, userEntity, SplashActivity.this);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {

                DIDT = Utils.getDID(this);
                entity.did = DIDT;

                JSONObject userDataFull = entity.jsonize();

                FirebaseCrashlytics.getInstance().setCustomKey("data:" + userDataFull, "new_user_info");


                // A null answer means the server has no user for this data.
                JSONObject userData = UserDAO.getUser(userDataFull, SplashActivity.this);

                if (!SplashUtils.checkAppCloning(SplashActivity.this)) {

                    JSONObject data = new JSONObject();

                    data.put("did", entity.did);

                    // Assigned before createUser, because createUser reads mainUser.
                    mainUser = entity;

                    if (userData == null) {

                        userExists = false;
                        createUser();

                    } else { // Requiere verificación

                        // A known user starts out unauthenticated; an msisdn tag or an early
                        // creat_t sets the flag back to true below.
                        authenticated = false;
                        JSONObject tags = userDataFull.getJSONObject("tags");

                        if (Utils.getCountry().isEmpty())
                            Utils.setCountry(Utils.getCountryIsoCode(this));

                        // lnf is added to the local tags that updateUserTags may send, while the
                        // server's tag list is read from usr.tags.
                        tags.put("lnf", Utils.getLNF());

                        DataStore.myUserData = userData.getJSONObject("usr");
                        JSONArray jsonArray_tags = DataStore.myUserData.getJSONArray("tags");


                        // The last notagupdate tag decides; with none, the tags are updated unless
                        // the device is roaming.
                        boolean noTagUpdate = false;
                        for (int i = 0; i < jsonArray_tags.length(); i++) {
                            JSONObject jsonObject = jsonArray_tags.getJSONObject(i);
                            String key = jsonObject.getString("k");
                            if (key.equalsIgnoreCase("notagupdate")) {
                                noTagUpdate = jsonObject.getBoolean("v");
                            }
                        }
                        if (!noTagUpdate && !Utils.isRoaming(this)) {
                            UserDAO.updateUserTags(userData.getJSONObject("usr"), tags, false, this);
                        }

                        // Server tags are objects holding k and v. For example, a v tag of 2.0
                        // against a local version of 2.1 sets new_version.
                        for (int i = 0; i < jsonArray_tags.length(); i++) {
                            JSONObject jsonObject = jsonArray_tags.getJSONObject(i);
                            String key = jsonObject.getString("k");
                            if (key.equalsIgnoreCase("msisdn")) {
                                String msisdn = jsonObject.getString("v").toLowerCase();
                                entity.setMsisdn(msisdn);
                                authenticated = true;
                            }
                            if (key.equalsIgnoreCase("v")) {
                                if (!entity.version.equals(jsonObject.getString("v")))
                                    new_version = true;
                            }
                        }

                        // loc-country from the server is used only when no earlier source set a
                        // country, and the first match wins.
                        if (Utils.getCountry().isEmpty()) {
                            for (int i = 0; i < jsonArray_tags.length(); i++) {
                                JSONObject jsonObject = jsonArray_tags.getJSONObject(i);
                                String key = jsonObject.getString("k");
                                if (key.equalsIgnoreCase("loc-country")) {
                                    String country = jsonObject.getString("v").toLowerCase();
                                    Utils.setCountry(country);
                                    break;
                                }
                            }
                        }

                        if (userData.has("usr")) {
                            JSONObject userItem = userData.getJSONObject("usr");
                            if (userItem.has("creat_t")) {
                                // Accounts whose creat_t is below this value count as
                                // authenticated even without an msisdn tag.
                                if (userItem.getInt("creat_t") < 1600992000)
                                    authenticated = true;
                            }
                        }

                        initialLoadTask();

                    }

                } else {
                    // A cloned install is recorded, and the activity closes without going on.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("UserCloning"));
                    finish();
                }
            } catch (Exception e) {
                Log.v("Exception", e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Assigned again, so mainUser holds the entity with its replaced did even when the
            // lookup threw.
            mainUser = entity;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Returning from the screen opened with RC_SETTINGS_SCREEN reruns the permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        if (requestCode == RC_SETTINGS_SCREEN) {

            initialLoadTask();
        }
    }

    /**
     * Finishes the splash after starting ConfirmActivity, so Back does not return to it.
     */
    private void goToMainActivity() {

        Intent login = new Intent().setClass(this, ConfirmActivity.class);

        //Send arguments to the next activity.
        if (!deepLink.isEmpty())
            login.putExtra("deepLink", deepLink);
        login.putExtra("new_version", new_version);

        // Launch extras are copied after the two puts, so a launch extra with the same key
        // replaces them.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            login.putExtras(extras);

        startActivity(login);
        finish();
    }

    /**
     * Can run on the worker thread, which is why the dialogs go through runOnUiThread. The status
     * callback checks in order: banned, not enabled, authenticated, and otherwise opens
     * registration.
     */
    public void continueInit() {
        Utils.setNotificationChannel(SplashActivity.this);

        if (Utils.checkFirstDate(this)) {
            Utils.saveFirstDate(this);
            Utils.setReview(this, "Time");
        }

        SplashUtils.saveFCM(SplashActivity.this);


        DataStore.get_status(SplashActivity.this, statusObject -> {
            boolean enabled = statusObject.isEnabled();
            boolean banned = statusObject.isBanned();

            // A banned account gets a dialog where recover reactivates and reruns continueInit,
            // and accept ends the process.
            if (banned) {

                if (!isFinishing())
                    runOnUiThread(() -> {

                        QustomDialogBuilderOKCancel dialog = new QustomDialogBuilderOKCancel(SplashActivity.this)
                                .setTitle(getString(R.string.cancelled))
                                .setMessage(getString(R.string.banned))
                                .setCustomView(R.layout.qustom_dialog_layout, SplashActivity.this);

                        // Reactivation is a network call, so it runs on its own thread. On
                        // success, DataStore.reset_status runs before continueInit repeats the
                        // status check.
                        dialog.setPositiveButton(getString(R.string.recoveraccount), (dialog1, which) -> new Thread() {
                            public void run() {
                                if (CancelUserDAO.ReactivateAccount(Utils.getDID(SplashActivity.this), SplashActivity.this)) {
                                    Utils.sendEventAnalytics(SplashActivity.this, "ReactivateAccountOK");
                                    DataStore.reset_status();
                                    continueInit();
                                } else {
                                    Utils.sendEventAnalytics(SplashActivity.this, "ReactivateAccountKO");
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("ReactivateAccountKO_" + Utils.getDID(SplashActivity.this)));
                                }
                            }
                        }

                                .start());
                        dialog.setNegativeButton(getString(R.string.aceptar), (dialog12, which) -> {
                            dialog12.dismiss();
                            // System.exit ends the whole process, not only this activity.
                            System.exit(0);
                        });

                        if (!isFinishing())
                            dialog.show();
                    });
            } else if (!enabled && !isFinishing()) {
                Utils.sendEventAnalytics(SplashActivity.this, "Error_MCC_Not_Allowed");

                runOnUiThread(() -> {
                    QustomDialogBuilder dialog = new QustomDialogBuilder(SplashActivity.this)
                            .setTitle(getString(R.string.cancelled))
                            .setMessage(getString(R.string.notallowed));
                    dialog.setPositiveButton(getString(R.string.aceptar), (dialog1, which) -> System.exit(0));
                    if (!isFinishing())
                        dialog.show();
                });
            } else if (authenticated) {

                // authenticated was set by initUser, which finished its work before continueInit
                // was reached.
                goToMainActivity();
            } else {
                showRegisterScreen();

            }
        });

    }

    /**
     * Called from initUser on the worker thread when the server has no user. A KO reply shows an
     * exit dialog whose text depends on whether the content mentions not allowed mcc. A success
     * sets userExists and userCreado, logs MKT_Usuario, and runs initUser again.
     */
    private void createUser() {
        try {
            JSONObject response = null;
            Object result = null;

            // mainUser must already be set by initUser; if it is null, the catch below records the
            // failure.
            MyUserEntity entity = mainUser;
            String DIDT = Utils.getDID(this);

            JSONObject jsonUser = new JSONObject();
            jsonUser.put("uv", "bromapp");
            jsonUser.put("dtype", "adr");
            jsonUser.put("did", DIDT);
            jsonUser.put("route", "ju_fcmv1");

            jsonUser.put("tags", entity.jsonize().getJSONObject("tags"));

            try {
                // root and imeiex are optional flags; a failure to compute either one is recorded,
                // and the request still goes out.
                jsonUser.put("root", Utils.isRooted());
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            try {
                jsonUser.put("imeiex", Utils.isPackageInstalled("com.vivek.imeichanger", this));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }


            jsonUser.put("version", this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName);
            jsonUser.put("version_num", this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionCode);

            // The recommender sent here comes from Utils.getRecommender, not from the recommender
            // field filled from dynamic links.
            jsonUser.put("recommender", Utils.getRecommender(this));

            result = Request.postRequestCrypt("/lua/bromapp/user/create.lua", jsonUser, this);
            if (result != null) {
                response = (JSONObject) result;

                // A res of KO is a refusal: result is cleared so the check below records it, and
                // content is inspected for the reason.
                if (response.optString("res").equalsIgnoreCase("KO")) {
                    result = null;

                    response = response.optJSONObject("content");
                    // Matches on the lowercased content, so any casing of not allowed mcc counts.
                    if (response != null && (response.toString().toLowerCase().contains("not allowed mcc"))) {
                        try {
                            JSONObject param = new JSONObject();
                            param.put("Error_Message", response.toString());
                            param.put("MKT_MCC", entity.mcc.toString());
                            Utils.sendEventAnalyticsWithParams(this, "Error_MCC_Not_Allowed", param);
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);

                        }

                        if (!isFinishing())
                            runOnUiThread(() -> {
                                QustomDialogBuilder dialog = new QustomDialogBuilder(SplashActivity.this)
                                        .setTitle(getString(R.string.cancelled))
                                        .setMessage(getString(R.string.notallowed));
                                dialog.setPositiveButton(getString(R.string.aceptar), (dialog1, which) -> System.exit(0));
                                if (!isFinishing())
                                    dialog.show();
                            });
                    } else {
                        try {
                            JSONObject param = new JSONObject();
                            param.put("Error_Message", response);
                            param.put("MKT_MCC", entity.mcc.toString());
                            Utils.sendEventAnalyticsWithParams(this, "ErrorCreateUser", param);
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        if (!isFinishing())
                            runOnUiThread(() -> {
                                QustomDialogBuilder dialog = new QustomDialogBuilder(SplashActivity.this)
                                        .setTitle(getString(R.string.cancelled))
                                        .setMessage(getString(R.string.unableConnect));
                                dialog.setPositiveButton(getString(R.string.aceptar), (dialog1, which) -> System.exit(0));
                                if (!isFinishing())
                                    dialog.show();
                            });
                    }
                } else {
                    userExists = true;
                    userCreado = true;

                    try {
                        JSONObject param = new JSONObject();
                        param.put("MKT_MCC", entity.mcc.toString());
                        param.put("MKT_MNC", entity.mnc.toString());
                        param.put("MKT_Universo", "bromapp");
                        param.put("MKT_Idioma", entity.language);
                        final String packageName = this.getPackageName();
                        param.put("MKT_Version", String.valueOf(this.getPackageManager().getPackageInfo(packageName, 0).versionCode));
                        Utils.sendEventAnalyticsWithParams(this, "MKT_Usuario", param);
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }
                }
            }

            // result is null both for a missing reply and for a KO reply; only a success sets
            // DataStore.newUser.
            if (result == null) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("UserCreationNull: " + Utils.getDID(this)));
                Log.v("User Creation Exception", "createUser return null");
            } else {
                DataStore.newUser = true;
            }

            entity.did = Utils.getDID(this);

            // On this second pass getUser should find the new account, which leads on to
            // initialLoadTask.
            if (userCreado)
                initUser();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // No account-kit flow runs from this screen, so no result is pending.
        savedInstanceState.putBoolean("accountKitResult", false);
        savedInstanceState.putBoolean("userExists", userExists);

        // deepLink is stored only when set, so an empty link leaves no key in the bundle.
        if (!deepLink.isEmpty())
            savedInstanceState.putString("deepLink", deepLink);


        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reached when the status allows entry but initUser left authenticated false; finishing keeps
     * the splash off the back stack.
     */
    private void showRegisterScreen() {
        startActivity(new Intent().setClass(this, RegisterScreen.class));
        finish();
    }


}
