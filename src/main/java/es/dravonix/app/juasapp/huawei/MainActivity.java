/*
 * Runs the main screen: a three-page pager with tabs (list, examples, my jokes), a credit label,
 * and buttons that open other screens. onCreate shows a wait dialog and asks DataStore.get_status
 * for feature flags; only when that answer arrives are the pager adapter and tabs built, so page
 * content depends on it. onStart fetches announcements on a worker thread and may show one dated
 * splash. Both onStart and onNewIntent turn notification extras into a MyNotificationdialog or
 * route a deepLink extra to a screen or tab. Playback state held in static adapter fields is reset
 * here whenever tabs change or the activity is destroyed.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.adapter.ExamplesRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.adapter.LanguageAdapter;
import es.dravonix.app.juasapp.huawei.adapter.MyJokeRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.dao.AnnounceDAO;
import es.dravonix.app.juasapp.huawei.dao.LanguageDAO;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.data.LanguageCountry;
import es.dravonix.app.juasapp.huawei.data.Splash;
import es.dravonix.app.juasapp.huawei.fragments.ExamplesFragment;
import es.dravonix.app.juasapp.huawei.fragments.ListFragment;
import es.dravonix.app.juasapp.huawei.fragments.MyJokesFragment;
import es.dravonix.app.juasapp.huawei.gcm.MyNewUserWebViewClient;
import es.dravonix.app.juasapp.huawei.gcm.MyNotificationdialog;
import es.dravonix.app.juasapp.huawei.gcm.MyWebViewClient;
import es.dravonix.app.juasapp.huawei.holder.RecyclerItemMyJokeViewHolder;
import es.dravonix.app.juasapp.huawei.pageradapter.ViewPagerAdapter;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.PurchaseUtilsFacturacion;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;

/**
 * Implements EasyPermissions.PermissionCallbacks so the library reports grants and denials to the
 * two callbacks near the end.
 */
public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code given to AppSettingsDialog when the user is sent to the app settings after a
     * permanent denial.
     */
    private static final int RC_SETTINGS_SCREEN = 125;

    TextView creditText;
    TextView tv_link;
    TextView activityTitle;
    ImageView promoLabel;
    ImageButton buttonMgm;
    ImageButton buttonConfig;
    ImageButton buttonLanguage;

    Button buttonBuy;

    ViewPagerAdapter adapter;

    private ViewPager mViewPager;
    /**
     * Static, so it outlives this activity instance. Once initTickersPromos sets it, later onStart
     * calls in the same process skip both the announce fetch and the splash.
     */
    private static Boolean interstitial = false;
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    Bundle extras;
    /**
     * True only when onCreate ran without saved state. Recreation, including the recreate() after
     * a language pick, makes it false, and that stops deep links from being handled again.
     */
    boolean firstLaunch = true;

    /**
     * Public static so the language button's click handler and ShowLanguagePopup share one
     * instance. It is created and shown before the task starts, and onPostExecute dismisses it on
     * both outcomes.
     */
    public static ProgressDialog loadingLanguages;
    /**
     * Kept only for the non-null check in onActivityResult. It is assigned inside the
     * DataStore.get_status callback, so it stays null until that answer arrives.
     */
    private ListFragment listFragment;
    /**
     * Splashes whose date window contains the current time. initTickersPromos fills it and
     * getSplashToShow indexes into it.
     */
    ArrayList<Splash> splashActuales = new ArrayList<>();
    private AlertDialog idiomaDialog;
    /**
     * Joke and row waiting for the storage permission answer; set by setPendingDownload and
     * consumed at most once in onRequestPermissionsResult.
     */
    private Bromas pendingJoke;
    private RecyclerItemMyJokeViewHolder pendingViewHolder;
    /**
     * Wait dialog shown in onCreate until DataStore.get_status calls back.
     */
    private ProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From Android 11 the navigation bar is only recoloured. Older versions ask the decor view
        // to lay out behind the system bars instead, and the insets listener below then pads for
        // them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.actionbartabs));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_main_new);

        View rootLayoutXml = findViewById(R.id.rootLayout);

        // Pads the root by the system bar heights at top and bottom. It returns CONSUMED so child
        // views don't receive the same insets and pad a second time.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayoutXml, (v, insets) -> {

            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(0, systemBarsInsets.top, 0, systemBarsInsets.bottom);

            return WindowInsetsCompat.CONSUMED;

        });

        // Preferences file that initTabs reads later for the showReview flag.
        settings = getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
        editor = settings.edit();
        Utils.setNotificationChannel(this);
        creditText = (TextView) findViewById(R.id.txtCredit);
        creditText.setTypeface(Utils.getLatoFontRegular(this));
        tv_link = (TextView) findViewById(R.id.tv_link);
        buttonBuy = (Button) findViewById(R.id.buttonBuy);
        promoLabel = (ImageView) findViewById(R.id.promoLabel);
        activityTitle = (TextView) findViewById(R.id.activityTitle);

        activityTitle.setText(getResources().getString(R.string.app_name));

        buttonMgm = (ImageButton) findViewById(R.id.buttonMgM);
        buttonMgm.setOnClickListener(v -> startActivity(new Intent().setClass(MainActivity.this, RecommendActivity.class)));

        buttonConfig = (ImageButton) findViewById(R.id.buttonConfig);
        buttonConfig.setOnClickListener(v -> startActivity(new Intent().setClass(MainActivity.this, ConfigActivity.class)));

        buttonLanguage = (ImageButton) findViewById(R.id.buttonLanguage);
        // Shows a non-cancelable wait dialog before starting ShowLanguagePopup. That task's
        // onPostExecute dismisses it whether or not languages came back.
        buttonLanguage.setOnClickListener(v -> {
            Utils.sendEventAnalytics(MainActivity.this, "MKT_Open_Language_Selection");
            Log.d("Analytics", "Evento enviado: " + "MKT_Open_Language_Selection");

            loadingLanguages = new ProgressDialog(MainActivity.this);
            loadingLanguages.setCancelable(false);
            loadingLanguages.setMessage(getResources().getString(R.string.esperando));
            loadingLanguages.show();

            new ShowLanguagePopup().execute();

        });

        /* Mostrar tooltip solo la primera vez */
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // The flag defaults to true and is written false right after the guide is shown, so only
        // the very first launch sees the tooltip.
        boolean showTooltip = prefs.getBoolean("showTooltip", true);
        if (showTooltip) {
            GuideView guideView = new GuideView.Builder(this)
                    .setTitle(getString(R.string.information))
                    .setContentText(getString(R.string.selectLanguageInfo))
                    .setDismissType(DismissType.anywhere)
                    .setTargetView(buttonLanguage)
                    .setContentTextSize(14)
                    .setTitleTextSize(16)
                    .build();
            guideView.show();

            // This local editor shadows the field of the same name and writes to the prefs file,
            // not to bromapp_prefs.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showTooltip", false);
            editor.apply();
        }


        firstLaunch = savedInstanceState == null;
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        CharSequence[] titles = {getResources().getString(R.string.list), getResources().getString(R.string.examples), getResources().getString(R.string.myJokes)}; // The titles for our three pages.
        // With three pages, a limit of 2 keeps every page alive whichever tab is current. The same
        // limit is set again once the adapter is attached.
        mViewPager.setOffscreenPageLimit(2);
        initToolbar();

        pd = ProgressDialog.show(this, "", getResources().getString(R.string.esperando) + "...", true);

        // The storage-path lookup runs in GetFilePath, so it stays off the main thread.
        GetFilePath getFilePath = new GetFilePath(this);
        getFilePath.execute();

        // Everything that depends on the server flags waits for this callback: the wait dialog
        // closes, promo and language-button visibility are set, and the pager adapter is built.
        // View changes are wrapped in runOnUiThread so they run on the main thread whichever
        // thread delivers the callback.
        DataStore.get_status(this, (promoStatus) -> {
            if(pd != null && pd.isShowing()) pd.dismiss();

            boolean has_promo = promoStatus.isHas_promo();
            boolean isShowLanguageSelector = promoStatus.isShowLanguageSelector();

            Utils.isShowLanguageSelector(isShowLanguageSelector, this);

            runOnUiThread(() -> {
                if (has_promo) {
                    promoLabel.setVisibility(View.VISIBLE);
                } else {
                    promoLabel.setVisibility(View.GONE);
                }

                if(isShowLanguageSelector){
                    buttonLanguage.setVisibility(View.VISIBLE);
                } else {
                    buttonLanguage.setVisibility(View.GONE);
                }
            });

            boolean isAdmob = promoStatus.isAdmob();
            boolean isRecLocal = promoStatus.getRec_local();
            boolean isJoinAdr = promoStatus.isJoin_adr();
            boolean isShowContestador = promoStatus.isShowContestador();
            boolean isShowLegal = promoStatus.isShowLegal();

            // Se crean los fragmentos con los datos obtenidos
            listFragment = ListFragment.newInstance(creditText, isAdmob, isJoinAdr, isRecLocal, has_promo);
            ExamplesFragment.newInstance(creditText, isAdmob, isJoinAdr, isRecLocal, has_promo);
            MyJokesFragment.newInstance(creditText, isAdmob, isRecLocal, isJoinAdr, isShowContestador, isShowLegal);

            DataStore.fromDialerInactivity = false;

            // Se actualiza el UI en el hilo principal
            this.runOnUiThread(() -> {
                // Tabs are wired only after the adapter exists, because setupWithViewPager takes
                // its tabs from the adapter. Page order follows titles: index 0 is the list, 1 the
                // examples and 2 my jokes, and the deep-link handlers rely on these indices.
                adapter =  new ViewPagerAdapter(getSupportFragmentManager(), titles, 3, this, creditText, isAdmob, isRecLocal, isJoinAdr, has_promo, isShowContestador, isShowLegal);
                mViewPager.setAdapter(adapter);
                mViewPager.setOffscreenPageLimit(2);
                initTabs();
            });
        });

        tv_link.setTypeface(Utils.getLatoFontRegular(this));
        tv_link.setOnClickListener(v -> startActivity(new Intent().setClass(MainActivity.this, TermsActivity.class)));

        buttonBuy.setTypeface(Utils.getLatoFontRegular(this));
        // The click starts a thread that opens ComprasAndroidActivity only when
        // DataStore.myUserData is set; otherwise nothing happens. REORDER_TO_FRONT brings an
        // existing instance of that screen forward instead of stacking a new one.
        buttonBuy.setOnClickListener(v -> new Thread(() -> {
            if (DataStore.myUserData != null) {
                Intent iCompras = new Intent().setClass(MainActivity.this, ComprasAndroidActivity.class);
                iCompras.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(iCompras);
            }
        }).start());

        // The purchase check runs on its own thread, independent of the status request above.
        new Thread(() -> new PurchaseUtilsFacturacion(this).checkPurchases(this)).start();
    }

    /**
     * Makes the layout's toolbar the action bar when one is present. The null checks let the same
     * code run on a layout without a toolbar.
     */
    public void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
    }

    /**
     * Called only from the status callback on the main thread, after the pager has its adapter. It
     * calls Utils.subscribeToTopic only when Utils.isSubscribedToTopic returns 0.
     */
    public void initTabs() {

        if (Utils.isSubscribedToTopic(this) == 0)
            Utils.subscribeToTopic(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(mViewPager);
        // Changing tab stops whatever sample or joke is playing. The players and their active
        // icons live in static fields of the adapters, so without this they would keep running
        // under another page.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if(ExamplesRecyclerAdapter.mediaPlayer != null && ExamplesRecyclerAdapter.mediaPlayer.isPlaying()) {
                    ExamplesRecyclerAdapter.mediaPlayer.reset();
                    if(ExamplesRecyclerAdapter.speakerActive != null) ExamplesRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
                    ExamplesRecyclerAdapter.speakerActive = null;
                    ExamplesRecyclerAdapter.idJokeActive = "";
                }

                if(MyJokeRecyclerAdapter.mediaPlayer != null && MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
                    // 20*1000 is in milliseconds. A joke stopped after more than 20 seconds of
                    // play calls Utils.setReview with BromaPlay and then Utils.showReview. For
                    // example, a stop at 25000 ms makes both calls and a stop at 15000 ms makes
                    // neither.
                    if (MyJokeRecyclerAdapter.mediaPlayer.getCurrentPosition() > 20*1000){
                        Utils.setReview(MainActivity.this,"BromaPlay");
                        Utils.showReview(MainActivity.this);
                    }
                    // reset() returns the player to its idle state. The icons and idJokeActive are
                    // cleared too, so no row still looks active.
                    MyJokeRecyclerAdapter.mediaPlayer.reset();
                    if(MyJokeRecyclerAdapter.speakerActive != null) MyJokeRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
                    if(MyJokeRecyclerAdapter.contestadorActive != null) MyJokeRecyclerAdapter.contestadorActive.setImageResource(R.drawable.contestador_stop);
                    MyJokeRecyclerAdapter.speakerActive = null;
                    MyJokeRecyclerAdapter.contestadorActive = null;
                    MyJokeRecyclerAdapter.idJokeActive = "";
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // showReview in bromapp_prefs defaults to false, so Utils.showReview is not called here
        // unless the flag was set elsewhere.
        Boolean showReview = settings.getBoolean("showReview", false);
        if (showReview) Utils.showReview(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Credit text is refreshed by a Utils.RefreshCreditTask on every resume, once the view
        // exists.
        if (creditText != null) new Utils.RefreshCreditTask(this, creditText).execute();
        // Both flags send the pager back to the list tab. Because this is an else-if, a resume
        // with both flags set clears only fromCreateTask and leaves fromPurchase for the next
        // resume.
        if (DataStore.fromCreateTask) {
            if (mViewPager != null) mViewPager.setCurrentItem(0, true);
            DataStore.fromCreateTask = false;
        } else if (DataStore.fromPurchase) {
            if (mViewPager != null) mViewPager.setCurrentItem(0, true);
            DataStore.fromPurchase = false;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // For an intent delivered to the running activity, a non-empty caption selects the
        // notification path. Otherwise a deepLink extra is routed, but only if this instance was
        // created fresh.
        extras = intent.getExtras();
        if (extras != null && extras.getString("caption") != null && !extras.getString("caption").isEmpty()) { // Dialog de notificación
            try {
                // A missing content-type or body makes these calls throw; the catch below records
                // that to Crashlytics and no dialog is built. Plain-text content is skipped
                // entirely, and the body goNoRegister only sends the LostUser event.
                if (!intent.getStringExtra("content-type").contains("text/plain")) {
                    if (!intent.getStringExtra("body").equals("goNoRegister")) {
                        MyNotificationdialog notificationdialog;
                        String caption = intent.getStringExtra("caption");
                        String body = intent.getStringExtra("body");
                        String contentType = intent.getStringExtra("content-type");
                        // The dialog gets the pager through MyWebViewClient; only construction
                        // happens here and the object is not kept.
                        notificationdialog = new MyNotificationdialog(
                                this,
                                R.style.NotificationDialogStyle,
                                caption,
                                body,
                                contentType,
                                R.layout.notification_dialog,
                                R.id.notification_dialog_rl_url,
                                R.id.notification_dialog_rl_text,
                                R.id.notification_dialog_rl_progress,
                                R.id.notification_url_dialog_webview,
                                R.id.notification_dialog_text_title,
                                R.id.notification_dialog_text_desc,
                                R.id.notification_dialog_text_btn,
                                new MyWebViewClient(getApplicationContext(), mViewPager)
                        );

                        // The caption is then removed from this intent, so the non-empty check
                        // above no longer matches it.
                        intent.putExtra("caption", "");
                        intent.removeExtra("caption");
                    } else {
                        //usuario no registrado
                        Utils.sendEventAnalytics(this,"LostUser");
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            if (firstLaunch) {
                // The deep link is removed from both the intent and the extras bundle before it is
                // dispatched, so it is acted on only once.
                if (extras != null && extras.getString("deepLink") != null && !extras.getString("deepLink").isEmpty()) {
                    String deepLink = extras.getString("deepLink");
                    intent.putExtra("deepLink", "");
                    intent.removeExtra("deepLink");
                    extras.remove("deepLink");
                    if (deepLink != null) {
                        // Branches are tested in order with contains on the lowercased link, so
                        // the first keyword found wins. For example, a link containing both
                        // gopromo and golink opens the purchase screen.
                        if (deepLink.toLowerCase().contains("gomgm")) {
                            Log.d("Deeplink", "gomgm");
                            Intent iReferidos = new Intent().setClass(getBaseContext(), RecommendActivity.class);
                            iReferidos.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iReferidos);
                        } else if (deepLink.toLowerCase().contains("goconf")) { //Open ConfigActivity
                            Log.d("Deeplink", "goconf");
                            Intent iConf = new Intent().setClass(getBaseContext(), ConfigActivity.class);
                            iConf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iConf);
                        } else if (deepLink.toLowerCase().contains("gopromo")) { //Open Promo
                            Log.d("Deeplink", "gopromo");
                            Intent iPago = new Intent().setClass(getBaseContext(), ComprasAndroidActivity.class);
                            iPago.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iPago);
                        } else if (deepLink.toLowerCase().contains("golink")) { // Open URL
                            Log.d("Deeplink", "golink");
                            // Only the goLink: and golink: prefixes are stripped; for goLink:X the
                            // rest, X, is parsed as the URI for ACTION_VIEW.
                            String link = deepLink.replace("goLink:", "").replace("golink:", "");
                            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                            linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            linkIntent.setData(Uri.parse(link));
                            startActivity(linkIntent);
                        } else if (deepLink.toLowerCase().contains("gojoke")) { //Open Joke
                            Log.d("Deeplink", "gojoke");
                            // Example: gojoke?dial=abc and goJoke:abc both leave abc in
                            // DataStore.joke_to_play, and doubled single quotes are removed as
                            // well. The tab switch is posted 500 ms later because the pager only
                            // receives its adapter when the status callback runs.
                            DataStore.joke_to_play = deepLink.replace("goJoke:", "").replace("gojoke:", "").replace("gojoke?dial=", "").replace("goJoke?dial=", "").replace("''", "");
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (mViewPager != null) mViewPager.setCurrentItem(2, true); // My Jokes tab
                            }, 500); // 500ms

                        } else if (deepLink.toLowerCase().contains("goaudio")) { //Open Audio
                            Log.d("Deeplink", "goaudio");
                            // Same prefix stripping as for jokes, without the quote removal. The
                            // result goes to DataStore.audio_to_play and the examples tab is
                            // selected after the same delay.
                            DataStore.audio_to_play = deepLink.replace("goAudio:", "").replace("goaudio:", "").replace("goaudio?dial=", "").replace("goAudio?dial=", "");
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (mViewPager != null) mViewPager.setCurrentItem(1, true);//My Examples Tab
                            }, 500); // 500ms
                        } else if (deepLink.toLowerCase().contains("goejemplos")) { // Open Examples
                            Log.d("Deeplink", "goejemplos");
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (mViewPager != null) mViewPager.setCurrentItem(1, true); // My Examples Tab
                            }, 500); // 500ms
                        } else if (deepLink.toLowerCase().contains("gologin")) { // Open Login
                            Log.d("Deeplink", "gologin");
                            Intent iRegister = new Intent().setClass(getBaseContext(), RegisterScreen.class);
                            iRegister.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iRegister);
                        } else if (deepLink.toLowerCase().contains("gotyc")) { // Open TYCs
                            Log.d("Deeplink", "gotyc");
                            Intent iRegister = new Intent().setClass(getBaseContext(), TermsActivity.class);
                            iRegister.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iRegister);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        promoLabel = (ImageView) findViewById(R.id.promoLabel);
        extras = this.getIntent().getExtras();
        // A caption extra, even an empty one, triggers another status request that only updates
        // promoLabel. The label is looked up again first.
        if (extras != null && extras.getString("caption") != null) {
            runOnUiThread(() -> {
                DataStore.get_status(MainActivity.this, (promoStatus) -> {
                    boolean has_promo = promoStatus.isHas_promo();
                    runOnUiThread(() -> {
                        if (has_promo) {
                            promoLabel.setVisibility(View.VISIBLE);
                        } else {
                            promoLabel.setVisibility(View.GONE);
                        }
                    });

                });
            });
        }

        // The announce fetch and splash selection run off the main thread. Errors from either step
        // are recorded to Crashlytics, not thrown.
        Thread t = new Thread() {
            public void run() {
                try {
                    if (!interstitial) {
                        try {
                            // The base address comes from a system property or a built-in default,
                            // and the device country from Utils.getCountry is appended as the
                            // query.
                            String url = System.getProperty("juasapp.announces", "https://master.announces.example") + "/lua/bromapp/announces?country=" + Utils.getCountry();
                            AnnounceDAO.get(url);
                            Log.v("MIO", "MIO-Intersitial es false");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    initTickersPromos();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        t.start();

        // Same notification and deep-link handling as onNewIntent, applied to the intent that
        // started this activity. Removing the extras from getIntent() keeps a later onStart from
        // repeating it, since extras are read fresh from that intent each time.
        if (extras != null && extras.getString("caption") != null && !extras.getString("caption").isEmpty()) {
            Log.d("TestNotifs", "linea 705");
            try {
                if (!getIntent().getStringExtra("content-type").contains("text/plain")) {
                    Log.d("TestNotifs", "linea 711");
                    if (!getIntent().getStringExtra("body").equals("goNoRegister")) {
                        MyNotificationdialog notificationdialog;
                        String caption = getIntent().getStringExtra("caption");
                        String body = getIntent().getStringExtra("body");
                        String contentType = getIntent().getStringExtra("content-type");
                        notificationdialog = new MyNotificationdialog(
                                this,
                                R.style.NotificationDialogStyle,
                                caption,
                                body,
                                contentType,
                                R.layout.notification_dialog,
                                R.id.notification_dialog_rl_url,
                                R.id.notification_dialog_rl_text,
                                R.id.notification_dialog_rl_progress,
                                R.id.notification_url_dialog_webview,
                                R.id.notification_dialog_text_title,
                                R.id.notification_dialog_text_desc,
                                R.id.notification_dialog_text_btn,
                                new MyWebViewClient(getApplicationContext(), mViewPager)
                        );

                        getIntent().putExtra("caption", "");
                        getIntent().removeExtra("caption");
                    } else {
                        //usuario no registrado
                        Utils.sendEventAnalytics(MainActivity.this,"LostUser");
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            if (firstLaunch) {
                if (extras != null && extras.getString("deepLink") != null && !extras.getString("deepLink").isEmpty()) {
                    String deepLink = extras.getString("deepLink");
                    getIntent().putExtra("deepLink", "");
                    getIntent().removeExtra("deepLink");
                    extras.remove("deepLink");
                    if (deepLink != null) {
                        if (deepLink.toLowerCase().contains("gomgm")) {
                            Log.d("Deeplink", "gomgm");
                            Intent iReferidos = new Intent().setClass(getBaseContext(), RecommendActivity.class);
                            iReferidos.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iReferidos);
                        } else if (deepLink.toLowerCase().contains("goconf")) { //Open ConfigActivity
                            Log.d("Deeplink", "goconf");
                            Intent iConf = new Intent().setClass(getBaseContext(), ConfigActivity.class);
                            iConf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iConf);
                        } else if (deepLink.toLowerCase().contains("gopromo")) { //Open Promo
                            Log.d("Deeplink", "gopromo");
                            Intent iPago = new Intent().setClass(getBaseContext(), ComprasAndroidActivity.class);
                            iPago.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iPago);
                        } else if (deepLink.toLowerCase().contains("golink")) { // Open URL
                            Log.d("Deeplink", "golink");
                            String link = deepLink.replace("goLink:","").replace("golink:","");
                            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                            linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            linkIntent.setData(Uri.parse(link));
                            startActivity(linkIntent);
                        } else if (deepLink.toLowerCase().contains("gojoke")) { //Open Joke
                            Log.d("Deeplink", "gojoke");
                            DataStore.joke_to_play = deepLink.replace("goJoke:","").replace("gojoke:","").replace("gojoke?dial=","").replace("goJoke?dial=","").replace("''", "");
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (mViewPager != null) mViewPager.setCurrentItem(2, true); // My Jokes tab
                            }, 500); // 500ms

                        } else if (deepLink.toLowerCase().contains("goaudio")) { //Open Audio
                            Log.d("Deeplink", "goaudio");
                            DataStore.audio_to_play = deepLink.replace("goAudio:","").replace("goaudio:","").replace("goaudio?dial=","").replace("goAudio?dial=","");
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (mViewPager != null) mViewPager.setCurrentItem(1, true);//My Examples Tab
                            }, 500); // 500ms
                        } else if (deepLink.toLowerCase().contains("goejemplos")) { // Open Examples
                            Log.d("Deeplink", "goejemplos");
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (mViewPager != null) mViewPager.setCurrentItem(1, true); // My Examples Tab
                            }, 500); // 500ms
                        } else if (deepLink.toLowerCase().contains("gologin")) { // Open Login
                            Log.d("Deeplink", "gologin");
                            Intent iRegister = new Intent().setClass(getBaseContext(), RegisterScreen.class);
                            iRegister.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iRegister);
                        } else if (deepLink.toLowerCase().contains("gotyc")) { // Open TYCs
                            Log.d("Deeplink", "gotyc");
                            Intent iRegister = new Intent().setClass(getBaseContext(), TermsActivity.class);
                            iRegister.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(iRegister);
                        }
                    }
                }
            }
        }

    }


    @Override
    protected void onDestroy() {
        // A dialog still showing goes with the screen, so its window doesn't leak.
        if (MyJokeRecyclerAdapter.mProgressDialog != null && MyJokeRecyclerAdapter.mProgressDialog.isShowing())
            MyJokeRecyclerAdapter.mProgressDialog.dismiss();
        if (MyJokeRecyclerAdapter.loading != null && MyJokeRecyclerAdapter.loading.isShowing())
            MyJokeRecyclerAdapter.loading.dismiss();
        if (ExamplesRecyclerAdapter.loading != null && ExamplesRecyclerAdapter.loading.isShowing())
            ExamplesRecyclerAdapter.loading.dismiss();

        // Playback is stopped here too, because the players are static and would otherwise keep
        // playing after the screen is gone. As in the tab listener, a joke past 20 seconds still
        // triggers the review calls.
        if(ExamplesRecyclerAdapter.mediaPlayer != null && ExamplesRecyclerAdapter.mediaPlayer.isPlaying()) {
            ExamplesRecyclerAdapter.mediaPlayer.reset();
            if(ExamplesRecyclerAdapter.speakerActive != null) ExamplesRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
            ExamplesRecyclerAdapter.speakerActive = null;
            ExamplesRecyclerAdapter.idJokeActive = "";
        }

        if(MyJokeRecyclerAdapter.mediaPlayer != null && MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
            if (MyJokeRecyclerAdapter.mediaPlayer.getCurrentPosition() > 20*1000){
                Utils.setReview(this,"BromaPlay");
                Utils.showReview(this);
            }
            MyJokeRecyclerAdapter.mediaPlayer.reset();
            if(MyJokeRecyclerAdapter.speakerActive != null) MyJokeRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
            if(MyJokeRecyclerAdapter.contestadorActive != null) MyJokeRecyclerAdapter.contestadorActive.setImageResource(R.drawable.contestador_stop);
            MyJokeRecyclerAdapter.speakerActive = null;
            MyJokeRecyclerAdapter.contestadorActive = null;
            MyJokeRecyclerAdapter.idJokeActive = "";
        }

        super.onDestroy();
    }

    /*
     * Metodos para publicar promos
     */
    private void initTickersPromos() {
        // Runs on the worker thread started in onStart. interstitial is set before any date is
        // checked, so even when no splash is in its window the selection is not retried in this
        // process.
        if (AnnounceDAO.currentAnnounce != null && !interstitial) {
            if (AnnounceDAO.currentAnnounce._splashList != null && !AnnounceDAO.currentAnnounce._splashList.isEmpty()) {
                interstitial = true;

                for (int i = 0; i < AnnounceDAO.currentAnnounce._splashList.size(); i++) {
                    Splash s = AnnounceDAO.currentAnnounce._splashList.get(i);
                    String dateStart = s._StartDate;
                    String dateStop = s._EndDate;


                    //HH: hour in 24 hours format (0-23)
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                    Date d = new Date();
                    Date d1 = null;
                    Date d2 = null;

                    // Dates use the yyyy-MM-dd HH:mm pattern in the default locale and time zone.
                    // A splash is kept when now is neither before its start nor after its end, so
                    // both endpoints count as inside. A date that fails to parse records the
                    // exception and skips only that splash.
                    try {
                        d1 = format.parse(dateStart);
                        d2 = format.parse(dateStop);

                        if (!d.after(d2) && !d.before(d1)) {
                            splashActuales.add(s);
                        }

                    } catch (ParseException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                if (!splashActuales.isEmpty()) {
                    // Math.random() lies in [0, 1), so with 3 splashes the product lies in [0, 3).
                    // The cast then yields 0, 1 or 2, never the size itself.
                    int splashNumber = (int) (Math.random() * splashActuales.size());
                    String splashToShow = getSplashToShow(splashNumber);

                    // The dialog must be built on the main thread. It gets url/ext as content
                    // type, the chosen splash URL as body, and a MyNewUserWebViewClient holding
                    // the pager.
                    runOnUiThread(() -> {
                        new MyNotificationdialog(
                                this,
                                R.style.NotificationDialogStyle,
                                "",
                                splashToShow,
                                "url/ext",
                                R.layout.notification_dialog,
                                R.id.notification_dialog_rl_url,
                                R.id.notification_dialog_rl_text,
                                R.id.notification_dialog_rl_progress,
                                R.id.notification_url_dialog_webview,
                                R.id.notification_dialog_text_title,
                                R.id.notification_dialog_text_desc,
                                R.id.notification_dialog_text_btn,
                                new MyNewUserWebViewClient(getApplicationContext(), mViewPager)
                        );
                        getIntent().putExtra("caption", "");
                        getIntent().removeExtra("caption");
                    });
                }
            }
        }
    }

    /**
     * Picks the URL by device language first, then by country. Language es always gives _url_ES.
     * Otherwise it, or country it, gives _url_IT. Then fr, or country fr, be or ch, gives _url_FR.
     * Then en, or country gb, ie, us, ca, au or za, gives _url_EN. Anything else falls back to
     * _url_ES. Example: language de with country BE returns _url_FR, because countries are
     * compared ignoring case.
     */
    private String getSplashToShow(int splashNumber) {
        Splash s = splashActuales.get(splashNumber);
        String url = "";
        String language = Locale.getDefault().getLanguage();
        if (language.equals("es")) {
            url = s._url_ES;
        } else if (language.equals("it") || Utils.getCountry().equalsIgnoreCase("it")) {
            url = s._url_IT;
        } else if (language.equals("fr") || Utils.getCountry().equalsIgnoreCase("fr") || Utils.getCountry().equalsIgnoreCase("be") || Utils.getCountry().equalsIgnoreCase("ch")) {
            url = s._url_FR;
        } else if (language.equals("en") || Utils.getCountry().equalsIgnoreCase("gb") || Utils.getCountry().equalsIgnoreCase("ie") || Utils.getCountry().equalsIgnoreCase("us") || Utils.getCountry().equalsIgnoreCase("ca") || Utils.getCountry().equalsIgnoreCase("au") || Utils.getCountry().equalsIgnoreCase("za")) {
            url = s._url_EN;
        } else {
            url = s._url_ES;
        }
        return url;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and Utils.showExitDialog is called instead. Menu is consumed with no
        // action, and other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Utils.showExitDialog(MainActivity.this);
                return true;
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Remembers which joke and row to download once the storage permission answer arrives. A later
     * call overwrites an earlier pending pair.
     */
    public void setPendingDownload(Bromas bromaToDownload, RecyclerItemMyJokeViewHolder bromaItem) {
        this.pendingJoke = bromaToDownload;
        this.pendingViewHolder = bromaItem;
    }

    /*
     * Gestionar el resultado de la solicitud de permiso de descarga
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request code from MyJokeRecyclerAdapter is handled. An empty
        // grantResults array counts as denied. On a grant the pending download starts and both
        // fields are cleared, so it runs once. On a denial they stay set and the denial is
        // recorded to Crashlytics.
        if (requestCode == MyJokeRecyclerAdapter.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingJoke != null && pendingViewHolder != null) {
                    pendingViewHolder.downloadTask(pendingJoke, MainActivity.this);
                    pendingJoke = null;
                    pendingViewHolder = null;
                }
            } else {
                // Permiso denegado: no se descarga.
                Exception e = new Exception("Denied_Perms_Download");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Fills DataStore.filePath with the app's external Pictures directory, but only when it is
     * null or empty, so a path already set is kept. Exceptions are recorded, and the task returns
     * whatever filePath then holds.
     */
    class GetFilePath extends AsyncTask<Void, Void, String> {

        Context context;

        public GetFilePath(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (DataStore.filePath == null || DataStore.filePath.isEmpty()) {

                    if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null && getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() != null) {
                        DataStore.filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                    } else {
                        DataStore.filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return DataStore.filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);

        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Some permissions have been denied
        Log.d("MainActivity", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        /*
         * If some permissions have been denied
         * and the user check Don't ask again, directly redirect to
         * the app settings manually
         */

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).setRationale(getString(R.string.permissions_required))
                    .setTitle(getString(R.string.aviso))
                    .setPositiveButton(getString(android.R.string.ok))
                    .setNegativeButton(getString(R.string.rechazar))
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build()
                    .show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8888 only sets DataStore.fromSelectedJoke, and only after the status
        // callback has created listFragment. Result code and data are not read.
        if (requestCode == 8888 && listFragment != null) {
            DataStore.fromSelectedJoke = true;
        }
    }

    /**
     * Fetches the language list off the main thread, using the device id from Utils.getDID, then
     * builds the selection dialog in onPostExecute on the main thread.
     */
    class ShowLanguagePopup extends AsyncTask<Void, Void, List<LanguageCountry>> {
        public ShowLanguagePopup() {

        }

        @Override
        protected List<LanguageCountry> doInBackground(Void... params) {
            return LanguageDAO.getLanguages(Utils.getDID(MainActivity.this), MainActivity.this);
        }

        @Override
        protected void onPostExecute(List<LanguageCountry> languageList) {

            if (languageList != null && !languageList.isEmpty()) {
                View dialogView = null;
                RecyclerView recyclerView;
                dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.alert_dialog_language, null);
                recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerViewLanguages);

                recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                String currentLang = Utils.getSelectedLanguage(MainActivity.this);

                // Without a saved choice the device country stands in, for example ES, which the
                // position search below lowercases to es before comparing it with ids.
                if (currentLang == null) currentLang = Locale.getDefault().getCountry();

                ImageButton closeBtn = dialogView.findViewById(R.id.buttonCloseDialog);
                // idiomaDialog is assigned further down in this method, before show(), so it is
                // set by the time the button can be tapped.
                closeBtn.setOnClickListener(view -> {
                    idiomaDialog.dismiss();
                });

                final String finalCurrentLang = currentLang;
                // Picking a language sends MKT_Language_Selected with a contenido parameter; a
                // JSON failure only prints the trace and does not stop the rest. The id is then
                // saved, the dialog closed and recreate() called, which rebuilds this activity
                // with saved state, so firstLaunch becomes false.
                LanguageAdapter adapter = new LanguageAdapter(languageList, finalCurrentLang, language -> {
                    try {
                        // Crear un JSONObject para almacenar el dato "contenido"
                        JSONObject parametrico = new JSONObject();
                        parametrico.put("contenido", language.id);

                        Utils.sendEventAnalyticsWithParams(MainActivity.this, "MKT_Language_Selected", parametrico);
                        Log.d("Analytics", "Evento enviado: " + "MKT_Language_Selected con contenido = " + language.id);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    Utils.saveLanguage(MainActivity.this, language.id);
                    idiomaDialog.dismiss();
                    MainActivity.this.recreate();

                });
                recyclerView.setAdapter(adapter);

                EditText searchEditText = dialogView.findViewById(R.id.searchLanguageTxtBox);
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Este método se llama antes de que el texto cambie
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Filtering runs on every text change, using the full current text.
                        adapter.filtrar(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Este método se llama después de que el texto cambia
                    }
                });

                //Searching position
                int position = 0;
                // The scroll target is the first id equal to the lowercased current language,
                // searched over the full list. With no match it stays 0, the top.
                for (int i = 0; i < languageList.size(); i++) {
                    if (languageList.get(i).id.equals(finalCurrentLang.toLowerCase())) {
                        position = i;
                        break;
                    }
                }

                recyclerView.scrollToPosition(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setView(dialogView);
                idiomaDialog = builder.create();
                // The window background is made transparent so only the inflated layout is drawn.
                if (idiomaDialog.getWindow()!= null) {
                    idiomaDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }

                // The wait dialog closes only once the language dialog is ready, just before it is
                // shown.
                loadingLanguages.dismiss();

                idiomaDialog.show();

            } else {
                // An empty or null list only closes the wait dialog and records
                // Error_ListLanguage_Empty; no language dialog appears.
                loadingLanguages.dismiss();

                Exception e = new Exception("Error_ListLanguage_Empty");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
