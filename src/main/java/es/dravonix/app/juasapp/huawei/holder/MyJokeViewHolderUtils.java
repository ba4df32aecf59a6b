/*
 * Static helpers for the user's saved jokes. They build mp3 paths in app storage, copy and move
 * files, show confirm and alert dialogs, and share either a link or the audio file through a
 * chooser. The dialog and share methods cast the Context to Activity, so callers must pass an
 * Activity. The delete dialog calls DeleteTaskDao on a background thread, then removes the entry
 * from MyJokeRecyclerAdapter's static list on the UI thread.
 */
package es.dravonix.app.juasapp.huawei.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.adapter.MyJokeRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.dao.DeleteTaskDao;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJokeViewHolderUtils {

    /**
     * Overwrites dst with the bytes of src; FileOutputStream creates dst or truncates it.
     * Try-with-resources closes both streams even if the transfer throws.
     */
    public static void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * The base folder is the first external media dir if one exists, otherwise the internal files
     * dir. mkdir creates only the last "jokes" folder. If it cannot be made, the method returns
     * null, so callers must check for null. For example, itemId "42" gives <base>/jokes/42.mp3.
     */
    public static String getFilePath(Context context, String itemId) {
        File file = null;
        if (context.getExternalMediaDirs().length > 0) {
            file = context.getExternalMediaDirs()[0];
        } else {
            file = context.getFilesDir();
        }

        File folder = new File(file, "jokes");
        boolean folderReady = true;
        if (!folder.exists()) {
            folderReady = folder.mkdir();
        }
        if (folderReady) {
            final String jokeName = itemId + ".mp3";
            return folder + File.separator + jokeName;
        }
        return null;
    }

    /**
     * Works like getFilePath, but under a "downloads" subfolder of the same base folder.
     */
    public static String getFilePathManual(Context context, String itemId) {
        File file = null;
        if (context.getExternalMediaDirs().length > 0) {
            file = context.getExternalMediaDirs()[0];
        } else {
            file = context.getFilesDir();
        }

        File folder = new File(file, "downloads");
        boolean folderReady = true;
        if (!folder.exists()) {
            folderReady = folder.mkdir();
        }
        if (folderReady) {
            final String jokeName = itemId + ".mp3";
            return folder + File.separator + jokeName;
        }
        return null;
    }

    /**
     * Copies the file into the app's external Downloads dir under the same name, then deletes the
     * source. If the delete fails, the source stays and no error is raised. The finally block
     * closes the channels when the copy throws; closing the input a second time does nothing.
     */
    public static void moveFile(File file, Context context) throws IOException {

        File dest = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getName());
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;

        try {
            outputChannel = new FileOutputStream(dest).getChannel();
            inputChannel = new FileInputStream(file).getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();
            file.delete();
        } finally {

            if (inputChannel != null) {
                inputChannel.close();
            }

            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    /**
     * Shows, on the UI thread, a confirmation that the back key cannot cancel. Confirming starts a
     * new thread, so the DAO call stays off the UI thread.
     */
    public static void showDeleteDialog(final Context context, final Bromas bromas, int posicion) {

        ((Activity) context).runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, 5);
            builder.setMessage(context.getResources().getString(R.string.confirmDeleteTask)).setCancelable(false);
            builder.setPositiveButton(context.getString(R.string.delete), (dialog, which) -> {

                final String idTask = bromas.itemId;
                new Thread() {

                    public void run() {


                        try {
                            // A failed delete is recorded in Crashlytics and sent as an analytics
                            // event with the joke id and the message. The list entry is still
                            // removed afterwards.
                            DeleteTaskDao.DeleteTaskJoke(idTask, context);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            try {
                                JSONObject params = new JSONObject();
                                params.put("MKT_idBroma", idTask);
                                params.put("Error_Message", e.getLocalizedMessage());
                                Utils.sendEventAnalyticsWithParams(context, "Error_DeleteTask", params);
                            } catch (JSONException e02) {
                                FirebaseCrashlytics.getInstance().recordException(e02);
                            }
                        }

                        // posicion is checked against the current size because the list may have
                        // shrunk since the dialog opened. The list is changed on the UI thread,
                        // where the list view reads it.
                        Runnable itemChanged = () -> {
                            if (MyJokeRecyclerAdapter.jokes.size() > posicion) {
                                MyJokeRecyclerAdapter.jokes.remove(posicion);
                                MyJokeRecyclerAdapter.adapter.notifyDataSetChanged();
                            }
                        };
                        ((Activity) context).runOnUiThread(itemChanged);

                    }

                }.start();

            });
            builder.setNegativeButton(context.getString(R.string.back), (dialog, which) -> dialog.cancel());

            AlertDialog alert = builder.create();
            // Showing a dialog on a finishing activity can fail with a bad window token, so the
            // dialog is skipped in that case.
            if (!((Activity) context).isFinishing()) {
                alert.show();
            }
        });
    }

    /**
     * Shows a message with a single close button; the back key cannot cancel it.
     */
    public static void showAlertDialog(final Context context, String title) {

        ((Activity) context).runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, 5);
            builder.setMessage(title).setCancelable(false);
            builder.setPositiveButton(context.getString(R.string.close), (dialog, which) -> dialog.cancel());

            AlertDialog alert = builder.create();

            if (!((Activity) context).isFinishing()) {
                alert.show();
            }

        });
    }

    /**
     * Sends the review trigger and the analytics event, then opens a chooser for a text intent.
     * Any exception is recorded in Crashlytics, and the user sees nothing.
     */
    public static void shareJokeUrl(final Bromas bromas, final Context context) {
        Utils.setReview(context, "BromaShare");
        try {
            sendAnalyticsEvent(bromas, context);
            // The link is shareURL followed by the item id. For example, item "42" gives shareURL
            // + "42".
            String comparticion = DataStore.shareURL + bromas.itemId;
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            Spanned emailBody = Utils.fromHtml("<p>" + context.getResources()
                    .getString(R.string.escucharreaccion) + "+</p> <a href="
                    + "\"" + comparticion + "\">" + context.getResources()
                    .getString(R.string.listenMyJoke) + "</a>");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources()
                    .getString(R.string.escucharreaccion));
            // This second EXTRA_TEXT replaces the HTML body set above, so only the plain link is
            // shared.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, comparticion);
            ((Activity) context).startActivityForResult(Intent.createChooser(
                    sharingIntent, context.getResources()
                            .getString(R.string.confirmShare)), 1002);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Looks for the audio in three places, in this order. First is the jokes path in the media
     * dir. Next is the app Downloads dir, where the file name is itemId exactly as passed, with no
     * .mp3 added. Last is the public Downloads dir with <bromas.itemId>.mp3, which is used even if
     * that file does not exist.
     */
    public static void shareJokeFile(final Bromas bromas, final Context context,
                               String itemId) {
        Utils.setReview(context, "BromaShare");
        try {
            sendAnalyticsEvent(bromas, context);
            File fUncompress = getMediaFile(context, bromas);
            File fUncompressmanual = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), itemId);
            File file = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    bromas.itemId + ".mp3");
            if (fUncompress.exists()) {
                shareAudio(context, fUncompress);
            } else if (fUncompressmanual.exists()) {
                shareAudio(context, fUncompressmanual);
            } else {
                shareAudio(context, file);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A JSONException while building the parameters is recorded in Crashlytics, and no event is
     * sent.
     */
    private static void sendAnalyticsEvent(final Bromas bromas, final Context context) {
        try {
            JSONObject params = new JSONObject();
            params.put("MKT_idBroma", bromas.itemId);
            params.put("MKT_Dial", bromas.dialplan);
            Utils.sendEventAnalyticsWithParams(context, "MKT_Mis_Bromas_Comparticion", params);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the same path that getFilePath returns, but never creates the folder. It is used only
     * for the existence check in shareJokeFile.
     */
    private static File getMediaFile(Context context, Bromas bromas) {
        File file;
        if (context.getExternalMediaDirs().length > 0) {
            file = new File(
                    context.getExternalMediaDirs()[0] + "/jokes/" + bromas.itemId + ".mp3");
        } else {
            file = new File(
                    context.getFilesDir() + "/jokes/" + bromas.itemId + ".mp3");
        }
        return file;
    }

    private static void shareAudio(final Context context, File file) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("audio/mp3");

        // The authority must match the FileProvider declared for the app. If the provider's paths
        // do not cover the file, getUriForFile throws IllegalArgumentException, which the caller's
        // catch records.
        Uri uri = FileProvider.getUriForFile(context, "es.dravonix.app.juasapp.provider", file);
        // Lets the app that receives the share read the content URI without having storage
        // permission.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getResources()
                .getString(R.string.escucharreaccion));
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources()
                .getString(R.string.escucharreaccion));
        ((Activity) context).startActivityForResult(Intent.createChooser(
                sharingIntent, context.getResources().getString(R.string.confirmShare)), 1002);
    }

}
