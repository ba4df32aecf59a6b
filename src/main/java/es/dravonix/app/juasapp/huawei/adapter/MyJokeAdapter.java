/*
 * Backs a list of the user's jokes (Bromas), drawing each row with its picture, texts, a status
 * stamp and play, share, download and generate controls. One static MediaPlayer, together with the
 * static speakerActive, positionActive and idJokeActive, lets one recording play at a time across
 * all rows and adapter instances. Player prepares audio from a file saved by DownloadFileAsync, or
 * streams the URL when there is no such file. Generating and deleting a joke call the DAO on a
 * background thread and then update the list on the UI thread. The Activity must forward
 * permission results to onRequestPermissionsResult for downloads that needed the storage
 * permission.
 */
package es.dravonix.app.juasapp.huawei.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.BromaUILApplication;
import es.dravonix.app.juasapp.huawei.dao.DeleteTaskDao;
import es.dravonix.app.juasapp.huawei.dao.GenerateTaskDao;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.gcm.MyNotificationdialog;
import es.dravonix.app.juasapp.huawei.gcm.MyWebViewClient;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The ArrayAdapter is built on the same List instance held in jokes, so jokes.remove in the delete
 * flow changes the adapter's data directly, and notifyDataSetChanged then redraws it.
 */
public class MyJokeAdapter extends ArrayAdapter<Bromas> {

    /**
     * Fades an image in only the first time its URI is shown in this process. Later binds of the
     * same URI, such as when a row is recycled, show the image without the animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so every listener instance shares one record of URIs already
         * shown. Entries are added and never removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load gives a null bitmap, and then nothing is recorded or animated; the
            // error placeholder from the display options is shown instead.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Checking and adding happen in two separate steps, so the URI is recorded only
                // after its first fade-in of 500 ms has started.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Sets static fields shared by every instance (activity, loading, mediaPlayer), so building a
     * new adapter replaces the player and the Activity that all rows and stopAudio use. stopAudio
     * relies on these being set.
     */
    public MyJokeAdapter(Context context, List<Bromas> list, Activity activity, ListView listView) {
        super(context, R.layout.myjokeitem, list);
        this.adapter = this;
        this.context = context;
        MyJokeAdapter.activity = activity;
        this.jokes = list;
        this.list = listView;
        // The image loader is a process-wide singleton and must be configured before this call.
        this.imageLoader = ImageLoader.getInstance();
        // Rows show a stub while the picture loads, separate images for an empty URI and for a
        // failure, and caching in memory and on disk. Corners are rounded with a 20 px radius.
        this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(20)).build();
        this.animateFirstListener = new AnimateFirstDisplayListener();
        this.inflater = LayoutInflater.from(context);
        // Root folder for downloaded audio; DownloadFileAsync and the speaker click both build
        // <filepath>bromas/<itemId>.wav from it, which is how playback finds a downloaded copy.
        this.filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Juasapp/";
        // Download dialog. The horizontal style shows the percentage published by
        // DownloadFileAsync. Neither dialog can be cancelled by the user.
        this.mProgressDialog = new ProgressDialog(this.context);
        this.mProgressDialog.setMessage(this.context.getResources().getString(R.string.downloading));
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.mProgressDialog.setCancelable(false);
        // A second, static dialog that covers only audio start-up. It is shown by the speaker
        // click and dismissed by the prepared listener, by Player on failure or by stopAudio.
        loading = new ProgressDialog(this.context);
        loading.setCancelable(false);
        loading.setMessage(this.context.getResources().getString(R.string.downloading));
        // Stream type is set before any data source, as MediaPlayer needs for it to apply.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                Log.v("MediaPlayer", "Percent: " + i);
            }
        });
        // Runs when a recording ends on its own. It restores the icon, clears the playing state
        // and resets the player so the next setDataSource is accepted.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (speakerActive != null) {
                    speakerActive.setImageResource(R.drawable.speaker);
                    speakerActive = null;
                    idJokeActive = "";
                    MyJokeAdapter.mediaPlayer.reset();
                    // Keeping the screen on is added when playback starts in
                    // Player.onPostExecute. Every stop path clears it.
                    MyJokeAdapter.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // positionActive is still the finished row here and is set to -1 only
                    // afterwards, so the share dialog gets the right joke.
                    showShareDialog(context, positionActive);
                    positionActive = -1;
                }
            }
        });
        // Dismisses the loading dialog from the speaker click once the player reports it is ready.
        // The try guards against dismissing a dialog whose window is gone.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds one row. Listeners take position from the method argument and read jokes.get(position)
     * when they fire, so they act on the row's joke at that moment rather than on the joke field.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new view finds each child once and stores the holder as its tag. A recycled view takes
        // back the holder, and every visibility and listener below is set again because the old
        // values belong to another joke.
        if (view == null) {
            Log.v("getView", "new view on position: " + position);
            // No parent is passed, so the root layout params in the XML are ignored; the row
            // height is set in code further down.
            view = this.inflater.inflate(R.layout.myjokeitem, null);
            viewHolder = new ViewHolder();
            viewHolder.textName = (TextView) view.findViewById(R.id.textName);
            viewHolder.textName.setTypeface(Utils.getLatoFontRegular(this.context));
            viewHolder.textTitle = (TextView) view.findViewById(R.id.textTitle);
            viewHolder.textTitle.setTypeface(Utils.getLatoFontRegular(this.context));
            viewHolder.textDate = (TextView) view.findViewById(R.id.textDate);
            viewHolder.textDate.setTypeface(Utils.getLatoFontRegular(this.context));
            viewHolder.image = (ImageView) view.findViewById(R.id.image);
            viewHolder.layoutCaja = (LinearLayout) view.findViewById(R.id.jokeBox);
            viewHolder.lyt_general = (RelativeLayout) view.findViewById(R.id.lyt_general);
            viewHolder.layoutControls = (LinearLayout) view.findViewById(R.id.layoutRecordControls);
            viewHolder.imageButtonGenerator = (LinearLayout) view.findViewById(R.id.imageButtonGenerator);
            viewHolder.LocalbtnSpeaker = (ImageButton) view.findViewById(R.id.imageButtonSpeaker);
            viewHolder.imageButtonShare = (ImageButton) view.findViewById(R.id.imageButtonShare);
            viewHolder.imageButtonDownload = (ImageButton) view.findViewById(R.id.imageButtonDownload);
            viewHolder.stamp_layout = (LinearLayout) view.findViewById(R.id.stamp_layout);
            viewHolder.fl = (FrameLayout) view.findViewById(R.id.nocontestada);
            viewHolder.imageView1 = (ImageView) view.findViewById(R.id.imageView1);
            viewHolder.layoutContentControls = (RelativeLayout) view.findViewById(R.id.layoutContentControls);
            viewHolder.imageGenerator = (ImageButton) view.findViewById(R.id.imageGenerator);
            viewHolder.lyt_central = (LinearLayout) view.findViewById(R.id.lyt_central);
            view.setTag(viewHolder);
        } else {
            Log.v("getView", "recycle view on position: " + position);
            viewHolder = (ViewHolder) view.getTag();
        }
        // Final copy of the holder, needed because anonymous listeners can only capture final
        // locals.
        final ViewHolder tViewHolder = viewHolder;
        // This field is overwritten on every bind, so it is only valid for the rest of this call.
        this.joke = this.jokes.get(position);
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        int height;
        // From API 13 the size comes from getSize; older versions use the deprecated getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            defaultDisplay.getSize(point);
            height = point.y;
        } else {
            height = defaultDisplay.getHeight();
        }
        // Row height is a fraction of the screen height; with a 1920 px screen and a factor of
        // 0.25, a row is 480 px.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * DataStore.JOKE_ROW_HEIGHT));
        viewHolder.layoutCaja.setLayoutParams(layoutParams);
        // Ad rows only hide the joke content and the stamp; no texts are bound for them, and the
        // listeners a recycled joke row left are cleared.
        if (!this.joke.isAd) {
            viewHolder.lyt_central.setVisibility(View.VISIBLE);
            viewHolder.stamp_layout.setVisibility(View.VISIBLE);
            // A long press asks to delete the joke. Returning true consumes the event, so the
            // plain click listener does not also run.
            viewHolder.lyt_general.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    showDeleteDialog(context, position, adapter);
                    return true;
                }
            });
            // A plain tap only acts on removed jokes; for other jokes it does nothing.
            viewHolder.lyt_general.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Bromas broma = jokes.get(position);
                    String language = Locale.getDefault().getLanguage();
                    if (broma.removed) {
                        if (Utils.isNetworkAvailable(context)) {
                            // The device language is appended as country; with language "es" the
                            // page loaded is broma.url + "&country=es". The dialog shows it in a
                            // web view.
                            new MyNotificationdialog(context, R.style.NotificationDialogStyle, "", broma.url + "&country=" + language, "url/ext", R.layout.notification_dialog, R.id.notification_dialog_rl_url, R.id.notification_dialog_rl_text, R.id.notification_dialog_rl_progress, R.id.notification_url_dialog_webview, R.id.notification_dialog_text_title, R.id.notification_dialog_text_desc, R.id.notification_dialog_text_btn, new MyWebViewClient(context, null, activity));
                            return;
                        }
                        // Without a network, the removed joke's destino is filled into the
                        // phoneBanned string and shown in an alert.
                        showAlertDialog(context, String.format(context.getResources().getString(R.string.phoneBanned), broma.destino));
                    }
                }
            });
            // The image loader cancels any earlier load still aimed at this recycled ImageView
            // before it starts the new one.
            this.imageLoader.displayImage(this.joke.pic, viewHolder.image, this.options, this.animateFirstListener);
            viewHolder.textName.setText(this.joke.nombre);
            viewHolder.textTitle.setText(this.joke.titulo);
            viewHolder.textDate.setText(this.joke.fecha);
            // A joke with no audio URL, or one that was removed, gets every control hidden or
            // disabled and a stamp. The dated stamp is the default, and the checks below may
            // replace it.
            if (this.joke.url.isEmpty() || this.joke.removed) {
                viewHolder.layoutControls.setVisibility(View.INVISIBLE);
                viewHolder.imageGenerator.setVisibility(View.GONE);
                viewHolder.imageButtonGenerator.setVisibility(View.GONE);
                viewHolder.LocalbtnSpeaker.setEnabled(false);
                viewHolder.LocalbtnSpeaker.setImageResource(R.drawable.speaker_disabled);
                viewHolder.imageButtonDownload.setEnabled(false);
                viewHolder.imageButtonDownload.setImageResource(R.drawable.descarga_disabled);
                viewHolder.imageButtonShare.setEnabled(false);
                viewHolder.imageButtonShare.setImageResource(R.drawable.fb_sharing_button_ic_disabled);
                try {
                    viewHolder.stamp_layout.setVisibility(View.VISIBLE);
                    viewHolder.fl.setVisibility(View.VISIBLE);
                    viewHolder.imageView1.setImageResource(R.drawable.dated);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Stamp order: removed wins, then queued but not yet returned shows running, then
                // returned shows failed. Otherwise the dated stamp stays.
                if (this.joke.removed) {
                    try {
                        viewHolder.stamp_layout.setVisibility(View.VISIBLE);
                        viewHolder.fl.setVisibility(View.VISIBLE);
                        viewHolder.imageView1.setImageResource(R.drawable.removed);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                } else if (this.joke.queued && !this.joke.returned) {
                    try {
                        viewHolder.stamp_layout.setVisibility(View.VISIBLE);
                        viewHolder.fl.setVisibility(View.VISIBLE);
                        viewHolder.imageView1.setImageResource(R.drawable.exec);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                } else if (this.joke.returned) {
                    try {
                        viewHolder.stamp_layout.setVisibility(View.VISIBLE);
                        viewHolder.fl.setVisibility(View.VISIBLE);
                        viewHolder.imageView1.setImageResource(R.drawable.failed);
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
            } else {
                // Audio exists but has not been generated yet: the generate button is shown and
                // the playback controls stay hidden until generation succeeds.
                if (!this.joke.generated) {
                    viewHolder.layoutControls.setVisibility(View.INVISIBLE);
                    viewHolder.imageButtonGenerator.setVisibility(View.VISIBLE);
                    viewHolder.imageGenerator.setVisibility(View.VISIBLE);
                    try {
                        viewHolder.stamp_layout.setVisibility(View.INVISIBLE);
                        viewHolder.fl.setVisibility(View.INVISIBLE);
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                    // The views are passed along so that showGenerateDialog can switch the row to
                    // its generated look without rebinding it.
                    viewHolder.imageGenerator.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            showGenerateDialog(context, position, tViewHolder.imageButtonGenerator, tViewHolder.layoutContentControls, tViewHolder.layoutControls, false, tViewHolder.LocalbtnSpeaker);
                        }
                    });
                } else {
                    // When Utils.getJoin() is true the whole control area is hidden, even for
                    // generated jokes.
                    if (Utils.getJoin()) {
                        viewHolder.layoutContentControls.setVisibility(View.GONE);
                    } else {
                        viewHolder.layoutContentControls.setVisibility(View.VISIBLE);
                        viewHolder.LocalbtnSpeaker.setVisibility(View.VISIBLE);
                        viewHolder.imageButtonShare.setVisibility(View.VISIBLE);
                        viewHolder.imageButtonDownload.setVisibility(View.VISIBLE);
                        viewHolder.layoutControls.setVisibility(View.VISIBLE);
                    }
                    viewHolder.imageGenerator.setVisibility(View.GONE);
                    viewHolder.imageButtonGenerator.setVisibility(View.GONE);
                    viewHolder.LocalbtnSpeaker.setEnabled(true);
                    viewHolder.LocalbtnSpeaker.setImageResource(R.drawable.speaker);
                    viewHolder.imageButtonShare.setEnabled(true);
                    viewHolder.imageButtonShare.setImageResource(R.drawable.fb_sharing_button_ic);
                    viewHolder.imageButtonDownload.setEnabled(true);
                    viewHolder.imageButtonDownload.setImageResource(R.drawable.descarga);
                    try {
                        viewHolder.stamp_layout.setVisibility(View.INVISIBLE);
                        viewHolder.fl.setVisibility(View.INVISIBLE);
                    } catch (Exception e6) {
                        e6.printStackTrace();
                    }
                }
                if (this.joke.url.equalsIgnoreCase("")) {
                    viewHolder.imageButtonShare.setEnabled(false);
                    viewHolder.imageButtonShare.setVisibility(View.INVISIBLE);
                    viewHolder.imageButtonDownload.setEnabled(false);
                    viewHolder.imageButtonDownload.setVisibility(View.INVISIBLE);
                    viewHolder.LocalbtnSpeaker.setEnabled(false);
                    viewHolder.LocalbtnSpeaker.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.imageButtonShare.setEnabled(true);
                    viewHolder.imageButtonShare.setVisibility(View.VISIBLE);
                    viewHolder.imageButtonDownload.setEnabled(true);
                    viewHolder.imageButtonDownload.setVisibility(View.VISIBLE);
                    viewHolder.LocalbtnSpeaker.setEnabled(true);
                    viewHolder.LocalbtnSpeaker.setVisibility(View.VISIBLE);
                }
                // Logs the share event to both analytics helpers before opening the share chooser.
                viewHolder.imageButtonShare.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Utils.logfb(context, "Mis_Bromas_Comparticion");
                        Utils.logga(activity, "Mis_Bromas_Comparticion", true);
                        shareJoke(position);
                    }
                });
                // A tap on download saves the recording to external storage under the joke's id.
                viewHolder.imageButtonDownload.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Bromas broma = jokes.get(position);
                        // From API 23 the storage permission is requested at runtime. The joke
                        // waits in last_selected_to_download. The
                        // framework delivers the result to the Activity, which has to forward it
                        // to onRequestPermissionsResult for the download to run. The context must
                        // be an Activity for the cast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                last_selected_to_download = broma;
                                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                return;
                            }
                        }
                        // Before API 23, or when the permission is already granted, the download
                        // starts at once.
                        downloadAudio(broma);
                    }
                });
                // Play and stop toggle, with three cases: nothing is playing; this row is playing;
                // another row is playing. Only one button at a time is recorded in speakerActive.
                viewHolder.LocalbtnSpeaker.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ImageButton imageButton = (ImageButton) view;
                        // Nothing playing: this button becomes active and shows the stop icon
                        // before loading starts. A joke with an empty URL only changes the icon
                        // and state.
                        if (speakerActive == null) {
                            speakerActive = imageButton;
                            positionActive = position;
                            imageButton.setImageResource(R.drawable.speaker_off);
                            Bromas broma = jokes.get(position);
                            idJokeActive = broma.itemId;
                            if (!broma.url.equalsIgnoreCase("")) {
                                // Player plays this file when it exists, so a joke downloaded
                                // before plays from local storage instead of streaming.
                                File file = new File(filepath + "bromas/" + broma.itemId + ".wav");
                                if (!activity.isFinishing()) {
                                    loading.show();
                                }
                                Utils.logfb(context, "Mis_Bromas_Reproduccion");
                                Utils.logga(activity, "Mis_Bromas_Reproduccion", true);
                                startPlayer(imageButton, file, broma.url);
                                return;
                            }
                            return;
                        }
                        // The same button pressed again stops and resets the player, lets the
                        // screen turn off and clears the playing state.
                        if (speakerActive == imageButton) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            imageButton.setImageResource(R.drawable.speaker);
                            speakerActive = null;
                            positionActive = -1;
                            idJokeActive = "";
                            return;
                        }
                        // Another row is playing: it is stopped and its icon restored first, then
                        // this row starts the same way as in the first case.
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.reset();
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        speakerActive.setImageResource(R.drawable.speaker);
                        Bromas broma2 = jokes.get(position);
                        if (!broma2.url.equalsIgnoreCase("")) {
                            if (!activity.isFinishing()) {
                                loading.show();
                            }
                            File file2 = new File(filepath + "bromas/" + broma2.itemId + ".wav");
                            speakerActive = imageButton;
                            positionActive = position;
                            idJokeActive = broma2.itemId;
                            imageButton.setImageResource(R.drawable.speaker_off);
                            Utils.logfb(context, "Mis_Bromas_Reproduccion");
                            Utils.logga(activity, "Mis_Bromas_Reproduccion", true);
                            startPlayer(imageButton, file2, broma2.url);
                        }
                    }
                });
                // The icon follows the playing joke's id, not the button, because buttons are
                // reused by recycled rows. If joke "a1" is playing and its row scrolls back into
                // view, it shows speaker_off again. idJokeActive is null until something has
                // played.
                if (idJokeActive == null || !idJokeActive.equalsIgnoreCase(this.joke.itemId)) {
                    viewHolder.LocalbtnSpeaker.setImageResource(R.drawable.speaker);
                } else {
                    viewHolder.LocalbtnSpeaker.setImageResource(R.drawable.speaker_off);
                }
            }
            // DataStore.joke_to_play holds an id or dialplan asked for from elsewhere. When the
            // matching, not-yet-generated joke is bound, its generate dialog opens by itself.
            if (!DataStore.joke_to_play.equalsIgnoreCase("") && ((DataStore.joke_to_play.equalsIgnoreCase(this.joke.itemId) || DataStore.joke_to_play.equalsIgnoreCase(this.joke.dialplan)) && !this.joke.generated)) {
                // Cleared before the dialog opens, so a later rebind of the same row does not open
                // it again.
                DataStore.joke_to_play = "";
                showGenerateDialog(this.context, position, viewHolder.imageButtonGenerator, viewHolder.layoutContentControls, viewHolder.layoutControls, true, viewHolder.LocalbtnSpeaker);
            }
        } else {
            viewHolder.lyt_central.setVisibility(View.GONE);
            viewHolder.stamp_layout.setVisibility(View.GONE);
            viewHolder.lyt_general.setOnLongClickListener(null);
            viewHolder.lyt_general.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Adds items one at a time. ArrayAdapter.add notifies the list after each item while
     * notify-on-change is on, which is the default.
     */
    public void addAll(Collection<? extends Bromas> collection) {
        for (Bromas bromas : collection) {
            add(bromas);
        }
    }

    public void add(Bromas bromas) {
        super.add(bromas);
    }

    /**
     * Asks the user to confirm generating the joke's recording. On confirm, the DAO call runs on a
     * new thread, then the row switches to its generated look, the list refreshes and the speaker
     * button is clicked in code so playback starts.
     */
    public void showGenerateDialog(final Context context, final int position, final LinearLayout linearLayout, final RelativeLayout relativeLayout, final LinearLayout linearLayout2, boolean automatic, final ImageButton imageButton) {
        final Bromas bromas = this.jokes.get(position);
        // Moved to the UI thread because dialogs must be built and shown there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The themed constructor exists from API 14.
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) : new AlertDialog.Builder(context);
                String message = "" + Utils.fromHtml(context.getString(R.string.confirmGenerateTask));
                // When ads are enabled, the ad clause goes before the legal text.
                if (DataStore.admob) {
                    message = context.getString(R.string.ad_clause) + "\n" + message;
                }
                builder.setMessage(message).setCancelable(false).setTitle(R.string.generateRecord);
                builder.setPositiveButton(context.getString(R.string.continuar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((BromaUILApplication) activity.getApplication()).getTracker(BromaUILApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Legales generar grabacion").setAction("Aceptación de Legales generar grabacion confirmada").setLabel("Legales generar grabacion").build());
                        final String idTask = bromas.itemId;
                        // GenerateTask runs off the UI thread; every UI change after it is posted
                        // back with runOnUiThread.
                        new Thread() {
                            public void run() {
                                try {
                                    GenerateTaskDao.GenerateTask(idTask);
                                    // Set only after GenerateTask returns without throwing; the
                                    // next getView then binds the row as generated.
                                    bromas.generated = true;
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            linearLayout.setVisibility(View.INVISIBLE);
                                            if (Utils.getJoin()) {
                                                relativeLayout.setVisibility(View.GONE);
                                            } else {
                                                relativeLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                    // The three runnables are queued in order, so the list
                                    // refreshes before the speaker click that starts playback.
                                    Runnable runnable = new Runnable() {
                                        public void run() {
                                            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                                            list.invalidateViews();
                                            list.refreshDrawableState();
                                        }
                                    };
                                    activity.runOnUiThread(runnable);
                                    // Starts playback through the speaker listener's normal path,
                                    // including the loading dialog and the analytics events.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            imageButton.performClick();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog create = builder.create();
                // Showing a dialog on a finishing Activity would fail, so it is skipped then.
                if (!activity.isFinishing()) {
                    create.show();
                }
                ((BromaUILApplication) activity.getApplication()).getTracker(BromaUILApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder().setCategory("Legales generar grabacion").setAction("Pantalla legales generar grabación").setLabel("Pantalla legales generar grabación").build());
                ((TextView) create.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    /**
     * Confirms and deletes a joke. The DAO call runs on a new thread and the row is then removed
     * on the UI thread.
     */
    public void showDeleteDialog(final Context context, final int position, final MyJokeAdapter myJokeAdapter) {
        final Bromas bromas = this.jokes.get(position);
        Log.v("showDeleteDialog", "on position: " + position);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) : new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.confirmDeleteTask)).setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String idTask = bromas.itemId;
                        new Thread() {
                            public void run() {
                                try {
                                    // A failure is only logged; the removal below still runs, so
                                    // the row leaves the list even when the call throws.
                                    DeleteTaskDao.DeleteTask(idTask);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The list is changed on the UI thread, where the list view reads
                                // it.
                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        // Guards against a position that is no longer valid, such
                                        // as when the list shrank after the dialog opened.
                                        if (jokes.size() > position) {
                                            jokes.remove(position);
                                            myJokeAdapter.notifyDataSetChanged();
                                        }
                                    }
                                };
                                activity.runOnUiThread(runnable);
                            }
                        }.start();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog create = builder.create();
                if (!activity.isFinishing()) {
                    create.show();
                }
            }
        });
    }

    /**
     * Shows a simple message with a close button on the UI thread, so background tasks can call
     * it. Nothing is shown if the Activity is finishing.
     */
    public void showAlertDialog(final Context context, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) : new AlertDialog.Builder(context);
                builder.setMessage(message).setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                AlertDialog create = builder.create();
                if (!activity.isFinishing()) {
                    create.show();
                }
            }
        });
    }

    /**
     * Builds a share link from the joke's itemId and opens the system chooser for a plain-text
     * send. Any error is logged and nothing is shown.
     */
    private void shareJoke(int position) {
        try {
            String shareUrl = "http://share.example:8080/lua/bromapp/share_to_joke?id=" + this.jokes.get(position).itemId;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, Utils.fromHtml("<p>" + this.context.getResources().getString(R.string.escucharreaccion) + "+</p> <a href=\"" + shareUrl + "\">" + this.context.getResources().getString(R.string.listenMyJoke) + "</a>"));
            intent.putExtra(Intent.EXTRA_SUBJECT, this.context.getResources().getString(R.string.escucharreaccion));
            intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            // createChooser lets the user pick the target app, with confirmShare as the chooser's
            // title.
            this.context.startActivity(Intent.createChooser(intent, this.context.getResources().getString(R.string.confirmShare)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it can be called with no adapter at hand; it uses the player and Activity set by
     * the last constructor. Each step has its own try, so a failure in one does not stop the
     * others.
     */
    public static void stopAudio() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the icon and position are cleared here; idJokeActive is cleared at the end whatever
        // happens.
        try {
            if (speakerActive != null) {
                speakerActive.setImageResource(R.drawable.speaker);
                speakerActive = null;
                positionActive = -1;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        // An empty id means no row shows the stop icon on its next bind.
        idJokeActive = "";
    }

    /**
     * Offered after a recording finishes playing. The context is cast to Activity to post to its
     * UI thread.
     */
    public void showShareDialog(final Context context, final int position) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) : new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.confirmShare)).setCancelable(false);
                builder.setPositiveButton(context.getString(R.string.share), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        shareJoke(position);
                    }
                });
                builder.setNegativeButton(context.getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Each play runs a new Player, since an AsyncTask can be executed only once.
     */
    private void startPlayer(ImageButton imageButton, File file, String url) {
        new Player(imageButton, file, url).execute();
    }

    /**
     * A null joke does nothing, which happens when a permission result arrives with no joke
     * waiting. Without a network, an alert replaces the download.
     */
    public void downloadAudio(Bromas bromas) {
        if (bromas != null) {
            if (Utils.isNetworkAvailable(this.context)) {
                Utils.logfb(this.context, "Mis Bromas - Descarga");
                Utils.logga(activity, "Mis Bromas - Descarga", true);
                new DownloadFileAsync(bromas).execute();
                return;
            }
            showAlertDialog(this.context, this.context.getResources().getString(R.string.unableConnect));
        }
    }

    /**
     * The joke waiting for the storage permission. It stays set after the download has run.
     */
    public Bromas last_selected_to_download = null;
    /**
     * Request code that links the permission request to its result in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1111;

    /**
     * Only the request code used for the download is handled. The download starts only when
     * the first result is a grant.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The download uses the joke stored before the permission request.
                    this.downloadAudio(this.last_selected_to_download);
                }
            }
        }
    }

    /**
     * Static dialog shared across instances so that the static stopAudio can dismiss it.
     */
    static ProgressDialog loading;
    /**
     * One player for the whole process; it is reset before each new data source because
     * MediaPlayer accepts setDataSource only when idle.
     */
    static MediaPlayer mediaPlayer;
    /**
     * The speaker button of the row now playing, or null. It is a recycled view and may be showing
     * another joke by now, which is why idJokeActive drives the icon in getView.
     */
    static ImageButton speakerActive;
    /**
     * Activity used for dialogs, the UI thread and the keep-screen-on flag; every constructor
     * replaces it.
     */
    static Activity activity;
    /**
     * Position of the playing row, -1 when none; used to pick the joke offered in the share dialog
     * when playback ends.
     */
    static int positionActive = -1;
    MyJokeAdapter adapter;
    Context context;
    Bromas joke;
    List<Bromas> jokes;
    ListView list;
    /**
     * itemId of the joke now playing, or empty or null when none; compared to each bound joke to
     * choose the speaker icon.
     */
    static String idJokeActive;
    ImageLoader imageLoader;
    LayoutInflater inflater;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    ProgressDialog mProgressDialog;
    String filepath;

    /**
     * Downloads a joke's audio to external storage with a percentage progress dialog, then reports
     * success or failure in an alert.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        String dir;
        boolean success;
        String surl;

        /**
         * The target directory is created here, on the calling thread, before the task runs.
         */
        public DownloadFileAsync(Bromas bromas) {
            this.surl = bromas.url;
            this.dir = filepath + "bromas/" + bromas.itemId + ".wav";
            File file = new File(filepath, "bromas");
            if (!file.isDirectory()) {
                file.mkdirs();
            }
            // Starts true; any exception in the transfer sets it to false.
            this.success = true;
        }

        @Override
        protected void onPreExecute() {
            // The horizontal dialog is shown only while the Activity is alive.
            if (!activity.isFinishing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                Log.v("Billing", "URL content: " + this.surl);
                URL url = new URL(this.surl);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // The content length from the first connection is used only to compute the
                // percentage; the bytes are read from a second stream opened with
                // url.openStream().
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
                // Both streams are closed when the transfer fails too.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(this.dir)) {
                    byte[] data = new byte[1024];
                    long total = 0;
                    while (true) {
                        int count = input.read(data);
                        if (count == -1) {
                            break;
                        }
                        total += count;
                        // Percentage of bytes received so far. For a 200000-byte file, after 50000
                        // bytes this is 100 * 50000 / 200000 = 25. The multiply is done in long
                        // before dividing, so large files do not overflow.
                        publishProgress("" + (int) ((100 * total) / lenghtOfFile));
                        output.write(data, 0, count);
                    }
                    output.flush();
                }
            } catch (Exception e) {
                // Any failure, including a bad URL or a write error, ends up as the error alert in
                // onPostExecute.
                this.success = false;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // Runs on the UI thread; the progress string published above is parsed back into an
            // int for the dialog.
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // The dialog is dismissed before the alert, so the two do not overlap.
            if (this.success) {
                showAlertDialog(context, context.getString(R.string.downloadingSuccess));
            } else {
                showAlertDialog(context, context.getString(R.string.downloadingError));
            }
        }
    }

    /**
     * Prepares the shared MediaPlayer off the UI thread and starts it when ready; on failure it
     * clears the playing state and shows an error.
     */
    class Player extends AsyncTask<String, Void, Boolean> {
        ImageButton button;
        File audioFile;
        String url;
        /**
         * A buffering dialog of its own, shown in addition to the static loading dialog.
         */
        private ProgressDialog progress = new ProgressDialog(context);
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * result visible on the UI thread.
         */
        boolean prepared = false;

        public Player(ImageButton imageButton, File file, String url) {
            this.button = imageButton;
            this.audioFile = file;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progress.setMessage(context.getResources().getString(R.string.buffering));
            this.progress.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // A saved copy at <filepath>bromas/<itemId>.wav is played in place of the stream.
                if (this.audioFile.exists()) {
                    mediaPlayer.setDataSource(this.audioFile.getAbsolutePath());
                } else {
                    mediaPlayer.setDataSource(this.url);
                }
                // prepare blocks until the source is ready, which is why it runs in the
                // background.
                mediaPlayer.prepare();
                this.prepared = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The Boolean result is not used; success is reported through prepared.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (this.progress.isShowing()) {
                this.progress.cancel();
            }
            // Keeping the screen on lasts until one of the stop paths clears it.
            if (this.prepared) {
                mediaPlayer.start();
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
            // On failure every playing state is reset, so the next tap starts from the
            // nothing-playing case.
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            showAlertDialog(context, "Error al reproducir");
            this.button.setImageResource(R.drawable.speaker);
            speakerActive = null;
            positionActive = -1;
            idJokeActive = "";
            mediaPlayer.reset();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Holds a row's child views, found once at inflation and kept as the row view's tag, so
     * rebinding a recycled row does not look them up again.
     */
    private class ViewHolder {
        public ImageButton LocalbtnSpeaker;
        public FrameLayout fl;
        public ImageView image;
        public ImageButton imageButtonDownload;
        public LinearLayout imageButtonGenerator;
        public ImageButton imageButtonShare;
        public ImageButton imageGenerator;
        public ImageView imageView1;
        public LinearLayout layoutCaja;
        public RelativeLayout layoutContentControls;
        public LinearLayout layoutControls;
        public LinearLayout lyt_central;
        public RelativeLayout lyt_general;
        public LinearLayout stamp_layout;
        public TextView textDate;
        public TextView textName;
        public TextView textTitle;

        private ViewHolder() {
        }

    }
}
