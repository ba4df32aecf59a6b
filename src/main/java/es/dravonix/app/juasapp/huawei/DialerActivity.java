/*
 * Runs the screen for one outgoing voice call. onCreate reads the call id, number and options from
 * the intent, sets up audio routing and a wake lock, and wires the end, speaker and mute buttons.
 * Then connect opens a session on one of two websocket endpoints. Once the session is connected
 * and SIP-registered, onRegistered places the call, and callStatusEvent handles the rest:
 * onEstablished starts a once-a-second duration display and, for recorded calls, downloadFile
 * polls DownloadManager on a background thread. A connection problem on the first endpoint
 * switches to the other through change_try_again. A second failure, the end of the call, the back
 * key and onDestroy all go through endCall, which releases the wake lock, disconnects the static
 * session and finishes the activity.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.norvanix.fpwcsapi.Norvanix;
import com.norvanix.fpwcsapi.WCSAudioManager;
import com.norvanix.fpwcsapi.bean.Connection;
import com.norvanix.fpwcsapi.bean.Data;
import com.norvanix.fpwcsapi.session.Call;
import com.norvanix.fpwcsapi.session.CallOptions;
import com.norvanix.fpwcsapi.session.CallStatusEvent;
import com.norvanix.fpwcsapi.session.Session;
import com.norvanix.fpwcsapi.session.SessionEvent;
import com.norvanix.fpwcsapi.session.SessionOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.holder.MyJokeViewHolderUtils;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each error path records an exception in Crashlytics tagged with the call id and device id, and
 * sends an analytics event with the same name through sendEventAnalytics.
 */
public class DialerActivity extends AppCompatActivity {

    //Common
    Context context;
    private ViewPager mViewPager;
    //Dialer
    String remoteUri;
    /**
     * Label that shows the elapsed call time. The timer task also locks on this view while it
     * computes the next value.
     */
    TextView cron;
    /**
     * Created and acquired once in onCreate. It has no timeout, so it stays held until endCall or
     * onDestroy releases it.
     */
    private PowerManager.WakeLock mWakeLock;
    ImageView icongrabando;
    TextView textgrabando;
    /**
     * Created in onEstablished and cancelled in endCall. It is null until the call is established.
     */
    Timer timer;

    ImageButton imageButtonEndCall;
    ImageButton speaker;
    ImageButton mute;
    Boolean flag = false;

    /**
     * Despite its name, this tracks whether the speakerphone is on. It starts false, so the first
     * tap on the speaker button turns the speakerphone on and shows the plain icon.
     */
    Boolean flagMute = false;
    /**
     * Call id taken from the intent. It tags every error report, forms the SharedPreferences key
     * for the recorded audio and names the final .wav in the fallback download URL.
     */
    String idLlamada;
    /**
     * Wall-clock millis set just before call.call() in onRegistered, so the displayed duration
     * also counts the time spent ringing.
     */
    long startTime = 0;
    /**
     * Overwritten by the "prefijo" extra, which Bundle.getInt returns as 0 when missing. It
     * becomes the leading part of the media host name in downloadFile.
     */
    Integer prefix = 999;
    Integer serverConnected = 0;
    Boolean connected = false;
    /**
     * Both endpoints come from the juasapp.voicegateway system property with the same fallback.
     * connect() picks one at random, and change_try_again moves to the other by comparing against
     * endpoint1.
     */
    String endpoint1 = System.getProperty("juasapp.voicegateway", "wss://ws.voice-gateway.example");
    String endpoint2 = System.getProperty("juasapp.voicegateway", "wss://ws.voice-gateway.example");
    /**
     * Set once the first registration places the call. It stops a second call from being created
     * and tells the registration timeout that registration happened in time.
     */
    boolean registered = false;
    /**
     * Filled from the "isRec" extra, which defaults to false when missing. It is unboxed in
     * onEstablished.
     */
    Boolean isRec;
    String task_id;
    static final SimpleDateFormat sDurationTimerFormat = new SimpleDateFormat("mm:ss");
    static {
        // The value is a duration, not a time of day, so no zone offset may shift it.
        sDurationTimerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Used by the speaker button to route call audio through the speakerphone or the earpiece.
     */
    WCSAudioManager wcsAudioManager;

    /**
     * Static, so the session outlives this activity instance. endCall and change_try_again
     * disconnect it and set it back to null.
     */
    static Session session;
    /**
     * Static and set in onRegistered. The button handlers, the timer task and onDestroy read it.
     * endCall does not clear it.
     */
    static Call call;
    static CallStatusEvent callStatusEvent;
    /**
     * One task instance, scheduled in onEstablished to run every second on the Timer's own thread.
     * It computes the elapsed time there and posts only the setText to the UI thread.
     */
    private final TimerTask mTimerTaskInCall = new TimerTask() {
        @Override
        public void run() {

            if (call != null) {

                if (cron != null) {

                    synchronized (cron) {

                        // Elapsed millis are wrapped in a Date and formatted in UTC as mm:ss. For
                        // example, 65000 ms shows 01:05. Only minutes within an hour appear, so 62
                        // min 5 s shows 02:05.
                        Date date = new Date(new Date().getTime() - startTime);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cron.setText(sDurationTimerFormat.format(date));
                                } catch (Exception e) {
                                    // A formatting or view failure is reported, and the next tick
                                    // tries again.
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerDurationCatch: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + "-" + e.getLocalizedMessage()));
                                    sendEventAnalytics(e.getLocalizedMessage(), "Error_DialerDurationCatch");
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private BroadcastReceiver mBroadCastRecv;





    /**
     * Setup runs in this order: library init, audio and wake lock, views and listeners, the
     * callStatusEvent callbacks, and connect last. connect runs last so every callback exists
     * before session events can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // getExtras() is assumed non-null. The id is read before anything else so that even the
        // early exits below can report it.
        idLlamada = getIntent().getExtras().getString("idLlamada");

        // A non-null saved state means the activity is being recreated, and the call state is not
        // restored. So the attempt is reported, the session is torn down and the activity
        // finishes. The return also skips Norvanix init and all view setup.
        if (savedInstanceState != null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerSavedInstanceState: " + idLlamada + " - " + Utils.getDID(DialerActivity.this)));
            sendEventAnalytics("", "Error_DialerSavedInstanceState");
            DataStore.fromDialerInactivity = true;
            endCall();
            finish();
            return;
        }

        // The library is initialised before WCSAudioManager and the session are created.
        Norvanix.init(this);

        try {
            // Blocks the UI thread for one second before the audio manager is created. An
            // interruption is only reported, and setup continues.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerSleep: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + " - " + e.getLocalizedMessage()));
            sendEventAnalytics(e.getLocalizedMessage(), "Error_DialerSleep");

        }
        try {

            wcsAudioManager = WCSAudioManager.create(context);
            wcsAudioManager.init();
            // Audio routing is left to the speaker button rather than the proximity sensor.
            wcsAudioManager.setUseProximitySensor(false);

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            // The lock is created only when none exists yet, and it is acquired only when it is
            // not already held, so repeated setup does not stack acquisitions.
            if (mWakeLock == null) {
                // Proximity screen-off wake lock while the call is active
                mWakeLock = powerManager.newWakeLock(32, "incall");
            }

            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerWakeLock: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + " - " + e.getLocalizedMessage()));
            sendEventAnalytics(e.getLocalizedMessage(), "Error_DialerWakeLock");
        }

        setContentView(R.layout.activity_dialer);
        // Keeps the screen on while the dialer is visible, in addition to the wake lock.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Number to dial. When it is missing, endCall finishes the activity before any listener,
        // callback or connection is set up.
        remoteUri = getIntent().getExtras().getString("Numero");
        if (remoteUri == null){
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerRemoteUriNull: " + idLlamada + " - " + Utils.getDID(DialerActivity.this)));
            sendEventAnalytics("", "Error_DialerRemoteUriNull");

            endCall();
            return;
        }

        // The remaining extras are optional. getInt and getBoolean fall back to 0 and false.
        prefix = getIntent().getExtras().getInt("prefijo");
        task_id = getIntent().getExtras().getString("task_id");
        isRec = getIntent().getExtras().getBoolean("isRec");

        cron = (TextView) findViewById(R.id.textView2);

        icongrabando = (ImageView) findViewById(R.id.icongrabando);
        textgrabando = (TextView) findViewById(R.id.textgrabando);
        // The recording indicators stay hidden until onEstablished decides a recording download is
        // needed.
        icongrabando.setVisibility(View.GONE);
        textgrabando.setVisibility(View.GONE);

        imageButtonEndCall = (ImageButton) findViewById(R.id.imageButtonEndCall);
        // Hangs up first if a call exists, then endCall disconnects the session and finishes. When
        // no call exists yet, this only tears down.
        imageButtonEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Colgar llamada
                if (call != null) {
                    call.hangup();
                }

                endCall();
            }
        });


        speaker = findViewById(R.id.speaker);
        // Taps do nothing until a call exists. Each tap flips flagMute, swaps the icon and passes
        // the new value to setUseSpeakerPhone: the green icon means earpiece, the plain icon means
        // speaker.
        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (call != null) {

                    if (flagMute) {
                        flagMute = false;
                        speaker.setImageResource(R.drawable.manoslibres_gimp_verde);
                        wcsAudioManager.setUseSpeakerPhone(flagMute);
                    } else {
                        flagMute = true;
                        speaker.setImageResource(R.drawable.manoslibres_gimp);
                        wcsAudioManager.setUseSpeakerPhone(flagMute);
                    }
                }
            }
        });

        mute = findViewById(R.id.mute);
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (call != null) {
                    // The state is read from the call itself rather than from a field, so the icon
                    // follows the library's mute state.
                    if (!call.isAudioMuted()) {
                        // mute microphone to prevent audio input
                        call.muteAudio();
                        mute.setImageResource(R.drawable.mute_on);
                    } else {
                        // unmute micro
                        call.unmuteAudio();
                        mute.setImageResource(R.drawable.mute_off);
                    }
                } else {
                    // A tap before registration has created the call is only reported.
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerMuteCallNull: " + idLlamada + " - " + Utils.getDID(DialerActivity.this)));
                    sendEventAnalytics("", "Error_DialerMuteCallNull");
                }
            }
        });


        // Stored statically and attached in onRegistered. The library calls these methods off the
        // UI thread, so view changes and endCall are posted with runOnUiThread.
        callStatusEvent = new CallStatusEvent() {
            @Override
            public void onTrying(Call call) {

            }

            @Override
            public void onRing(Call call) {

            }

            @Override
            public void onFailed(Call call) {
                // Reported, then endCall tears down on the UI thread.
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerCallFailed: " + idLlamada + " - " + Utils.getDID(DialerActivity.this)));
                sendEventAnalytics("", "Error_DialerCallFailed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("JuasApp", call.getStatus());
                        endCall();
                    }
                });
            }

            @Override
            public void onBusy(Call call) {

            }

            @Override
            public void onEstablished(Call call) {

                // A new Timer is created here and the shared task is scheduled with no initial
                // delay, so the duration appears immediately.
                timer = new Timer();
                timer.schedule(mTimerTaskInCall, 0, 1000);
                if (isRec) {

                    // An empty value under "juasapp" + id + ".mp3" means the audio for this call
                    // has not been downloaded yet. downloadFile writes that key on success.
                    SharedPreferences prefs = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
                    String pathAudio = prefs.getString("juasapp" + idLlamada + ".mp3", "");
                    if (pathAudio.equals("")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                textgrabando.setVisibility(View.VISIBLE);
                                icongrabando.setVisibility(View.VISIBLE);
                            }
                        });

                        // An empty nameFileAdan means there is no temporary file to fetch.
                        // downloadFile clears it, so a later establishment does not start a second
                        // download.
                        if (!"".equals(DataStore.nameFileAdan)){
                            downloadFile(true);
                        }
                    }
                }
            }

            @Override
            public void onHold(Call call) {

            }

            @Override
            public void onFinished(Call call) {
                Log.v("Test", "onFinished");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("JuasApp", call.getStatus());
                        // Any normal end of the call also closes the screen through endCall.
                        endCall();
                    }
                });
            }
        };
        connect();
    }

    /**
     * Builds the path <media dir>/jokes/<fileName>.mp3, using the first external media dir or the
     * internal files dir when there is none. For "abc" that is .../jokes/abc.mp3. It returns null,
     * after reporting, when mkdir cannot create the jokes folder.
     */
    public String getFilePath(String fileName) {
        File mediaFile = null;
        if (context.getExternalMediaDirs().length > 0)
        {
            mediaFile = context.getExternalMediaDirs()[0];
        }
        else
        {
            mediaFile = context.getFilesDir();
        }

        File directory = new File(mediaFile,"jokes");
        boolean success = true;
        if(!directory.exists())
        {
            success = directory.mkdir();
            if (!success)
            {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerGetFilePath: " + idLlamada + " - " + Utils.getDID(DialerActivity.this)));
                sendEventAnalytics("", "Error_DialerGetFilePath");

                return null;
            }
        }
        return directory+File.separator+fileName+".mp3";
    }

    /**
     * Enqueues one DownloadManager request and polls it every 10 s on a new thread. On success it
     * stores the prefs key and copies the file into the jokes folder. On failure it retries once,
     * recursively, with primerIntento false.
     */
    private void downloadFile(boolean primerIntento) {

        // Both URLs share the base <prefix>-volatile media host, or the juasapp.media property
        // when set. The temp URL ends in /f/stage/temp/<nameFileAdan>?t=1, and the final URL ends
        // in /f/stage/final/<idLlamada>.wav.
        final String fileURLTemp = System.getProperty("juasapp.media", "https://" + prefix + "-volatile.media-store.example") + "/f" + "/" + "" + "stage" + "/" + "temp" + "/" + DataStore.nameFileAdan + "?t=1";
        final String fileURLFinal = System.getProperty("juasapp.media", "https://" + prefix + "-volatile.media-store.example") + "/f" + "/" + "" + "stage" + "/" + "final" + "/" + idLlamada + ".wav";
        String fileURL;

        if (!primerIntento){
            fileURL = fileURLFinal;
        }else{
        fileURL = fileURLTemp;
    }

        // Cleared only after both URLs are built, so the temp URL keeps the name. The retry call
        // then builds an unused temp URL from the empty value and picks the final URL.
        DataStore.nameFileAdan = "";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileURL));

        request.setDescription("Downloading audio");
        request.setTitle("JuasApp");


        // Hidden from the system downloads list. Scanning is enabled only on API 11 and above.
        request.setVisibleInDownloadsUi(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // allow scanning of the file from the download manager
            request.allowScanningByMediaScanner();
        }
        FirebaseCrashlytics.getInstance().setCustomKey("fileUrl", fileURL);
        // Saved under the app's external Downloads dir and named by DataStore.nameFileDownloaded,
        // not by the call id.
        File fileOriginal = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + DataStore.nameFileDownloaded + ".mp3");

        // Copia del audio en la carpeta de medios; none when the jokes folder can't be made.
        String mediaPath = getFilePath(DataStore.nameFileDownloaded);
        File fileMedia = mediaPath == null ? null : new File(mediaPath);


        request.setDestinationUri(Uri.fromFile(fileOriginal));

        final DownloadManager downloadManager = (DownloadManager) DialerActivity.this.getSystemService(DOWNLOAD_SERVICE);
        // The returned id is the only handle the polling thread uses to find this download.
        final long refid = downloadManager.enqueue(request);

        new Thread(new Runnable() {
            @Override
            public void run() {

                Cursor cursor = null;

                // The loop ends only on success or on failure. Pending, running and paused
                // statuses fall through and are polled again 10 s later.
                boolean loop = true;
                while (loop) {
                    try {
                        Thread.sleep(10000);

                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(refid);
                        cursor = downloadManager.query(query);


                        // A null cursor is reported on every pass and polling continues.
                        if (cursor == null) {
                            Log.d("TestDescarga", "CursorNull");
                            FirebaseCrashlytics.getInstance().setCustomKey("downloadFileNull", fileURL);
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerDownloadFileNull: " + idLlamada + " - " + Utils.getDID(DialerActivity.this)));
                            sendEventAnalytics(fileURL, "Error_DialerDownloadFileNull");

                            continue;
                        }

                        // The getCount check guards an empty cursor, where moveToFirst finds no
                        // row to read.
                        cursor.moveToFirst();


                        if (cursor.getCount() >= 1 && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
                                DownloadManager.STATUS_SUCCESSFUL) {

                            // Written before the copy, so the download counts as done even if
                            // copying to the jokes folder fails.
                            SharedPreferences.Editor editor = context.getSharedPreferences("bromapp_prefs", MODE_PRIVATE).edit();
                            // The key is "juasapp" + id + ".mp3", as onEstablished reads it, and the
                            // value is "<id>.mp3".
                            editor.putString("juasapp" + idLlamada + ".mp3", idLlamada + ".mp3");
                            editor.apply();


                            loop = false;
                            Log.d("TestDescarga", "Descargado");
                            try {
                                if (fileMedia != null) {
                                    // The copy is skipped when getFilePath returned null. An
                                    // IOException is only reported.
                                    MyJokeViewHolderUtils.copy(fileOriginal, fileMedia);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerCopyFile: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + " - " + e.getLocalizedMessage()));
                                sendEventAnalytics(e.getLocalizedMessage(), "Error_DialerCopyFile");
                            }


                            break;

                        } else if (cursor.getCount() >= 1 && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
                                DownloadManager.STATUS_FAILED) {
                            Log.d("TestDescarga", "Fail");
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerDownloadFileFailed: " + idLlamada + " - " + Utils.getDID(DialerActivity.this)));
                            sendEventAnalytics(fileURL, "Error_DialerDownloadFileFailed");

                            if (primerIntento) {
                                downloadFile(false);
                            }

                            loop = false;
                        }
                    } catch (InterruptedException e) {
                        Log.d("TestDescarga", "Catch");
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerDownloadFileCatch: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + " - " + e.getLocalizedMessage()));
                        sendEventAnalytics(e.getLocalizedMessage(), "Error_DialerDownloadFileCatch");

                        e.printStackTrace();
                    } finally {
                        // The cursor is closed after each pass, including passes that continue or
                        // break.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }).start();
    }

    // Finalizar llamada con el botón atrás
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the call instead of the default navigation. Returning true consumes the key.
        // DataStore.fromDialerInactivity is set first so other code can tell how the dialer was
        // left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataStore.fromDialerInactivity = true;
            endCall();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends eventName with a JSON payload holding the call id and the error text. A JSON failure
     * is recorded and the event is dropped.
     */
    private void sendEventAnalytics(String error, String eventName) {

        try {

            JSONObject event = new JSONObject();
            event.put("MKT_idBroma", idLlamada);
            event.put("Error_Message", error);


            Utils.sendEventAnalyticsWithParams(DialerActivity.this, eventName, event);

        } catch (JSONException e) {

            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Picks endpoint1 or endpoint2 with equal chance and marks this as the first attempt, which
     * allows one switch to the other endpoint.
     */
    public void connect(){
        Random random = new Random();
        if (random.nextBoolean()){
            connect(endpoint1,true);
        }
        else{
            connect(endpoint2,true);
        }
    }

    /**
     * firstcall decides the reaction to a problem: true retries on the other endpoint through
     * change_try_again, false ends the call.
     */
    public void connect(String endpoint, boolean firstcall){
        SessionOptions sessionOptions = new SessionOptions(endpoint);
        try{
            // The new session replaces the static one, and the callbacks below capture endpoint
            // and firstcall for this attempt.
            session = Norvanix.createSession(new SessionOptions(endpoint));

            session.on(new SessionEvent() {
                @Override
                public void onConnected(final Connection connection) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("Test", "onConnected");
                            String token = connection.getAuthToken();
                            // A connection without an auth token is treated like a failed
                            // connection.
                            if (token == null || token.isEmpty()){
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerConnectedToken: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + "-" + firstcall));
                                sendEventAnalytics(String.valueOf(firstcall), "Error_DialerConnectedToken");
                                if (firstcall){
                                    change_try_again(endpoint);
                                }
                                else{
                                    endCall();
                                }
                            }else{
                                // Registration has 4000 ms after connecting. If onRegistered has
                                // not set registered by then, the first attempt switches to the
                                // other endpoint and the second ends the call; a call that has
                                // already ended is left alone. onTick does nothing.
                                CountDownTimer registrationTimeout = new CountDownTimer(4000,1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        // The timeout acts only if registration has not happened
                                        // and the activity is not already finishing.
                                        if (!registered && !isFinishing()){
                                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerConnectedNotRegistered: " + idLlamada + " - " + Utils.getDID(DialerActivity.this)));
                                            sendEventAnalytics(String.valueOf(registered), "Error_DialerConnectedNotRegistered");
                                            if (firstcall) {
                                                change_try_again(endpoint);
                                            } else {
                                                endCall();
                                            }
                                        }
                                    }
                                };
                                // Started inside runOnUiThread, so the timer's callbacks run on
                                // the main thread.
                                registrationTimeout.start();
                            }
                        }
                    });
                }

                @Override
                public void onRegistered(final Connection connection) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("TestDescarga", "onRegistered");

                            // Registration is what places the call. The call gets the status
                            // callbacks attached before dialing.
                            CallOptions callOptions = new CallOptions(remoteUri);

                            // A second registration event, or one with no session, does not dial
                            // again and is only reported.
                            if (session != null && !registered){
                                registered = true;
                                call = session.createCall(callOptions);
                                call.on(callStatusEvent);
                                startTime = new Date().getTime();

                                call.call();
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerRegisteredSesionNull: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + "-" + remoteUri));
                                sendEventAnalytics(remoteUri, "Error_DialerConnectedToken");
                            }
                        }
                    });
                }

                @Override
                public void onDisconnection(final Connection connection) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("TestDescarga", "Disconnected");
                            // Only a "failed" status, compared case-insensitively, triggers the
                            // retry or the end. Other disconnections are only logged.
                            if (connection.getStatus().toLowerCase().equals("failed")){
                                if (firstcall){
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerDisconnectionTryAgain: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + "-" + endpoint));
                                    sendEventAnalytics(endpoint, "Error_DialerDisconnectionTryAgain");
                                    change_try_again(endpoint);
                                }
                                else {
                                    endCall();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onAppData(Data data) {

                }
            });
            Connection connection = new Connection();
            connection.setSipLogin("SIP_LOGIN_PLACEHOLDER");
            connection.setSipPassword("SIP_PASSWORD_PLACEHOLDER");
            connection.setSipDomain("sip.voice-gateway.example");
            connection.setSipOutboundProxy("sip.voice-gateway.example");
            connection.setSipPort(15060);
            // With registration required, onRegistered follows onConnected, and that is where the
            // call is placed.
            connection.setSipRegisterRequired(true);

            // The connection is asynchronous. Results arrive through the SessionEvent callbacks
            // above.
            session.connect(connection);

        } catch (WebsocketNotConnectedException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialerSessionException: " + idLlamada + " - " + Utils.getDID(DialerActivity.this) + "-" + e.getLocalizedMessage()));
            sendEventAnalytics(e.getLocalizedMessage(), "Error_DialerSessionException");

        }

    }



    /**
     * Disconnects and clears the current session, then connects to the endpoint not just tried,
     * with firstcall false so the next failure ends the call.
     */
    private void change_try_again(String endpoint){
        if (session != null) {
            session.disconnect();
            session = null;
        }

        if (endpoint.equalsIgnoreCase(endpoint1)) {
            connect(endpoint2,false);
        }
            else {
                connect(endpoint1,false);
            }
    }

    /**
     * Shared teardown for the buttons, the callbacks, the timeouts, the back key and onDestroy.
     * Each step checks its own state (a held lock, a non-null session or timer), so calling it
     * again mostly repeats timer.cancel and finish.
     */
    public void endCall() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            Log.d("TestDescarga", "Last call ended: releasing incall (CPU only) wake lock");
        } else {
            Log.d("TestDescarga", "Last call ended: no incall (CPU only) wake lock were held");
        }


        if (session != null) {
            session.disconnect();
            session = null;
        }

        // The duration timer stops with the call.
        if (timer != null) {
            timer.cancel();
        }

        finish();
    }




    /**
     * Releases the wake lock, hangs up any call still held in the static field, and releases local
     * media before endCall finishes the teardown.
     */
    @Override
    protected void onDestroy() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            Log.d("Test", "Last call ended: releasing incall (CPU only) wake lock");
        } else {
            Log.d("Test", "Last call ended: no incall (CPU only) wake lock were held");
        }
        Log.v("TestDescarga", "onDestroy");
        if (call != null) {
            call.hangup();
        }

        Norvanix.releaseLocalMediaAccess();
        endCall();
        super.onDestroy();
    }


}
