/*
 * Binds one entry of the user's joke list to a row of a RecyclerView and runs that row's actions:
 * status stamps, playback, generation, download and deletion. newInstance looks up the row's child
 * views. setCard, called on each bind, picks a card state from the joke's flags, its URL and which
 * of three local audio copies exist, then installs the click handlers. Playback shares static
 * state on MyJokeRecyclerAdapter: one mediaPlayer plus the active speaker, voicemail image,
 * position and id. Handlers that switch or stop playback therefore stop and reset that player and
 * restore the previous icon before starting another through the Player task. DownloadLocalTask
 * queues and polls a system download of the audio, while DownloadFileAsync streams the file over
 * HTTP when the user asks, behind downloadTask's permission check.
 */
package es.dravonix.app.juasapp.huawei.holder;

import static android.content.Context.AUDIO_SERVICE;
import static es.dravonix.app.juasapp.huawei.adapter.MyJokeRecyclerAdapter.mProgressDialog;
import static es.dravonix.app.juasapp.huawei.utils.DataStore.filePath;
import static es.dravonix.app.juasapp.huawei.utils.Utils.isNetworkAvailable;
import static es.dravonix.app.juasapp.huawei.utils.Utils.sendEventAnalyticsWithParams;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.MainActivity;
import es.dravonix.app.juasapp.huawei.adapter.MyJokeRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.dao.DeleteTaskDao;
import es.dravonix.app.juasapp.huawei.dao.GenerateTaskDao;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Keeps the row's child views found by newInstance so setCard can restyle them on every rebind
 * without new lookups. Holders are recycled, so any visibility, icon or listener left by a
 * previous joke stays in place until a later bind sets it again.
 */
public class RecyclerItemMyJokeViewHolder extends RecyclerView.ViewHolder {
    public TextView mTextName, mTextTitle;
    /**
     * Context of the item view. The click handlers cast it to Activity to show dialogs and change
     * window flags, so the row must be inflated with an Activity context.
     */
    Context context;
    public TextView mTextDate;
    /**
     * Picture loaded from the joke's pic URL. It is private because only setCard writes it.
     */
    private final ImageView mImageView;
    public CardView mLayoutCaja;
    /**
     * Despite its name, mImageButtonGenerator is a layout that wraps the generate control. It is
     * shown or hidden together with mImageGenerator.
     */
    public LinearLayout mLayoutControls, mImageButtonGenerator, mStamp_layout;
    public FrameLayout mFrameLayout;
    public ImageView mImageView1;
    public LinearLayout mLayoutContentControls;
    public ImageButton mLocalBtnSpeaker, mImageButtonShare, mImageButtonDownload, mImageGenerator;
    public RelativeLayout mLyt_general;
    public LinearLayout mLyt_central;
    /**
     * Enclosing list. It is used only to scroll ahead while the auto-play target in
     * DataStore.joke_to_play has not been bound yet.
     */
    private final RecyclerView mRecyclerView;

    /**
     * Stores the views in the order newInstance passes them. btnControls and controlsLayout both
     * come from the id layoutRecordControls in the same row, so mLayoutControls and
     * mLayoutContentControls point to the same view object.
     */
    public RecyclerItemMyJokeViewHolder(View itemView, TextView name, TextView title, TextView date,
                                        ImageView image, CardView card, RelativeLayout lytGeneral, LinearLayout btnControls, LinearLayout imageButtonGenerator, ImageButton speaker, ImageButton share, ImageButton download, LinearLayout stampLayout, FrameLayout frameLayout, ImageView imageView1, LinearLayout controlsLayout, ImageButton imageGenerator, LinearLayout lytCentral, RecyclerView recyclerView) {
        super(itemView);
        mTextName = name;
        mTextTitle = title;
        context = itemView.getContext();
        mTextDate = date;
        mImageView = image;
        mLayoutCaja = card;
        mLayoutControls = btnControls;
        mImageButtonGenerator = imageButtonGenerator;
        mStamp_layout = stampLayout;
        mFrameLayout = frameLayout;
        mImageView1 = imageView1;
        mLayoutContentControls = controlsLayout;
        mLocalBtnSpeaker = speaker;
        mImageButtonShare = share;
        mImageButtonDownload = download;
        mImageGenerator = imageGenerator;
        mLyt_general = lytGeneral;
        mLyt_central = lytCentral;
        mRecyclerView = recyclerView;
    }

    /**
     * Looks up every child of an inflated row, so the row layout must contain all of these ids:
     * the holder calls methods on each view without null checks. layoutRecordControls is looked up
     * twice and returns the same view both times.
     */
    public static RecyclerItemMyJokeViewHolder newInstance(View view, RecyclerView recyclerView) {
        TextView name = view.findViewById(R.id.textName);
        TextView title = view.findViewById(R.id.textTitle);
        TextView date = view.findViewById(R.id.textDate);
        ImageView image = view.findViewById(R.id.image);
        CardView card = view.findViewById(R.id.jokeBox);
        RelativeLayout lytGeneral = view.findViewById(R.id.lyt_general);
        LinearLayout btnControls = view.findViewById(R.id.layoutRecordControls);
        LinearLayout imageButtonGenerator = view.findViewById(R.id.imageButtonGenerator);
        ImageButton speaker = view.findViewById(R.id.imageButtonSpeaker);
        ImageButton share = view.findViewById(R.id.imageButtonShare);
        ImageButton download = view.findViewById(R.id.imageButtonDownload);
        LinearLayout stamp_layout = view.findViewById(R.id.stamp_layout);
        FrameLayout frameLayout = view.findViewById(R.id.nocontestada);
        ImageView imageView1 = view.findViewById(R.id.imageView1);
        LinearLayout controlsLayout = view.findViewById(R.id.layoutRecordControls);
        ImageButton imageGenerator = view.findViewById(R.id.imageGenerator);
        LinearLayout lytCentral = view.findViewById(R.id.lyt_central);
        return new RecyclerItemMyJokeViewHolder(view, name, title, date, image, card, lytGeneral, btnControls, imageButtonGenerator, speaker, share, download, stamp_layout, frameLayout, imageView1, controlsLayout, imageGenerator, lytCentral, recyclerView);
    }

    /**
     * Rebinds the card for one joke. It resets the stamp area, fills text and image, checks the
     * three local audio paths and may start a background download. Then it picks exactly one card
     * state and installs the click handlers. The listeners capture this bind's position and joke,
     * so they act on the values from the latest bind of this holder. Boolean parameters are
     * unboxed in conditions, so none of them may be null.
     */
    public void setCard(Bromas broma, int position, ImageLoader loader, DisplayImageOptions options,
            ImageLoadingListener listener, Context context, Boolean join,
            Boolean REC_LOCAL, Boolean show_ad_clause, Boolean enableContestador, Boolean autogenerate_after_play) {

        // Both views are made visible first, because a holder last bound as a generated joke had
        // them hidden. Branches below hide them again where needed.
        mLyt_central.setVisibility(View.VISIBLE);
        mStamp_layout.setVisibility(View.VISIBLE);

        // A long press anywhere on the row offers deletion. Returning true consumes the event, so
        // no normal click follows it.
        mLyt_general.setOnLongClickListener(v -> {
            MyJokeViewHolderUtils.showDeleteDialog(context, broma, position);
            return true;
        });

        // The image loader fetches the picture asynchronously into mImageView, using the display
        // options and listener supplied by the adapter.
        loader.displayImage(broma.pic, mImageView, options, listener);
        mTextName.setText(broma.nombre);
        mTextTitle.setText(broma.titulo);
        mTextDate.setText(broma.fecha);

        // Copy in the app-specific Downloads folder. DownloadLocalTask asks DownloadManager to
        // store its file here as <itemId>.mp3.
        File audioFile1 = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");

        // Copy in the shared public Downloads folder. When present, it is passed to
        // MyJokeViewHolderUtils.moveFile further down.
        File audioFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");
        // Copy in a jokes subfolder of the first external media directory, or of internal storage
        // when the device reports no media directory. The play handler tries this copy first.
        File audioFile2 = context.getExternalMediaDirs().length > 0 ?
                new File(context.getExternalMediaDirs()[0] + "/jokes/" + broma.itemId + ".mp3") :
                new File(context.getFilesDir() + "/jokes/" + broma.itemId + ".mp3");

        // With local recording on, a copy in either Downloads folder marks the joke as removed.
        // The flag is written on the shared Bromas object, so it also holds for later binds of the
        // same joke.
        if (REC_LOCAL) {
            if (audioFile1.exists() || audioFile.exists()) {
                broma.removed = true;
            }
            // Per-joke flags live in bromapp_prefs under keys built from a prefix and the id:
            // rec<id> and descargado<id>. DownloadLocalTask sets descargado<id> when a download
            // succeeds.
            SharedPreferences pref_recsdk = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
            boolean rec = pref_recsdk.getBoolean("rec" + broma.itemId, false);
            boolean descargado = pref_recsdk.getBoolean("descargado" + broma.itemId, false);
            // A file already in the app Downloads folder counts as downloaded even if
            // descargado<id> was never written.
            if (audioFile1.exists()) {
                descargado = true;
            }
            // A download starts only when no Downloads copy exists, the joke is not marked
            // downloaded, the URL is non-empty and does not contain dev/null, and rec<id> is true.
            // Example: a URL ending in a.mp3, rec true and no files starts a DownloadLocalTask
            // with rec_local true.
            if (!audioFile.exists() && !descargado) {
                if (!broma.url.contains("dev/null")) {
                    if (rec && !broma.url.isEmpty()) {
                        DownloadLocalTask downloadLocalTask = new DownloadLocalTask(broma.url, broma.itemId, true, context);
                        downloadLocalTask.execute();
                    }
                }
            }
        }

        // An empty URL, a removed flag or any local copy sends the card down the local path: all
        // controls are hidden first, then one stamp or the local player is chosen.
        if (broma.url.isEmpty() || broma.removed || audioFile1.exists() || audioFile.exists() || audioFile2.exists()) {
            hideAllControls();

            // A public Downloads copy is handed to moveFile. A failure is only recorded, so the
            // rest of the bind still runs.
            if (audioFile.exists()) {
                try {
                    MyJokeViewHolderUtils.moveFile(audioFile, context);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // Stamps are chosen in priority order: voicemail with a local file (when enabled),
            // then removed, then queued but not returned, then returned. Example: contestador
            // true, enableContestador false and removed true gives the removed stamp, because the
            // first test needs enableContestador.
            if (broma.contestador && (audioFile1.exists() || audioFile.exists() || audioFile2.exists()) && enableContestador) {
                configureViews(mStamp_layout, mFrameLayout, mImageView1, R.drawable.contestador_play);
            } else if (broma.removed) {
                configureViews(mStamp_layout, mFrameLayout, mImageView1, R.drawable.removed);
            } else if (broma.queued && !broma.returned) {
                configureViews(mStamp_layout, mFrameLayout, mImageView1, R.drawable.exec);
            } else if (broma.returned) {
                configureViews(mStamp_layout, mFrameLayout, mImageView1, R.drawable.failed);
            } else if (join || audioFile1.exists() || audioFile.exists() || audioFile2.exists()) {
                mStamp_layout.setVisibility(View.GONE);
                if (!audioFile1.exists() && !audioFile.exists() && !audioFile2.exists()) {
                    Log.d("Test2", broma.fecha);
                    mFrameLayout.setVisibility(View.GONE);
                    mLayoutContentControls.setVisibility(View.GONE);
                    mLayoutControls.setVisibility(View.GONE);
                } else {
                    mFrameLayout.setVisibility(View.VISIBLE);
                    mLayoutContentControls.setVisibility(View.VISIBLE);
                    mLayoutControls.setVisibility(View.VISIBLE);
                }
                mLocalBtnSpeaker.setEnabled(true);
                mLocalBtnSpeaker.setImageResource(R.drawable.speaker);
                // The download button is hidden because the audio is already local. Re-enabling it
                // and restoring its icon puts a recycled view back to its defaults.
                mImageButtonDownload.setVisibility(View.GONE);
                mImageButtonDownload.setEnabled(true);
                mImageButtonDownload.setImageResource(R.drawable.descarga);
                mImageButtonShare.setEnabled(true);
                mImageButtonShare.setImageResource(R.drawable.share_button);

                setClickBtnShare(broma);
                setClickBtnPlay(broma, position, audioFile2);
            }
        } else {
            // Server-side path. The key read here is the bare itemId, not rec<id>, and it defaults
            // to true. So a joke counts as recorded unless that exact key was stored as false.
            SharedPreferences pref_recsdk = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
            Boolean rec = pref_recsdk.getBoolean(broma.itemId, true);
            if (!rec) {
                // States are tested in this order: recording not kept, voicemail (when enabled),
                // not yet generated, generated.
                handleNonRecordedJoke(context, broma);
            } else if (broma.contestador && enableContestador) {
                handleContestadorJoke();
            } else if (!broma.generated) {
                Log.d("Aqui", broma.itemId);
                handleNonGeneratedJoke(context, broma, join, REC_LOCAL, autogenerate_after_play);
            } else {
                mImageView1.setVisibility(View.GONE);
                handleGeneratedJoke();
            }

            // These listeners are set in every server-side state, even where the buttons are
            // hidden. That replaces the local-file handlers a recycled holder may still carry.
            mImageButtonShare.setOnClickListener(v -> MyJokeViewHolderUtils.shareJokeUrl(broma, context));
            mImageButtonDownload.setOnClickListener(v -> downloadTask(broma, context));
            mLocalBtnSpeaker.setOnClickListener(v -> handleSpeakerButtonClick(mLocalBtnSpeaker, broma, context, position));
            mImageGenerator.setOnClickListener(v -> showGenerateDialog(context, broma, mImageButtonGenerator, mLocalBtnSpeaker, show_ad_clause, join));
        }

        // The voicemail stamp handler is installed on every bind, but its body does nothing unless
        // the joke is a voicemail and the feature is enabled.
        setClickBtnContestador(broma, enableContestador, position, audioFile2);

        // DataStore.joke_to_play names a joke to play once its card is bound. On a match the
        // marker is cleared first, so a rebind does not trigger it again. An ungenerated joke with
        // autogenerate_after_play opens the generate dialog. Otherwise a speaker click is posted
        // to the UI thread, which runs whichever play handler this bind installed.
        if (DataStore.joke_to_play.equalsIgnoreCase(broma.itemId)) {
            DataStore.joke_to_play = "";
            if (autogenerate_after_play && !broma.generated){
                showGenerateDialog(context, broma, mImageButtonGenerator, mLocalBtnSpeaker, show_ad_clause, join);
            }else{
                ((Activity) context).runOnUiThread(() -> mLocalBtnSpeaker.performClick());
            }
        } else if (!DataStore.joke_to_play.equalsIgnoreCase("")){
            // While a target is pending elsewhere, the list scrolls five rows beyond this one so
            // later rows get bound and can reach the match. Example: binding position 3 scrolls
            // toward position 8.
            mRecyclerView.smoothScrollToPosition(position + 5);
        }
    }

    /**
     * Shares the local file named <itemId>.mp3 through MyJokeViewHolderUtils. It is installed only
     * on the local path; the server-side path shares the URL instead.
     */
    private void setClickBtnShare(Bromas broma) {
        mImageButtonShare.setOnClickListener(v -> MyJokeViewHolderUtils.shareJokeFile(broma, context, broma.itemId + ".mp3"));
    }

    /**
     * Starts playback of a local file when nothing is active. It does nothing if the file is
     * missing. Any exception, including one from getUriForFile, is recorded and playback is not
     * started.
     */
    private void handleAudioFileNotPlaying(File audioFile, String itemId, Context context, ImageButton speakerButton) {
        if (audioFile.exists()) {
            try {
                // The authority string must match the app's declared FileProvider. The URI's path
                // becomes URL_REC, which Player uses only if preparing from the file's absolute
                // path fails.
                Uri myUri = FileProvider.getUriForFile(context, "es.dravonix.app.juasapp.provider", audioFile);
                // The shared loading dialog is shown only for an Activity that is neither
                // finishing nor destroyed, since showing a dialog on a dead window throws.
                if (context instanceof Activity && !((Activity) context).isFinishing() && !Utils.isDestroyed((Activity) context)) {
                    try {
                        MyJokeRecyclerAdapter.loading.show();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                startPlayer(speakerButton, audioFile, myUri.getPath(), context, itemId, false);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
            }
        }
    }

    /**
     * Starts this card after another one was stopped. It records this speaker, position and id as
     * active before the asynchronous prepare, so a second tap during buffering reaches the stop
     * branch of setClickBtnPlay. A non-null url becomes the fallback source; otherwise the content
     * URI path is used.
     */
    private void handleAudioFilePlaying(Context context, ImageButton speakerButton, String itemId, File audioFile, String url, int position) {
        if (audioFile.exists()) {
            try {
                MyJokeRecyclerAdapter.speakerActive = speakerButton;
                MyJokeRecyclerAdapter.positionActive = position;
                MyJokeRecyclerAdapter.idJokeActive = itemId;
                Uri myUri = FileProvider.getUriForFile(context, "es.dravonix.app.juasapp.provider", audioFile);
                if (context instanceof Activity && !((Activity) context).isFinishing() && !Utils.isDestroyed((Activity) context)) {
                    try {
                        MyJokeRecyclerAdapter.loading.show();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                String finalUrl = url != null ? url : myUri.getPath();
                startPlayer(speakerButton, audioFile, finalUrl, context, itemId, false);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Play handler for cards with a local copy. It toggles on MyJokeRecyclerAdapter.speakerActive:
     * null starts this card, the same button stops it, and a different button stops that one and
     * starts this one.
     */
    private void setClickBtnPlay(Bromas broma, int position, File audioFile2) {
        mLocalBtnSpeaker.setOnClickListener(view -> {
            try {
                // The analytics event is sent before any playback change, for starts and stops
                // alike. A JSON error is only recorded and does not block the click.
                JSONObject params = new JSONObject();
                params.put("MKT_idBroma", broma.itemId);
                params.put("MKT_Dial", broma.dialplan);
                sendEventAnalyticsWithParams(context, "MKT_Mis_Bromas_Reproduccion", params);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            ImageButton speakerButton = (ImageButton) view;
            // Nothing is playing: this card is marked active, then the media copy, the app
            // Downloads copy and the public Downloads copy are tried in that order.
            if (MyJokeRecyclerAdapter.speakerActive == null) {
                MyJokeRecyclerAdapter.speakerActive = speakerButton;
                MyJokeRecyclerAdapter.positionActive = position;
                MyJokeRecyclerAdapter.idJokeActive = broma.itemId;

                File audioFile1 = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");

                File audioFile = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");

                if (audioFile2.exists()) {
                    handleAudioFileNotPlaying(audioFile2, broma.itemId, context, speakerButton);
                } else if (audioFile1.exists()) {
                    handleAudioFileNotPlaying(audioFile1, broma.itemId, context, speakerButton);
                } else {
                    // The public copy is the last resort even if it does not exist;
                    // handleAudioFileNotPlaying then does nothing.
                    handleAudioFileNotPlaying(audioFile, broma.itemId, context, speakerButton);
                }
            } else if (MyJokeRecyclerAdapter.speakerActive == speakerButton) {
                // Same button tapped: stop and reset the shared player so it returns to idle and
                // can take a new source. Then the screen may sleep again and the active slots are
                // cleared; -1 and an empty id mean nothing is playing.
                if (MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
                    MyJokeRecyclerAdapter.mediaPlayer.stop();
                }
                MyJokeRecyclerAdapter.mediaPlayer.reset();
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                speakerButton.setImageResource(R.drawable.speaker);
                MyJokeRecyclerAdapter.speakerActive = null;
                MyJokeRecyclerAdapter.positionActive = -1;
                MyJokeRecyclerAdapter.idJokeActive = "";
            } else {
                // Another card is active: it is stopped and its icon restored before this card
                // starts. handleAudioFilePlaying then moves the active slots to this card.
                if (MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
                    MyJokeRecyclerAdapter.mediaPlayer.stop();
                }
                MyJokeRecyclerAdapter.mediaPlayer.reset();
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                MyJokeRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
                // With a server URL, the .wav under DataStore.filePath is tried first, then the
                // app Downloads copy, then the media copy. The URL stays the fallback source in
                // every case.
                if (!broma.url.equalsIgnoreCase("")) {
                    File audioFile = new File(filePath + "bromas/" + broma.itemId + ".wav");

                    File audioFile1 = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");

                    File localFileMedia = context.getExternalMediaDirs().length > 0 ?
                            new File(context.getExternalMediaDirs()[0] + "/jokes/" + broma.itemId + ".mp3") :
                            new File(context.getFilesDir() + "/jokes/" + broma.itemId + ".mp3");

                    if (audioFile.exists()) {
                        handleAudioFilePlaying(context, speakerButton, broma.itemId, audioFile, broma.url, position);
                    } else if (audioFile1.exists()) {
                        handleAudioFilePlaying(context, speakerButton, broma.itemId, audioFile1, broma.url, position);
                    } else {
                        handleAudioFilePlaying(context, speakerButton, broma.itemId, localFileMedia, broma.url, position);
                    }
                } else {
                    // Without a URL the order matches the first-play branch: media copy, app
                    // Downloads copy, public Downloads copy, with the content URI path as
                    // fallback.
                    File localFileMedia = context.getExternalMediaDirs().length > 0 ?
                            new File(context.getExternalMediaDirs()[0] + "/jokes/" + broma.itemId + ".mp3") :
                            new File(context.getFilesDir() + "/jokes/" + broma.itemId + ".mp3");

                    File audioFile1 = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");

                    File audioFile = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");

                    if (localFileMedia.exists()) {
                        handleAudioFilePlaying(context, speakerButton, broma.itemId, localFileMedia, null, position);
                    } else if (audioFile1.exists()) {
                        handleAudioFilePlaying(context, speakerButton, broma.itemId, audioFile1, null, position);
                    } else {
                        handleAudioFilePlaying(context, speakerButton, broma.itemId, audioFile, null, position);
                    }
                }
            }
        });
    }

    /**
     * Voicemail stamp handler. It first stops any speaker playback, then toggles on idJokeActive:
     * empty starts this joke, the same id stops it, and another id stops that voicemail and starts
     * this one. contestadorActive keeps the playing voicemail image so its icon can be restored
     * later.
     */
    private void setClickBtnContestador(Bromas broma, boolean enableContestador, int position, File audioFile2) {
        mImageView1.setOnClickListener(v -> {
            if (broma.contestador && enableContestador) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("MKT_idBroma", broma.itemId);
                    params.put("MKT_Dial", broma.dialplan);
                    sendEventAnalyticsWithParams(context, "MKT_Reproduccion_Contestador", params);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ImageView contestadorButton = (ImageView) v;

                // Speaker and voicemail share one player, so speaker playback is stopped and its
                // slots cleared first. This also empties idJokeActive, which sends the code into
                // the start branch below.
                if (MyJokeRecyclerAdapter.speakerActive != null) {
                    if (MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
                        MyJokeRecyclerAdapter.mediaPlayer.stop();
                    }
                    MyJokeRecyclerAdapter.mediaPlayer.reset();
                    ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    MyJokeRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
                    MyJokeRecyclerAdapter.speakerActive = null;
                    MyJokeRecyclerAdapter.positionActive = -1;
                    MyJokeRecyclerAdapter.idJokeActive = "";
                }

                if (MyJokeRecyclerAdapter.idJokeActive == null || MyJokeRecyclerAdapter.idJokeActive.isEmpty()) {
                    MyJokeRecyclerAdapter.positionActive = position;
                    MyJokeRecyclerAdapter.contestadorActive = contestadorButton;
                    MyJokeRecyclerAdapter.idJokeActive = broma.itemId;

                    // The loading dialog is skipped when nothing can play, that is when there is
                    // no URL and no media copy.
                    if (broma.url.equalsIgnoreCase("") && !audioFile2.exists()) {

                    } else {
                        if (!((Activity)context).isFinishing() && !Utils.isDestroyed((Activity) context)) {
                            try {
                                MyJokeRecyclerAdapter.loading.show();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }

                    // With a URL, Player plays the cached mp3 under DataStore.filePath if it
                    // exists and streams the URL otherwise. Without a URL only the media copy can
                    // play, through its content URI path.
                    if (!broma.url.equalsIgnoreCase("")) {
                        startPlayer(null, new File(filePath + "bromas/" + broma.itemId + ".mp3"), broma.url, context, broma.itemId, true);
                    } else {
                        if (audioFile2.exists()) {
                            try {
                                Uri myUri = FileProvider.getUriForFile(context, "es.dravonix.app.juasapp.provider", audioFile2);
                                startPlayer(null, audioFile2, myUri.getPath(), context, broma.itemId, true);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                            }
                        }
                    }
                    // The stop icon is set at once, before preparing finishes. If preparing fails,
                    // Player restores the play icon through contestadorActive.
                    contestadorButton.setImageResource(R.drawable.contestador_stop);
                    MyJokeRecyclerAdapter.contestadorActive = contestadorButton;
                } else {
                    // Same voicemail tapped again: stop and reset the player, restore the play
                    // icon and clear the active slots.
                    if (MyJokeRecyclerAdapter.idJokeActive.equals(broma.itemId)) {
                        if (MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
                            MyJokeRecyclerAdapter.mediaPlayer.stop();
                        }
                        MyJokeRecyclerAdapter.mediaPlayer.reset();
                        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        contestadorButton.setImageResource(R.drawable.contestador_play);
                        MyJokeRecyclerAdapter.contestadorActive = null;
                        MyJokeRecyclerAdapter.positionActive = -1;
                        MyJokeRecyclerAdapter.idJokeActive = "";
                    } else {
                        // A different voicemail is active: its image is reset through
                        // contestadorActive, and this joke takes the id slot before starting.
                        if (MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
                            MyJokeRecyclerAdapter.mediaPlayer.stop();
                        }
                        MyJokeRecyclerAdapter.mediaPlayer.reset();
                        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        MyJokeRecyclerAdapter.contestadorActive.setImageResource(R.drawable.contestador_play);
                        MyJokeRecyclerAdapter.idJokeActive = broma.itemId;

                        if (broma.url.equalsIgnoreCase("") && !audioFile2.exists()) {

                        } else {
                            if (!((Activity)context).isFinishing() && !Utils.isDestroyed((Activity) context)) {
                                try {
                                    MyJokeRecyclerAdapter.loading.show();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        }

                        if (!broma.url.equalsIgnoreCase("")) {
                            startPlayer(null, new File(filePath + "bromas/" + broma.itemId + ".mp3"), broma.url, context, broma.itemId, true);
                        } else {
                            if (audioFile2.exists()) {
                                try {
                                    Uri myUri = FileProvider.getUriForFile(context, "es.dravonix.app.juasapp.provider", audioFile2);
                                    startPlayer(null, audioFile2, myUri.getPath(), context, broma.itemId, true);
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception(e.getLocalizedMessage()));
                                }
                            }
                        }
                        contestadorButton.setImageResource(R.drawable.contestador_stop);
                        MyJokeRecyclerAdapter.contestadorActive = contestadorButton;
                    }
                }
            }
        });
    }

    /**
     * Server-side voicemail state. The record controls keep their space but are invisible, the
     * generate controls are removed, and the stamp shows the play icon that setClickBtnContestador
     * makes tappable.
     */
    private void handleContestadorJoke() {
        setVisibilityForViews(View.INVISIBLE, mLayoutControls);
        setVisibilityForViews(View.GONE, mImageGenerator, mImageButtonGenerator);
        setVisibilityForViews(View.VISIBLE, mStamp_layout, mFrameLayout, mImageView1);
        mImageView1.setImageResource(R.drawable.contestador_play);
    }

    /**
     * Shows a stamp by making the column, the overlay frame and the image visible, then setting
     * the image. Exceptions are recorded instead of thrown, so a failing view cannot stop the
     * bind.
     */
    private void configureViews(View column, View contestada, ImageView stampImage, int stampResource) {
        try {
            column.setVisibility(View.VISIBLE);
            contestada.setVisibility(View.VISIBLE);
            stampImage.setVisibility(View.VISIBLE);
            stampImage.setImageResource(stampResource);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The recording was not kept. Controls are hidden and the stamp area is shown, but the dated
     * image is set while staying invisible. Unless the joke is already removed, the server audio
     * is deleted on a new thread. recordDeleteTaskError runs only if creating or starting that
     * thread throws.
     */
    private void handleNonRecordedJoke(Context context, Bromas broma) {
        setVisibilityForViews(View.INVISIBLE, mLayoutControls, mImageButtonGenerator);
        setVisibilityForViews(View.VISIBLE, mStamp_layout, mFrameLayout);
        mImageView1.setVisibility(View.INVISIBLE);
        mImageView1.setImageResource(R.drawable.dated);
        if (!broma.removed) {
            try {
                new Thread(() -> DeleteTaskDao.DeleteTaskAudio(broma.itemId, context)).start();
            } catch (Exception e) {
                recordDeleteTaskError(context, e, broma.itemId);
            }
        }
    }

    /**
     * Handles a joke whose recording is not generated yet. Without join, it either shows the
     * generate controls (with autogenerate_after_play) or requests generation at once. With join,
     * jokes created at or before the constant behave the same way. Newer ones with a usable URL
     * show the controls and start a local download; the rest get every control hidden.
     */
    private void handleNonGeneratedJoke(Context context, Bromas broma, boolean join, boolean REC_LOCAL, boolean autogenerate_after_play) {
        if (!join) {
            if (autogenerate_after_play) {
                showLegalControls();
            } else {
                generateJoke(broma);
            }
            return;
        }

        // Example: fechaCreate equal to the constant gives 0 and takes the same path as the
        // non-join case; one more gives 1 and falls through to the URL checks.
        int epochConst = (int) 1594649265L;
        if ((broma.fechaCreate - epochConst) <= 0) {
            if (autogenerate_after_play) {
                showLegalControls();
            } else {
                generateJoke(broma);
            }
        } else if (!broma.url.contains("dev/null") && !broma.url.isEmpty()) {
            setVisibilityForViews(View.VISIBLE, mLayoutContentControls, mLayoutControls);
            setVisibilityForViews(View.GONE, mImageGenerator, mImageButtonGenerator);
            DownloadLocalTask downloadLocalTask = new DownloadLocalTask(broma.url, broma.itemId, REC_LOCAL, context);
            downloadLocalTask.execute();
        } else {
            hideAllControls();
        }
    }

    /**
     * mLayoutContentControls and mLayoutControls are the same view, so the later INVISIBLE
     * overrides GONE and the row keeps its space. The stamp image is hidden as well.
     */
    private void hideAllControls() {
        mLayoutContentControls.setVisibility(View.GONE);
        mImageButtonGenerator.setVisibility(View.GONE);
        mImageGenerator.setVisibility(View.GONE);
        mLayoutControls.setVisibility(View.INVISIBLE);
        mImageView1.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows only the generate control and its layout, so the user has to confirm through
     * showGenerateDialog. The shared controls view ends up INVISIBLE, because that call comes
     * after GONE.
     */
    private void showLegalControls() {
        mLayoutContentControls.setVisibility(View.GONE);
        mLayoutControls.setVisibility(View.INVISIBLE);
        mImageGenerator.setVisibility(View.VISIBLE);
        mImageButtonGenerator.setVisibility(View.VISIBLE);
        mImageView1.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the controls and asks the server to generate the recording on a plain thread, with no
     * dialog. This method makes no change to the card after the request and does not set
     * broma.generated.
     */
    private void generateJoke(Bromas broma) {
        mLayoutContentControls.setVisibility(View.VISIBLE);
        mImageButtonGenerator.setVisibility(View.GONE);
        mImageView1.setVisibility(View.GONE);
        mImageGenerator.setVisibility(View.GONE);
        mLayoutControls.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    GenerateTaskDao.GenerateTask(broma.itemId, context);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }.start();
    }

    /**
     * The recording exists on the server. Controls are visible with the speaker, share and
     * download buttons enabled and their default icons, and the stamp area is made invisible.
     */
    private void handleGeneratedJoke() {
        setVisibilityForViews(View.VISIBLE, mLayoutContentControls, mLayoutControls);
        setVisibilityForViews(View.GONE, mImageGenerator, mImageButtonGenerator);
        mLocalBtnSpeaker.setEnabled(true);
        mLocalBtnSpeaker.setImageResource(R.drawable.speaker);
        mImageButtonShare.setEnabled(true);
        mImageButtonShare.setImageResource(R.drawable.share_button);
        mImageButtonDownload.setEnabled(true);
        mImageButtonDownload.setImageResource(R.drawable.descarga);
        resetVisibilityForGenerated();
    }

    /**
     * The stamp views are hidden with INVISIBLE, not GONE, so the card keeps the same height as a
     * stamped card.
     */
    private void resetVisibilityForGenerated() {
        try {
            mStamp_layout.setVisibility(View.INVISIBLE);
            mFrameLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Play handler for server-side cards, with the same three-way toggle on speakerActive as
     * setClickBtnPlay. It plays the cached mp3 under DataStore.filePath, else the app Downloads
     * path, and Player streams broma.url when the chosen file is missing. With an empty URL no
     * playback is started.
     */
    private void handleSpeakerButtonClick(View v, Bromas broma, Context context, int position) {
        try {
            ImageButton speakerButton = (ImageButton) v;
            if (MyJokeRecyclerAdapter.speakerActive == null) {
                MyJokeRecyclerAdapter.speakerActive = speakerButton;
                MyJokeRecyclerAdapter.positionActive = position;
                MyJokeRecyclerAdapter.idJokeActive = broma.itemId;

                if (!broma.url.equalsIgnoreCase("")) {
                    File mediaFile = new File(filePath + "bromas/" + broma.itemId + ".mp3");
                    if (mediaFile.exists()) {
                        if (!((Activity) context).isFinishing() && !Utils.isDestroyed((Activity) context)) {
                            try {
                                MyJokeRecyclerAdapter.loading.show();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        startPlayer(speakerButton, mediaFile, broma.url, context, broma.itemId, false);
                    } else {
                        File localFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");
                        if (!((Activity) context).isFinishing() && !Utils.isDestroyed((Activity) context)) {
                            try {
                                MyJokeRecyclerAdapter.loading.show();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                        startPlayer(speakerButton, localFile, broma.url, context, broma.itemId, false);
                    }
                }
            } else if (MyJokeRecyclerAdapter.speakerActive == speakerButton) {
                if (MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
                    MyJokeRecyclerAdapter.mediaPlayer.stop();
                }
                MyJokeRecyclerAdapter.mediaPlayer.reset();
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                speakerButton.setImageResource(R.drawable.speaker);
                MyJokeRecyclerAdapter.speakerActive = null;
                MyJokeRecyclerAdapter.positionActive = -1;
                MyJokeRecyclerAdapter.idJokeActive = "";
            } else {
                // Switching from another card: unlike the first-play branch, no loading dialog is
                // shown, and speakerActive stays on the old button until Player sets it after a
                // successful prepare.
                if (MyJokeRecyclerAdapter.mediaPlayer.isPlaying()) {
                    MyJokeRecyclerAdapter.mediaPlayer.stop();
                }
                MyJokeRecyclerAdapter.mediaPlayer.reset();
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                MyJokeRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
                MyJokeRecyclerAdapter.positionActive = position;
                MyJokeRecyclerAdapter.idJokeActive = broma.itemId;

                if (!broma.url.equalsIgnoreCase("")) {
                    File mediaFile = new File(filePath + "bromas/" + broma.itemId + ".mp3");
                    if (mediaFile.exists()) {
                        startPlayer(speakerButton, mediaFile, broma.url, context, broma.itemId, false);
                    } else {
                        File localFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), broma.itemId + ".mp3");
                        startPlayer(speakerButton, localFile, broma.url, context, broma.itemId, false);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Applies one visibility value to each view passed. An empty argument list does nothing.
     */
    private void setVisibilityForViews(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Reports a failed delete twice: a Crashlytics exception tagged with the joke id, and an
     * analytics event that carries the id and the error text.
     */
    private void recordDeleteTaskError(Context context, Exception e, String itemId) {
        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DeleteTask:" + itemId));
        try {
            JSONObject params = new JSONObject();
            params.put("MKT_idBroma", itemId);
            params.put("Error_Message", e.getLocalizedMessage());
            sendEventAnalyticsWithParams(context, "Error_DeleteTask2", params);
        } catch (JSONException err) {
            FirebaseCrashlytics.getInstance().recordException(err);
        }
    }

    /**
     * Asks the user to confirm generation. It builds the dialog inside runOnUiThread, whatever
     * thread calls it. On confirm, a new thread calls GenerateTaskDao.GenerateTask. Only if that
     * call returns without throwing is the joke marked generated, the generate control hidden and
     * a speaker click posted, which starts playback through the speaker's current handler.
     */
    public void showGenerateDialog(final Context context, final Bromas broma, final LinearLayout imageButtonGenerator, final ImageButton mLocalBtnSpeaker, final Boolean show_ad_clause, final Boolean join) {
        ((Activity) context).runOnUiThread(() -> {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, 5);
            // With show_ad_clause, the ad clause text comes first on its own line, followed by the
            // confirmation text rendered from HTML; otherwise only the confirmation text is used.
            String msg = show_ad_clause ? context.getString(R.string.ad_clause) + "\n" + Utils.fromHtml(context.getString(R.string.confirmGenerateTask)) : "" + Utils.fromHtml(context.getString(R.string.confirmGenerateTask));
            alertDialogBuilder.setMessage(msg).setCancelable(false).setTitle(R.string.generateRecord);
            alertDialogBuilder.setPositiveButton(context.getString(R.string.continuar), (dialog, id) -> {
                JSONObject params;
                try {
                    params = new JSONObject();
                    params.put("MKT_idBroma", broma.itemId);
                    sendEventAnalyticsWithParams(context, "MKT_Legales_Generar_Grabacion", params);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                final String idTask = broma.itemId;
                new Thread() {
                    public void run() {
                        try {
                            GenerateTaskDao.GenerateTask(idTask, context);
                            broma.generated = true;
                            ((Activity) context).runOnUiThread(() -> {
                                imageButtonGenerator.setVisibility(View.INVISIBLE);
                                // Joined accounts keep the controls row gone after generating;
                                // other accounts show it.
                                if (join) {
                                    mLayoutControls.setVisibility(View.GONE);
                                } else {
                                    mLayoutControls.setVisibility(View.VISIBLE);
                                }
                            });
                            ((Activity) context).runOnUiThread(mLocalBtnSpeaker::performClick);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }.start();
            });
            alertDialogBuilder.setNegativeButton(context.getString(R.string.back), (dialog, id) -> dialog.cancel());

            AlertDialog alertDialog = alertDialogBuilder.create();
            // The dialog is not shown for a finishing Activity. LinkMovementMethod on the message
            // view makes links in the HTML text tappable.
            if (!((Activity) context).isFinishing()) {
                alertDialog.show();
            }
            TextView view = (TextView) alertDialog.findViewById(android.R.id.message);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        });
    }

    /**
     * Each playback in this class goes through here. Callers must leave the shared player idle,
     * either never used or reset, because setDataSource fails in any other state.
     */
    private void startPlayer(ImageButton speaker, File mediaFile, String URL_REC, Context context, String idJoke, boolean contestador) {
        new Player(speaker, mediaFile, URL_REC, context, idJoke, contestador).execute();
    }

    /**
     * Prepares MyJokeRecyclerAdapter.mediaPlayer on a worker thread and starts it on the UI
     * thread. The local file is used if it exists, otherwise URL_REC; if preparing the first
     * choice fails, the player is reset and URL_REC is tried. For voicemail playback button is
     * null, and the caller tracks the image through contestadorActive.
     */
    private static class Player extends AsyncTask<String, Void, Boolean> {
        /**
         * Written by doInBackground and read by onPostExecute. This flag, not the Boolean result,
         * decides between starting playback and the failure path, because doInBackground returns
         * null.
         */
        boolean prepared = false;
        private ProgressDialog progress;
        Context context;
        ImageButton button;
        File mediaFile;
        String URL_REC = "";
        String idJoke = "";
        boolean contestador;

        public Player(ImageButton speaker, File mediaFile, String URL, Context context, String idJoke, boolean contestador) {
            this.progress = new ProgressDialog(context);
            this.context = context;
            this.button = speaker;
            this.mediaFile = mediaFile;
            this.URL_REC = URL;
            this.idJoke = idJoke;
            this.contestador = contestador;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The buffering dialog is shown only while the Activity is alive.
            if (!((Activity) context).isFinishing() && !Utils.isDestroyed((Activity) context)) {
                if (this.progress != null) {
                    this.progress.setMessage(context.getResources().getString(R.string.buffering));
                    this.progress.show();
                }
            }
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            try {
                // Whether the file exists is checked here on the worker thread, not at click time.
                if (mediaFile.exists()) {
                    MyJokeRecyclerAdapter.mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
                } else {
                    MyJokeRecyclerAdapter.mediaPlayer.setDataSource(URL_REC);
                }
                MyJokeRecyclerAdapter.mediaPlayer.prepare();
                prepared = true;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                try {
                    // reset puts the player back into the idle state, which setDataSource requires
                    // after a failed attempt.
                    MyJokeRecyclerAdapter.mediaPlayer.reset();
                    MyJokeRecyclerAdapter.mediaPlayer.setDataSource(URL_REC);
                    MyJokeRecyclerAdapter.mediaPlayer.prepare();
                    prepared = true;
                } catch (Exception e1) {
                    FirebaseCrashlytics.getInstance().recordException(e1);
                    try {
                        JSONObject params = new JSONObject();
                        params.put("MKT_URL", URL_REC);
                        params.put("MKT_idBroma", idJoke);
                        params.put("Error_Message", e1.getLocalizedMessage());
                        sendEventAnalyticsWithParams(context, "Error_PlayingFile", params);
                    } catch (JSONException e2) {
                        FirebaseCrashlytics.getInstance().recordException(e2);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progress != null && progress.isShowing()) {
                try {
                    progress.dismiss();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            // On success, the player uses the music stream. Speakerphone is switched on and the
            // music volume is raised to its maximum with FLAG_REMOVE_SOUND_AND_VIBRATE, then
            // playback starts and the window is kept awake until a stop handler clears the flag.
            if (prepared) {
                AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
                MyJokeRecyclerAdapter.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                MyJokeRecyclerAdapter.mediaPlayer.start();
                // A voicemail Player without a button leaves the icon to the caller, which already
                // set the stop image.
                if (button != null) {
                    if (contestador) {
                        button.setImageResource(R.drawable.contestador_stop);
                        MyJokeRecyclerAdapter.contestadorActive = button;
                    } else {
                        button.setImageResource(R.drawable.speaker_off);
                        MyJokeRecyclerAdapter.speakerActive = button;
                    }
                }
                ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // On failure, the loading dialog shown by the click handlers is dismissed, the
                // failure is logged and the user is told. Then every active slot is cleared and
                // the player reset, so the next tap starts from idle.
                if (MyJokeRecyclerAdapter.loading != null && MyJokeRecyclerAdapter.loading.isShowing()) {
                    try {
                        MyJokeRecyclerAdapter.loading.dismiss();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                try {
                    JSONObject params = new JSONObject();
                    params.put("MKT_URL", URL_REC);
                    params.put("MKT_idBroma", idJoke);
                    sendEventAnalyticsWithParams(context, "Error_PlayingFile", params);
                }
                catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                MyJokeViewHolderUtils.showAlertDialog(context, context.getString(R.string.cannotplay));
                if (button != null){
                    if (contestador) {
                        button.setImageResource(R.drawable.contestador_play);
                    } else {
                        button.setImageResource(R.drawable.speaker);
                    }
                } else if (contestador && MyJokeRecyclerAdapter.contestadorActive != null) {
                    // Voicemail playback passes no button; its icon is the active voicemail one.
                    MyJokeRecyclerAdapter.contestadorActive.setImageResource(R.drawable.contestador_play);
                }
                MyJokeRecyclerAdapter.speakerActive = null;
                MyJokeRecyclerAdapter.contestadorActive = null;
                MyJokeRecyclerAdapter.positionActive = -1;
                MyJokeRecyclerAdapter.idJokeActive = "";
                MyJokeRecyclerAdapter.mediaPlayer.reset();
                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Queues a DownloadManager download of the joke audio into the app's Downloads folder as
     * <itemId>.mp3 and polls it from a separate thread. doInBackground returns right after
     * starting that thread, so onPostExecute runs before the download ends and does nothing.
     */
    private static class DownloadLocalTask extends AsyncTask<Void, Void, Void> {
        private String url;
        private String itemId;
        private Boolean rec_local;
        private Context context;

        public DownloadLocalTask(String url, String itemId, Boolean rec_local, Context context) {
            this.url = url;
            this.itemId = itemId;
            this.rec_local = rec_local;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String URL = url;
            String idTask = itemId;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL));
            request.setDescription("Downloading audio");
            request.setTitle("JuasApp");
            request.setVisibleInDownloadsUi(false);
            request.allowScanningByMediaScanner();

            // The same path that setDestinationInExternalFilesDir gives below; the poller copies
            // from it after success.
            File audioFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + itemId + ".mp3");

            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, itemId + ".mp3");

            // Copy target, resolved by MyJokeViewHolderUtils.getFilePath before the download
            // starts.
            File fileCache = new File(MyJokeViewHolderUtils.getFilePath(context, itemId));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadID = manager.enqueue(request);
            SharedPreferences pref_recsdk = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit_pref_recsdk = pref_recsdk.edit();
            // descargando<id> is set as soon as the request is queued, before any bytes arrive.
            edit_pref_recsdk.putBoolean("descargando" + idTask, true);
            edit_pref_recsdk.apply();
            // Polls the download every 10 seconds until it has completed
            new Thread(() -> {
                boolean downloading = true;
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadID);
                    Cursor cursor = null;
                    try {
                        Thread.sleep(10000);
                        cursor = manager.query(q);
                        if (!cursor.moveToFirst()) {
                            // The download was removed, by the user or the system: nothing left to
                            // poll.
                            cursor.close();
                            break;
                        }
                        // Success sets descargado<id>, which setCard reads to skip further
                        // downloads. It then copies the file to the cache path and removes the id
                        // from arrayGrabaciones. A new HashSet is written because the set returned
                        // by getStringSet must not be changed in place.
                        if (cursor.getCount() >= 1 && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            downloading = false;
                            SharedPreferences pref_recsdk1 = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit_pref_recsdk1 = pref_recsdk1.edit();
                            edit_pref_recsdk1.putBoolean("descargado" + idTask, true);
                            edit_pref_recsdk1.apply();
                            try {
                                MyJokeViewHolderUtils.copy(audioFile, fileCache);
                            } catch (IOException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            Set<String> set = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).getStringSet("arrayGrabaciones", new HashSet<>());
                            Set<String> newStr = new HashSet<>(set);
                            newStr.remove(itemId);
                            edit_pref_recsdk1.putStringSet("arrayGrabaciones", newStr);
                            edit_pref_recsdk1.apply();
                            // With rec_local, the server copy is deleted once the local one
                            // exists, then a download analytics event is sent. A delete failure is
                            // reported but does not prevent the event.
                            if (rec_local) {
                                try {
                                    DeleteTaskDao.DeleteTaskAudio(idTask, context);
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DeleteTask:" + idTask));
                                    try {
                                        JSONObject params = new JSONObject();
                                        params.put("Error_Message", e.getLocalizedMessage());
                                        sendEventAnalyticsWithParams(context, "Error_DeletingAudio", params);
                                    }
                                    catch (JSONException err) {
                                        FirebaseCrashlytics.getInstance().recordException(err);
                                    }
                                }
                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("MKT_idBroma", idTask);
                                    sendEventAnalyticsWithParams(context, "MKT_Mis_Bromas_Descarga", params);
                                } catch (JSONException err) {
                                    FirebaseCrashlytics.getInstance().recordException(err);
                                }
                            }
                        } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            // A failed download ends the loop after recording the id; nothing is
                            // retried or written to preferences.
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Download_Failed:" + idTask));
                            downloading = false;
                        }
                        // Pending, running and paused statuses reach this point, close the cursor
                        // and loop to sleep again.
                        cursor.close();
                    } catch (InterruptedException e) {
                        // An interrupted sleep is reported, but downloading stays true, so polling
                        // continues.
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Download_Catch:" + idTask));
                        try {
                            JSONObject params = new JSONObject();
                            params.put("Error_Message", idTask);
                            sendEventAnalyticsWithParams(context, "Error_Fichero_Descargado", params);
                        }
                        catch (JSONException err) {
                            FirebaseCrashlytics.getInstance().recordException(err);
                        }
                    }
                }
            }).start();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * User-requested download. It streams the joke URL with HttpURLConnection into the path from
     * getFilePathManual, following one redirect, and shows progress on the adapter's shared
     * mProgressDialog. success starts true and any exception clears it, which decides the final
     * message.
     */
    private static class DownloadFileAsync extends AsyncTask<String, String, String> {
        String surl;
        String itemid;
        String dir;
        boolean success;
        Context context;

        public DownloadFileAsync(Bromas broma, Context context) {
            surl = broma.url;
            itemid = broma.itemId;
            dir = MyJokeViewHolderUtils.getFilePathManual(context, itemid);
            success = true;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            if(!((Activity)context).isFinishing()) {
                try{
                    // The dialog is shown only if it is not already visible, so two downloads do
                    // not call show twice.
                    if(mProgressDialog != null && !mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                } catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);

                    try{
                        JSONObject params = new JSONObject();
                        params.put("MKT_idBroma", itemid);
                        params.put("Error_Message", e.getLocalizedMessage());
                        sendEventAnalyticsWithParams(context, "Error_DownloadindFileAsync", params);
                    }
                    catch (JSONException err) {
                        FirebaseCrashlytics.getInstance().recordException(err);
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                URL url = new URL(surl);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                // Only a 5-second read timeout is set; the connect timeout keeps its default.
                connection.setReadTimeout(5000);
                int responseCode = connection.getResponseCode();
                boolean redirect = false;

                // Only one hop is followed: a 301, 302 or 303 opens a new connection to the
                // Location header. No read timeout is set on that new connection.
                if(responseCode != HttpURLConnection.HTTP_OK){
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                }

                if (redirect) {
                    String newUrl = connection.getHeaderField("Location");
                    url = new URL(newUrl);
                    connection = (HttpURLConnection) url.openConnection();
                }

                connection.connect();
                // getContentLength returns the length from the response headers; it is the divisor
                // for the progress percentage.
                int lenghtOfFile = connection.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                // Both streams are closed when the transfer fails too.
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(dir)) {
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;

                    // Reads in 1024-byte chunks until end of stream. Example: 256000 of 512000
                    // bytes read publishes 50.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }
                    output.flush();
                }

            } catch (Exception e) {
                // Any failure, including a bad URL, a network error or a file write error, ends up
                // here and turns the final message into the error one.
                success = false;
                try{
                    JSONObject params = new JSONObject();
                    params.put("MKT_idBroma", itemid);
                    params.put("Error_Message", e.getLocalizedMessage());
                    sendEventAnalyticsWithParams(context, "Error_DownloadindFileAsync", params);
                }
                catch (JSONException err) {
                    FirebaseCrashlytics.getInstance().recordException(err);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Log.d("ANDRO_ASYNC", values[0]);
            // The percent string from publishProgress is parsed back to an int for the dialog.
            mProgressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (success) {
                try {
                    JSONObject params = new JSONObject();
                    params.put("MKT_idBroma", itemid);
                    sendEventAnalyticsWithParams(context, "MKT_Fichero_Descargado", params);
                }
                catch (JSONException err) {
                    FirebaseCrashlytics.getInstance().recordException(err);
                }
                // The success message adds a fixed path text that ends in <itemId>.mp3,
                // independent of dir.
                MyJokeViewHolderUtils.showAlertDialog(context, context.getString(R.string.downloadingSuccess) + "\n/Android/media/es.dravonix.app.juasapp/downloads/" + itemid + ".mp3");
            } else {
                MyJokeViewHolderUtils.showAlertDialog(context, context.getString(R.string.downloadingError));
            }
        }
    }

    /**
     * A null joke does nothing. Without a network connection the user gets the unable-to-connect
     * message and no task starts.
     */
    public void downloadAudio(Bromas broma, Context context) {
        if (broma != null) {
            if (isNetworkAvailable(context)) {
                final DownloadFileAsync downloadTask = new DownloadFileAsync(broma, context);

                downloadTask.execute();
            } else {
                MyJokeViewHolderUtils.showAlertDialog(context, context.getResources().getString(R.string.unableConnect));
            }
        }
    }

    /**
     * The annotation's request code must be the same as the code passed to requestPermissions so
     * EasyPermissions can match the grant to this method.
     */
    @AfterPermissionGranted(MyJokeRecyclerAdapter.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
    public void downloadTask(Bromas broma, Context context) {
        // From API 33 (TIRAMISU) the check uses READ_MEDIA_AUDIO. When it is missing, the joke and
        // this holder go to MainActivity.setPendingDownload before EasyPermissions asks, so
        // context must be MainActivity here. Older versions download without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (EasyPermissions.hasPermissions(context, Manifest.permission.READ_MEDIA_AUDIO)) {
                this.downloadAudio(broma, context);
            } else {
                MainActivity activity = (MainActivity) context;
                activity.setPendingDownload(broma, this);
                EasyPermissions.requestPermissions(activity, context.getString(R.string.permissions_required), MyJokeRecyclerAdapter.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO);
            }
        } else {
            this.downloadAudio(broma, context);
        }
    }
}
