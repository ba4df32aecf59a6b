/*
 * Shows the result of a call created just before: its title and two texts come from the intent
 * extras, the outcome is sent as an analytics event, and the user may be asked to allow
 * notifications. When the call succeeded, was recorded with rec_local set and is not a join, its
 * id is saved under "arrayGrabaciones" in shared preferences and GetBromas starts asking the
 * server every 10 s for that call's url. Once a url arrives, DownloadLocalTask enqueues a
 * DownloadManager download and a background thread polls it. On success, copy and getFilePath put
 * the audio in a "jokes" folder, the id is dropped from the set, the server audio is deleted and a
 * notification is posted. The inner tasks share context, handler, idLlamada and returnedBromaJoin
 * with the activity.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.dao.DeleteTaskDao;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class CreateTaskResultActivity extends AppCompatActivity {



    /**
     * Set to this activity in onCreate; the inner tasks and the copy and getFilePath helpers read
     * it, so none of them may run before onCreate.
     */
    Context context;
    /**
     * Boxed, so they stay null when the intent has no extras. All four are set together, so the
     * null check on join and rec at the download condition also covers ok and rec_local before
     * they are unboxed.
     */
    Boolean rec, ok, join, rec_local;
    /**
     * Id of the call on this screen: a suffix for preference keys, an entry in arrayGrabaciones,
     * and the value GetBromas matches against each server entry's "_id".
     */
    String idLlamada;
    /**
     * Set by GetBromas when the matching server entry has "returned" true. Nothing here resets it,
     * so every later lookup's onPostExecute also removes idLlamada from arrayGrabaciones.
     */
    Boolean returnedBromaJoin = false;
    /** Posts the next lookup while the url isn't ready yet; emptied when the screen is destroyed. */
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 30 the navigation bar is tinted. Below that, the layout is drawn behind the
        // system bars, and the insets listener below pads it back into view.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.actionbartabs));
        } else{
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.create_task_result_activity);

        View rootLayout = findViewById(R.id.rootLayout);

            // Pads only top and bottom by the system bar insets and consumes them, so child views
            // do not apply the same insets again.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> {
                androidx.core.graphics.Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, insets.top, 0, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });

        context = this;
        // Static flag set on every open of this screen; nothing in this class clears it.
        DataStore.fromCreateTask = true;

        Toolbar myToolbar = findViewById(R.id.toolbar);
        if (myToolbar != null) {
            myToolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(myToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayUseLogoEnabled(true);
            }
        }

        SharedPreferences settings = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);

        // The review prompt appears only when "showReview" was stored as true; a missing key
        // counts as false.
        if (settings.getBoolean("showReview", false)){
            Utils.showReview(this);
        }


        // Without extras there is no text, no analytics event and no permission prompt, and the
        // download branch is skipped because join stays null.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(bundle.getString("titulo"));
            String textoSup = bundle.getString("textosup");
            TextView tSup = findViewById(R.id.textSup);
            tSup.setText(textoSup);
            String textoInf = bundle.getString("textoinf");
            TextView tInf = findViewById(R.id.textInf);
            tInf.setText(textoInf);

            idLlamada = bundle.getString("idLlamada");
            rec = bundle.getBoolean("rec");
            ok = bundle.getBoolean("ok");
            join = bundle.getBoolean("join");
            rec_local = bundle.getBoolean("rec_local");
            String dial = bundle.getString("dial");
            boolean isIA = bundle.getBoolean("isIA");
            String nombreAbromado = bundle.getString("nombreAbromado");
            String destino = bundle.getString("destino");
            String idioma = Utils.getSelectedLanguage(this);

            try {
                // A null language becomes "" because JSONObject.put with a null value removes the
                // key, and this keeps MKT_Idioma in the event.
                if (idioma == null) {
                    idioma = "";
                }
                JSONObject params = new JSONObject();
                params.put("MKT_idBroma", idLlamada);
                // ok was set from getBoolean just above, which defaults to false, so it is never
                // null here.
                if (ok)
                    params.put("MKT_Resultado", "OK");
                else
                    params.put("MKT_Resultado", "NOK");

                params.put("MKT_Pais", Utils.getCountrySaved(this));
                params.put("MKT_Dial", dial);
                if (isIA) {
                    params.put("MKT_NombreAbromado", nombreAbromado);
                }
                params.put("MKT_Idioma", idioma);
                String mostrarContenido = textoInf;
                // Only the first 100 characters are sent. A 250-character text sends characters 0
                // to 99; a null or shorter text is sent as it is.
                if (textoInf != null && textoInf.length() > 100){
                    mostrarContenido = textoInf.substring(0,100);
                }
                params.put("MKT_Contenido", mostrarContenido);
                params.put("MKT_Destino", destino);

                Utils.sendEventAnalyticsWithParams(this, "MKT_Resultado_Generar_Broma", params);
            } catch (Exception e) {
                // Failures while building or sending the event are only recorded, so the result
                // screen still appears.
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Only a successful call without notification permission leads anywhere: the first
            // time a dialog is shown, and after that only a "still denied" event is logged.
            if (!EasyPermissions.hasPermissions(this, "android.permission.POST_NOTIFICATIONS")){
                if (ok) {
                    if (Utils.isFirsTimePopupPerms(this)) {
                        Utils.setFirstTimePopupPerms(this);
                        QustomDialogBuilderOKCancel alertDialog = new QustomDialogBuilderOKCancel(this)
                                .setTitle(getString(R.string.information))
                                .setMessage(getString(R.string.forceNotifsMessage))
                                .setCustomView(R.layout.qustom_dialog_layout_ok_cancel, this);
                        alertDialog.setPositiveButton(getString(R.string.activeSettings), (dialog, id) -> {
                                    // The click logs the event and opens this package's
                                    // app-details settings page on a new thread.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            FirebaseCrashlytics.getInstance().recordException(new Exception("Perm_Notifs_Denied_Settings_Pressed"));
                                            Utils.sendEventAnalytics(CreateTaskResultActivity.this,"Perm_Notifs_Denied_Settings_Pressed");

                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", CreateTaskResultActivity.this.getPackageName(), null);
                                            intent.setData(uri);

                                            CreateTaskResultActivity.this.startActivity(intent);
                                        }
                                    }.start();
                                }
                        );
                        // Declining only logs an event; the permission stays as it is.
                        alertDialog.setNegativeButton(getString(R.string.notnow), (dialog, id) -> {
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Perm_Notifs_Denied_Settings_OK"));
                            Utils.sendEventAnalytics(this,"Perm_Notifs_Denied_Settings_OK");
                        });

                        // Only show the dialog while the activity is not finishing
                        if (!this.isFinishing()){
                            alertDialog.show();
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Perm_Notifs_Still_Denied"));
                        Utils.sendEventAnalytics(this,"Perm_Notifs_Still_Denied");
                    }
                }
            }
        }

        Button btn_guardar= findViewById(R.id.buttonAceptar);

        // Accept just closes the screen. A lookup already started keeps going until onDestroy
        // clears the handler.
        btn_guardar.setOnClickListener(v -> finish());

        // Example: join=false, rec=true, rec_local=true, ok=true, idLlamada="abc" stores
        // rec+"abc"=true, adds "abc" to arrayGrabaciones and starts the lookup. If any one of
        // these differs, only the result is shown.
        if (join != null && rec != null && !join && rec && rec_local && idLlamada != null && !idLlamada.isEmpty() && ok){
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("rec" + idLlamada,true);
            editor.apply();

            Set<String> int_arrayGrabaciones = settings.getStringSet("arrayGrabaciones", new HashSet<>());
            // The set from getStringSet must not be changed in place, so a copy is edited and
            // written back.
            Set<String> array_grabaciones = new HashSet<>(int_arrayGrabaciones);
                array_grabaciones.add(idLlamada);
            editor.putStringSet("arrayGrabaciones", array_grabaciones);
            // commit writes the rec flag and the new set to disk at once, before the lookup
            // starts.
            editor.commit();

            new GetBromas().execute();
        }
    }


    /**
     * Looks up the current call in the user's list returned by the server. While the screen is open
     * it retries every 10 s until that entry has both an id and a non-empty url, and then starts
     * the download.
     */
    private class GetBromas extends AsyncTask<Void, Void, Void> {
        /**
         * Both stay null unless a server entry matches idLlamada. Each retry is a new instance, so
         * values from an earlier attempt never carry over.
         */
        private String itemId;
        private String url;

        public GetBromas() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
                JSONObject params;
                try {
                    String uid = Utils.getDID(context);

                    params = new JSONObject();
                    params.put("uid", uid);
                    params.put("c", Utils.getCountrySaved(context));
                    params.put("sc", Utils.getCountrySelectedSaved(context));
                    params.put("lpd", true);

                    // The body holds the device id, the saved and the selected country, and
                    // lpd=true. A non-null result is cast to a JSONArray of the user's entries.
                    Object result = Request.postRequestCrypt("/lua/bromapp/user/get_mis_bromas.lua", params, CreateTaskResultActivity.this);

                    // A null result leaves itemId and url null, so onPostExecute schedules another
                    // try.
                    if (result != null) {
                        JSONArray jokes = (JSONArray) result;

                        for (int i = 0; i < jokes.length(); i++) {
                            JSONObject jsonObject = jokes.getJSONObject(i);
                            String idBroma = jsonObject.getString("_id");
                            // The first matching entry is used, and the loop stops there.
                            if (idBroma.equals(idLlamada)) {
                                itemId = jsonObject.getString("_id");
                                // If "returned" is missing, getBoolean throws and the outer catch
                                // takes it. itemId is then set but url is still null, which leads
                                // to a retry.
                                if (jsonObject.getBoolean("returned"))
                                    returnedBromaJoin = true;
                                try {
                                    // A missing url becomes "", which also means another try
                                    // rather than a failure.
                                    url = jsonObject.getString("url");
                                } catch (Exception e) {
                                    url = "";
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                Log.d("Background", "ItemId: " + itemId);
                                Log.d("Background", "Url: " + url);

                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // JSON errors are only recorded; any fields set before the error keep their
                    // values.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once a matching entry had "returned" true; the id is removed
            // from the set through a copy, as getStringSet requires.
            if (returnedBromaJoin){
                SharedPreferences pref = CreateTaskResultActivity.this.context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = CreateTaskResultActivity.this.context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).edit();
                Set<String> int_arrayGrabaciones =  pref.getStringSet("arrayGrabaciones",  new HashSet<>());
                Set<String> array_grabaciones = new HashSet<>(int_arrayGrabaciones);
                    array_grabaciones.remove(idLlamada);
                editor.putStringSet("arrayGrabaciones", array_grabaciones);
                editor.apply();
            }

            // Retries in 10 s (10 * 1000 ms) while either value is null or empty. For example, a
            // match with url "" posts a new GetBromas on handler, which onDestroy empties.
            if (itemId == null || url == null || itemId.isEmpty() || url.isEmpty()) {
                Runnable getBromas = () -> new GetBromas().execute();
                handler.postDelayed(getBromas, 10 * 1000L);
            } else {
                // Both values are present, so each successful lookup leads to exactly one
                // download.
                new DownloadLocalTask(url,itemId).execute();
            }
        }
    }

    /**
     * Downloads the audio with DownloadManager into the app's external Downloads folder as
     * <itemId>.mp3. A separate thread then polls the download until it has finished, failed or
     * gone.
     */
    private class DownloadLocalTask extends AsyncTask<Void, Void, Void> {
        private String url;
        private String itemId;

        public DownloadLocalTask(String url, String itemId) {
            this.url = url;
            this.itemId = itemId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("Background", "Iniciando DownloadLocalTask");

            String destination = url;

            // The server url is used as the download source without changes.
            Uri uri = Uri.parse(destination);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription("Downloading audio");

            request.setTitle("JuasApp");
            // Keeps the file out of the system Downloads list.
            request.setVisibleInDownloadsUi(false);

            request.allowScanningByMediaScanner();
            // DownloadManager writes to Download/<itemId>.mp3 under the app's external files dir.
            // src below names the same file so copy can read it; for itemId "abc" that is
            // .../Download/abc.mp3.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, itemId +".mp3" );

            File src = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + itemId + ".mp3");
            // getFilePath also creates the "jokes" folder, here on the background thread before
            // the download starts.
            File dst = new File(getFilePath(itemId));

            DownloadManager dm = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
            // enqueue returns the id the polling thread uses to filter its queries.
            long downloadId = dm.enqueue(request);

            // Poll the download status every 10 seconds until it has completed
            Thread t = new Thread(() -> {
                boolean downloading = true;

                // The loop ends on success, on failure or when the row is gone. Pending, running
                // and paused downloads keep it polling, and an interrupt is logged and the loop
                // continues.
                while (downloading) {
                    try {
                        // The first check happens 10 s after enqueue, so even a fast download is
                        // noticed only then.
                        Thread.sleep(10 * 1000);

                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);

                        Cursor cursor = dm.query(q);
                        if (!cursor.moveToFirst()) {
                            // The download was removed, by the user or the system: nothing left to
                            // poll.
                            cursor.close();
                            break;
                        }
                        // These byte counts are only logged; the branch taken depends on the
                        // status alone.
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        Log.d("aqui","downloaded: " + bytes_downloaded);
                        Log.d("aqui","status: " + status);

                        // On success the file is marked downloaded, copied, removed from
                        // arrayGrabaciones, deleted on the server, reported, and announced in a
                        // notification.
                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            Log.d("Background", "Descargado");
                            downloading = false;

                            // This editor is used again below for the set, and the final commit
                            // saves both changes.
                            SharedPreferences.Editor settings = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).edit();
                            settings.putBoolean("descargado" + itemId, true);
                            settings.apply();

                            try {
                                // A failed copy is only recorded. The steps after it still run, so
                                // the id is removed and the notification is shown either way.
                                copy(src, dst, itemId);
                            } catch (IOException e) {
                                String errorMessage = "Error_CopyFileCache_Catch: " + e.getLocalizedMessage();
                                FirebaseCrashlytics.getInstance().recordException(new Exception(errorMessage));
                            }

                            SharedPreferences pref = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
                            Set<String> int_arrayGrabaciones =  pref.getStringSet("arrayGrabaciones",  new HashSet<>());
                            Set<String> array_grabaciones = new HashSet<>(int_arrayGrabaciones);
                            // idLlamada equals itemId here, because GetBromas only took an entry
                            // whose "_id" matched idLlamada.
                            array_grabaciones.remove(idLlamada);
                            settings.putStringSet("arrayGrabaciones", array_grabaciones);
                            // commit is synchronous, which this worker thread allows.
                            settings.commit();

                            try
                            {
                                // Any exception thrown here is reported as an analytics event and
                                // a Crashlytics record and never rethrown, so the notification
                                // still follows.
                                DeleteTaskDao.DeleteTaskAudio(itemId,CreateTaskResultActivity.this);
                                Log.d("Background", "Descargado");
                            } catch (Exception e){
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("MKT_idBroma", itemId);
                                    params.put("Error_Message", e.getLocalizedMessage());

                                    Utils.sendEventAnalyticsWithParams(context, "Error_DeleteTask2", params);
                                } catch (JSONException e2) {
                                    FirebaseCrashlytics.getInstance().recordException(e2);
                                }
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DeleteTask:" + itemId));
                            }

                            try {
                                JSONObject params = new JSONObject();
                                params.put("MKT_idBroma", itemId);
                                Utils.sendEventAnalyticsWithParams(CreateTaskResultActivity.this, "MKT_Fichero_Descargado", params);
                            } catch (JSONException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                            // setComponent replaces the SplashActivity target given to the
                            // constructor, so a tap opens MainActivity with the caption and body
                            // extras.
                            Intent intent = new Intent(context, SplashActivity.class);
                            intent.setAction("MyFirebaseMessaginService");
                            intent.setPackage("es.dravonix.app.juasapp");
                            intent.setComponent(new ComponentName(context.getApplicationContext(), MainActivity.class));

                            intent.putExtra("caption","JuasApp");
                            intent.putExtra("body",getResources().getString(R.string.listenMyJoke));
                            PendingIntent pIntent;

                            // FLAG_IMMUTABLE exists from API 23, and later Android versions
                            // require a mutability flag. Older versions pass 0.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pIntent = PendingIntent.getActivity(context, 0, intent, 0);
                            }

                            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();

                            bigStyle.setBigContentTitle("JuasApp");
                            bigStyle.bigText(getResources().getString(R.string.listenMyJoke));


                            // If decoding fails, b stays null and the notification has no large
                            // icon.
                            Bitmap b = null;
                            try {
                                b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                            } catch (Exception e)
                            {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            NotificationCompat.Builder mBuilder;
                            mBuilder = new NotificationCompat.Builder(context);

                            // On Android 8 and later a notification is only shown if a channel
                            // with this id exists.
                            mBuilder.setChannelId("ju_adr_channel");
                            mBuilder.setSmallIcon(R.drawable.small_notif);
                            mBuilder.setAutoCancel(true);
                            mBuilder.setLargeIcon(b);
                            mBuilder.setContentIntent(pIntent);
                            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                            mBuilder.setContentTitle("JuasApp");
                            mBuilder.setContentText(getResources().getString(R.string.listenMyJoke));
                            mBuilder.setStyle(bigStyle);

                            try {
                                // The sound is a raw resource of this package, addressed by an
                                // android.resource URI.
                                mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ds_juasdiemundo));
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            mBuilder.setWhen(System.currentTimeMillis());

                            // Id 0 is fixed, so a later notification from here replaces this one.
                            notificationManager.notify(0, mBuilder.build());

                        } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            // A failed download is recorded and polling stops. Nothing is copied
                            // and the id stays in arrayGrabaciones.
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Download_Failed:" + itemId));
                            downloading = false;
                        }

                        // The cursor is closed on every pass; on the removed-row path it was
                        // closed before the break.
                        cursor.close();
                    } catch (InterruptedException e) {
                        // The interrupt is only recorded. downloading is unchanged, so the loop
                        // keeps polling.
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Download_Catch:" + itemId));
                    }
                }
            });

            // doInBackground returns at once. The polling thread runs on its own and is not
            // stopped when the activity is destroyed.
            t.start();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {}
    }

    /**
     * Copies src over dst in one channel transfer from position 0 to src's size. FileOutputStream
     * truncates an existing dst, and try-with-resources closes both streams. The "copied" event is
     * sent only after the transfer returns; an IOException skips it and goes to the caller.
     */
    public  void copy(File src, File dst, String itemId) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }

        try {
            JSONObject params = new JSONObject();
            params.put("MKT_idBroma", itemId);
            Utils.sendEventAnalyticsWithParams(context, "MKT_Fichero_Copiado", params);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }



    /**
     * Uses the first external media dir, or the internal files dir if there is none, and makes a
     * "jokes" folder in it with mkdir, which creates only that last level. For itemId "abc" it
     * returns <dir>/jokes/abc.mp3, or null if the folder cannot be made.
     */
    public  String getFilePath(String itemId) {
        File mediaStorageDir;

        if ((context.getExternalMediaDirs()).length > 0)
            mediaStorageDir = (context.getExternalMediaDirs())[0];
        else
            mediaStorageDir = context.getFilesDir();

        File mediaStorageDir2 = new File(mediaStorageDir, "jokes");
        boolean res = true;

        if (!mediaStorageDir2.exists()) {
            res = mediaStorageDir2.mkdir();
        }

        if (res ) {
            String fileName = itemId + ".mp3";
            return mediaStorageDir2 + File.separator + fileName;
        }

        return null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen in the same way as the accept button.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The lookup stops with the screen. The id stays in arrayGrabaciones, so the next start
        // fetches the recording.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
