/*
 * Builds storage paths for joke audio, copies downloaded files into them, detects cloned or
 * profile-owned installs, registers the messaging token and downloads pending recordings. Pending
 * recording ids live in the "arrayGrabaciones" string set of the "bromapp_prefs" preferences.
 * GetBromas asks the server for the user's list, finds the entry for one id and hands its url to
 * DownloadLocalTask. DownloadLocalTask enqueues the file with DownloadManager, polls it, copies it
 * into the jokes folder, removes the id from the set and schedules GetBromas for another pending
 * id, so the set is worked through one id at a time.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.dao.DeleteTaskDao;
import es.dravonix.app.juasapp.huawei.dao.FCMDAO;
import es.dravonix.app.juasapp.huawei.gcm.GCMUtils;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashUtils {

    /**
     * Threshold for getDotCount: a files path with more than this many dots is treated as a cloned
     * install.
     */
    private static final int APP_PACKAGE_DOT_COUNT = 3;
    // Char constants
    private static final char DOT = '.';
    // Dual app constants
    private static final String DUAL_APP_ID_999 = "999";

    /**
     * Resolves to the first external media dir, or the internal files dir when none is listed,
     * plus "jokes/<idAudio>.mp3", creating the jokes folder when missing; for idAudio "abc" the
     * result ends in "jokes/abc.mp3". Returns null only when the folder is absent and mkdir fails;
     * mkdir makes a single level, so the parent must already exist.
     */
    public static String getFilePath(String idAudio, Context context) {
        String FileName;
        File appFiles;
        File storagePath;

        if (context.getExternalMediaDirs().length > 0) {
            appFiles = context.getExternalMediaDirs()[0];
        } else {
            appFiles = context.getFilesDir();
        }


        storagePath = new File(appFiles,
                "jokes");

        if (!storagePath.exists()) {
            if (!storagePath.mkdir()) {
                return null;
            }
        }


        FileName = idAudio + ".mp3";


        return storagePath + File.separator + FileName;
    }

    // Métodos
    public static void copy(File src, File dst, String idBromaAnalytics, Context mActivity) throws IOException {
        // Try-with-resources closes both streams, and with them their channels; an IOException
        // from opening or transferring propagates to the caller, and the analytics event below is
        // then not sent.
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        // The analytics event goes out only after the copy ended without exception; a JSON failure
        // is recorded, never thrown.
        try {
            JSONObject object = new JSONObject();
            object.put("MKT_idBroma", idBromaAnalytics);
            Utils.sendEventAnalyticsWithParams(mActivity, "MKT_Fichero_Copiado", object);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Returns true when the files path looks cloned, or when a profile-owner admin is active and
     * none of the three apps in checkAppInstalled is present. Checks run in order and the first
     * match returns, so a path match never queries the device policy service. Each positive path
     * also sends an analytics event.
     */
    static boolean checkAppCloning(Context context) {
        // check if App Cloning
        String path = context.getFilesDir().getPath();
        // Check dual app id 999
        if (path.contains(DUAL_APP_ID_999)) {
            Utils.sendEventAnalytics(context, "CloningDot");
            return true;
        }

        // Check dot count
        if (getDotCount(path) > APP_PACKAGE_DOT_COUNT) {
            Utils.sendEventAnalytics(context, "CloningDot");
            return true;
        }

        // Check device owner
        DevicePolicyManager manager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The null check covers a device with no active admins.
        List<ComponentName> admins = manager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                String packageName = admin.getPackageName();
                // Only the first active admin that is a profile owner counts: its result is
                // returned at once, so later admins are never checked.
                if (manager.isProfileOwnerApp(packageName)) {
                    // App Cloning!
                    Utils.sendEventAnalytics(context, "CloningPerfil");
                    // With a profile owner found, the result depends on installed apps: true when
                    // none of the three is installed, false when at least one is.
                    return killProcess(context);
                }
            }
        }

        return false;
    }

    /**
     * Counts dots left to right but stops once the count passes APP_PACKAGE_DOT_COUNT, so the
     * result is at most 4, which is all the greater-than test needs. For "a.b.c.d.e" it stops
     * after the fourth dot and returns 4.
     */
    private static int getDotCount(String path) {
        int i = 0;
        int dotCount = 0;
        while (i < path.length() && dotCount <= APP_PACKAGE_DOT_COUNT) {
            if (path.charAt(i) == DOT) {
                dotCount++;
            }
            i++;
        }
        return dotCount;
    }

    /**
     * Returns the negation of checkAppInstalled: true when none of the three packages is found.
     */
    private static boolean killProcess(Context context) {

        return !checkAppInstalled(context);

    }

    /**
     * Returns false, and records a Crashlytics exception tagged with the device id, only when all
     * three packages are missing; any one installed package makes it true.
     */
    private static boolean checkAppInstalled(Context context) {
        boolean isWhatsAppInstalled = isAppInstalled(context, "com.whatsapp");
        boolean isFacebookInstalled = isAppInstalled(context, "com.facebook.katana");
        boolean isInstagramInstalled = isAppInstalled(context, "com.instagram.android");
        if (!isWhatsAppInstalled && !isFacebookInstalled && !isInstagramInstalled) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Cloning" + Utils.getDID(context)));
            return false;
        }
        return true;
    }

    /**
     * Presence is tested by lookup: getApplicationInfo throws NameNotFoundException for a package
     * the package manager cannot resolve, which maps to false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Registers the token in three hops: the main thread checks Play Services, a worker thread
     * requests the token, and on success another new thread passes the device id and token to
     * FCMDAO.SaveFCMTask with false as last argument. The method returns at once; failures along
     * the way are recorded to Crashlytics rather than thrown.
     */
    static void saveFCM(Context context) {

        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(() -> {
            if (GCMUtils.checkPlayServices(context)) {

                try {
                    new Thread() {

                        @Override
                        public void run() {
                            try {
                                // getToken only starts an asynchronous task, so this worker thread
                                // finishes quickly; the listeners run when the task completes.
                                FirebaseMessaging.getInstance().getToken()
                                        .addOnSuccessListener(
                                                task -> {

                                                })
                                        .addOnFailureListener(
                                                e -> FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMFailure: " + e.getLocalizedMessage()))
                                        ).addOnCompleteListener(task -> {
                                            // A failed task is recorded twice: once by the failure
                                            // listener above and once here, tagged with the device
                                            // id and with the exception message set as a custom
                                            // key.
                                            if (!task.isSuccessful()) {
                                                Exception e = task.getException();
                                                if (e != null) {
                                                    String msg = e.getLocalizedMessage();
                                                    if (msg != null) {
                                                        FirebaseCrashlytics.getInstance().setCustomKey("Exception", msg);
                                                    }
                                                }
                                                FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMNotSuccSplash:" + Utils.getDID(context)));
                                            } else {
                                                try {

                                                    // The save gets its own thread so the completion
                                                    // listener does not block while FCMDAO works.
                                                    new Thread() {

                                                        @Override
                                                        public void run() {

                                                            FCMDAO.SaveFCMTask(Utils.getDID(context), task.getResult(), context, false);


                                                        }

                                                    }.start();

                                                } catch (Exception e) {
                                                    FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMerror:" + e.getLocalizedMessage()));
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMCatch: " + e.getLocalizedMessage()));
                            }

                        }

                    }.start();

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMCatch: " + e.getLocalizedMessage()));
                }
            } else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("SaveFCMNotPlayService"));
            }
        });
    }

    /**
     * Fields hold the download url, the entry id used for file names and the "descargado" flag,
     * the pending-set id to remove on success, and the context used for every system service.
     */
    static class DownloadLocalTask extends AsyncTask<Void, Void, Void> {
        private String url;
        private String itemId;
        private String idLlamada;
        private Context context;

        public DownloadLocalTask(String url, String itemId, Context context, String idLlamada) {
            this.url = url;
            this.itemId = itemId;
            this.context = context;
            this.idLlamada = idLlamada;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Log.d("Background", "Iniciando DownloadLocalTask");
            String fileURL = this.url;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileURL));

            request.setDescription("Downloading audio");
            request.setTitle("Juasapp");
            request.setVisibleInDownloadsUi(false);
            request.allowScanningByMediaScanner();


            // Downloads land in the app's external Pictures folder as <itemId>.mp3 and are then
            // copied to the jokes folder from getFilePath.
            File fileToDownload = new File(context
                    .getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + itemId + ".mp3");

            // Null when the jokes folder can't be made; the download then stays where it lands.
            String copyPath = getFilePath(itemId, context);
            File fileToCopy = copyPath == null ? null : new File(copyPath);

            request.setDestinationUri(Uri.fromFile(fileToDownload));

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            // enqueue returns at once; the id is the only handle the polling thread below uses to
            // find this download.
            long downloadID = manager.enqueue(request);


            String codigo = itemId;


            // Polling runs on its own thread because the loop can last many intervals;
            // doInBackground returns right after starting it, so the AsyncTask finishes long
            // before the download does.
            new Thread(() -> {
                boolean downloading = true;
                while (downloading) {
                    try {
                        // Checks once every 10 seconds, so a finished download is noticed up to 10
                        // seconds late. An InterruptedException is only recorded, and the loop
                        // keeps polling.
                        Thread.sleep(10000);
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadID);
                        Cursor cursor = manager.query(q);
                        if (!cursor.moveToFirst()) {
                            // The download was removed, by the user or the system: nothing left to
                            // poll.
                            cursor.close();
                            break;
                        }
                        // This holds the download status, not a byte count. The loop stops when it
                        // equals STATUS_SUCCESSFUL or STATUS_FAILED.
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        if (bytes_downloaded == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                            Log.d("Background", "Descargado");
                            SharedPreferences.Editor ed1 = context.getSharedPreferences("bromapp_prefs",
                                    Context.MODE_PRIVATE).edit();
                            // Marks the entry as downloaded under "descargado" plus the id, e.g.
                            // "descargadoabc" for id "abc"; commit writes synchronously, which
                            // suits this worker thread.
                            ed1.putBoolean("descargado" + codigo, true);
                            ed1.commit();

                            try {
                                if (fileToCopy != null) {
                                    SplashUtils.copy(fileToDownload, fileToCopy, itemId, context);
                                }
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_CopyFileCache_Catch: " + e.getLocalizedMessage()));
                            }
                            //Elimina del array de descarga

                            SharedPreferences sharedPref3 = context.getSharedPreferences(
                                    "bromapp_prefs", Context.MODE_PRIVATE);

                            Set<String> prefsSet3 = sharedPref3.getStringSet("arrayGrabaciones", new HashSet<String>());

                            // The set returned by getStringSet must not be modified in place, so
                            // the id is removed from a copy that is then stored back.
                            Set<String> prefsSet3Cloned = new HashSet<>(prefsSet3);
                            prefsSet3Cloned.remove(idLlamada);

                            ed1.putStringSet("arrayGrabaciones", prefsSet3Cloned);
                            ed1.commit();

                            // Vuelve a realizar otra descarga si las hay

                            if (!prefsSet3Cloned.isEmpty()) {

                                // The next id is whichever the HashSet iterates first, so pending
                                // ids are not taken in insertion order. The lookup is posted to
                                // the main looper after 3 seconds so the AsyncTask is started from
                                // the main thread.
                                String toSendNext = prefsSet3Cloned.toArray()[0].toString();

                                Handler mainhandler = new Handler(Looper.getMainLooper());
                                Runnable runnable = () ->
                                        new GetBromas(context, toSendNext).execute();
                                mainhandler.postDelayed(runnable, 3000);
                            }

                            try {
                                // Runs after the next lookup is scheduled, so a failing delete
                                // does not stall the queue; its failure is recorded and sent as an
                                // analytics event with the id and message.
                                DeleteTaskDao.DeleteTaskAudio(codigo, context);
                                Log.d("Background", "Descargado");
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DeleteTask:" + codigo));
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("MKT_idBroma", codigo);
                                    object.put("Error_Message", e.getLocalizedMessage());
                                    Utils.sendEventAnalyticsWithParams(context, "Error_DeleteTask2", object);

                                } catch (JSONException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                }
                            }

                            try {
                                JSONObject object1 = new JSONObject();
                                object1.put("MKT_idBroma", itemId);
                                Utils.sendEventAnalyticsWithParams(context, "MKT_Fichero_Descargado", object1);
                            } catch (JSONException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);

                            }

                            // Every success posts with notification id 0, so a newer notification
                            // replaces an older one instead of stacking.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                            builder.setChannelId("ju_adr_channel");
                            builder.setSmallIcon(R.drawable.small_notif);
                            builder.setAutoCancel(true);
                            builder.setLargeIcon
                                    (BitmapFactory.decodeResource
                                            (context.getResources(), R.drawable.ic_launcher));
                            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                            builder.setContentTitle("JuasApp");
                            builder.setContentText("Broma disponible.");


                            try {
                                // Raw resource id of the notification sound
                                Uri uriSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.ds_juasdiemundo);
                                builder.setSound(uriSound);
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }

                            builder.setWhen(System.currentTimeMillis());

                            Notification n = builder.build();

                            NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            nM.notify(0, n);

                        } else if (bytes_downloaded == DownloadManager.STATUS_FAILED) {
                            // A failed download is recorded and polling stops; the id stays in the
                            // pending set, since only the success branch removes it.
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Download_Failed:" + codigo));
                            downloading = false;
                        }

                        // Closes the cursor for both finished and still-running statuses; the
                        // not-found case closes it before breaking out.
                        cursor.close();
                    } catch (InterruptedException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

            }).start();

            return null;
        }
    }

    /**
     * Looks up one pending id in the server's list, then decides in onPostExecute, on the main
     * thread, whether to download it, drop it from the pending set, or retry.
     */
    static class GetBromas extends AsyncTask<Void, Void, Void> {
        /**
         * Set when the matching entry has "returned" true; onPostExecute then removes the id from
         * the pending set and moves on to another id.
         */
        Boolean returnedBromaJoin = false;
        /** True when the server answered with the user's list, with or without this id. */
        private boolean answered = false;
        private String itemId;
        private String url;
        private Context context;
        String idLlamada;

        public GetBromas(Context context, String idLlamada) {
            this.context = context;
            this.idLlamada = idLlamada;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The body carries the device id, saved country, selected country and "lpd" true. The
            // result of postRequestCrypt is cast to JSONArray; null means no answer, and answered
            // stays false.
            try {
                String did = Utils.getDID(context);
                JSONObject object = new JSONObject();
                object.put("uid", did);
                object.put("c", Utils.getCountrySaved(context));
                object.put("sc", Utils.getCountrySelectedSaved(context));
                object.put("lpd", true);

                Object res = Request.postRequestCrypt("/lua/bromapp/user/get_mis_bromas.lua", object, context);
                if (res != null) {
                    answered = true;
                    JSONArray arrayBromas = (JSONArray) res;

                    for (int j = 0; j < arrayBromas.length(); j++) {
                        JSONObject broma = arrayBromas.getJSONObject(j);
                        // A missing "_id" or "returned" key throws JSONException and ends the
                        // scan; with "returned" missing, itemId is already set but url stays null,
                        // which sends the entry to the retry branch in onPostExecute.
                        String codigo = broma.getString("_id");
                        if (codigo.equals(idLlamada)) {

                            this.itemId = codigo;
                            if (broma.getBoolean("returned"))
                                this.returnedBromaJoin = true;
                            try {
                                // A missing url is stored as empty and recorded, which also keeps
                                // the download from starting.
                                this.url = broma.getString("url");
                            } catch (Exception e) {
                                this.url = "";
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            break;
                        }
                    }
                }

            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            // This runs before the download check, so an entry marked returned still gets
            // downloaded when it has a url.
            if (returnedBromaJoin) {
                SharedPreferences prefs1 = context.getSharedPreferences(
                        "bromapp_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed1 = context.getSharedPreferences("bromapp_prefs",
                        Context.MODE_PRIVATE).edit();
                Set<String> prefsArrayGrabaciones = prefs1.getStringSet("arrayGrabaciones", new HashSet<String>());
                Set<String> prefsArrayGrabacionesClone = new HashSet<>(prefsArrayGrabaciones);
                prefsArrayGrabacionesClone.remove(idLlamada);
                ed1.putStringSet("arrayGrabaciones", prefsArrayGrabacionesClone);
                ed1.apply();

                if (!prefsArrayGrabacionesClone.isEmpty()) {
                    String toSendNext = prefsArrayGrabacionesClone.toArray()[0].toString();
                    returnedBromaJoin = false;
                    // The next id gets its own lookup; this entry keeps its own id below.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable getBromas = () -> new GetBromas(context, toSendNext).execute();
                    mainHandler.postDelayed(getBromas, 3000);
                }
            }
            // The download starts only when the matching entry was found and had a non-empty url.
            // Otherwise the same lookup is retried after 10 seconds, while the id is still pending
            // and the server either gave no answer or still lists it. An id the server no longer
            // lists stays pending for the next start.
            if (this.itemId != null && this.url != null && !this.itemId.isEmpty() && !this.url.isEmpty())
                new DownloadLocalTask(this.url, this.itemId, context, idLlamada).execute();
            else if ((!answered || this.itemId != null) && context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE)
                    .getStringSet("arrayGrabaciones", new HashSet<String>()).contains(idLlamada)) {
                // new Handler() binds to the current thread's looper, which is the main looper
                // here because onPostExecute runs on the main thread.
                Handler mainHandler = new Handler();
                Runnable getBromas = () -> new GetBromas(context, idLlamada).execute();
                mainHandler.postDelayed(getBromas, 10000);
            }

        }
    }
}
