/*
 * Binds one example-joke row of a RecyclerView and runs its audio preview. setCard fills the row
 * and wires the speaker button. A click goes to activateSpeaker, stopPlayback or
 * switchActiveSpeaker, which update the static speakerActive, idJokeActive, mediaPlayer and
 * loading fields that ExamplesRecyclerAdapter shares among all rows, so only one button is held as
 * the playing one. startPlayback hands the URL to a Player task, which prepares the shared
 * MediaPlayer off the UI thread and then either starts it or resets everything and shows an error
 * dialog. The Context passed in must be an Activity, and Player casts it to MainActivity.
 */
package es.dravonix.app.juasapp.huawei.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.MainActivity;
import es.dravonix.app.juasapp.huawei.adapter.ExamplesRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerItemExampleViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set to true just before a Player task starts, and cleared only when that task dismisses its
     * own buffering dialog; while it is true, onPreExecute does not show that dialog.
     */
    private Boolean showingProgress = false;

    private final LinearLayout mLayoutContent;
    private final ImageView mImageView;
    private final TextView mTextTitle;
    private final TextView mTextDate;
    private final ImageButton mButtonPlay;
    /**
     * The list that contains this row; setCard uses it to check whether the row is on screen and
     * to scroll to it when an item is auto-played.
     */
    private final RecyclerView mRecyclerView;

    public RecyclerItemExampleViewHolder(View itemView, LinearLayout layoutContent, ImageView imageView,
                                          TextView textTitle, TextView textDate, ImageButton buttonPlay, RecyclerView recyclerView) {
        super(itemView);
        mLayoutContent = layoutContent;
        mImageView = imageView;
        mTextTitle = textTitle;
        mTextDate = textDate;
        mButtonPlay = buttonPlay;
        mRecyclerView = recyclerView;
    }

    /**
     * Looks up the row's child views by id once, so that setCard only works on the stored
     * references and never searches the view tree.
     */
    public static RecyclerItemExampleViewHolder newInstance(View viewItem, RecyclerView recyclerView) {
        LinearLayout layout_content = (LinearLayout) viewItem.findViewById(R.id.lyt_central);
        ImageView img = (ImageView) viewItem.findViewById(R.id.image);
        TextView titulo = (TextView) viewItem.findViewById(R.id.textTitle);
        TextView desc = (TextView) viewItem.findViewById(R.id.textDate);
        ImageButton play = (ImageButton) viewItem.findViewById(R.id.imageButtonSpeaker);
        return new RecyclerItemExampleViewHolder(viewItem, layout_content, img, titulo, desc, play, recyclerView);
    }

    /**
     * Called on every bind, possibly on a recycled holder, so it sets every view it touches: both
     * texts, the image, the speaker icon and a fresh click listener that captures this item.
     */
    public void setCard(final Bromas item, ImageLoader mImageLoader, DisplayImageOptions options, ImageLoadingListener animateFirstListener, final Context ctx, int position) {

        mLayoutContent.setVisibility(View.VISIBLE);

        //Set fonts
        mTextTitle.setTypeface(Utils.getLatoFontRegular(ctx));
        mTextDate.setTypeface(Utils.getLatoFontRegular(ctx));

        //Set data
        mImageLoader.displayImage(item.pic, mImageView, options, animateFirstListener);
        mTextTitle.setText(item.titulo);
        mTextDate.setText(item.fecha);

        //Set play button
        mButtonPlay.setOnClickListener(view -> {
            // View does not override equals, so comparing against speakerActive checks whether it
            // is the same button instance. A recycled button may show another item than the one
            // playing, so the item is compared too.
            ImageButton speakerButton = (ImageButton) view;
            //Si no hay ninguno activo, activa este.
            if (ExamplesRecyclerAdapter.speakerActive == null) {
                // There are three cases. With nothing active, this row starts playing. If this
                // same button and item are active, a second click stops them. Otherwise, for
                // example when row B is clicked while row A plays, A is stopped and B is started.
                activateSpeaker(ctx, speakerButton, item);
            } else if (ExamplesRecyclerAdapter.speakerActive.equals(speakerButton) && ExamplesRecyclerAdapter.idJokeActive != null
                    && ExamplesRecyclerAdapter.idJokeActive.equalsIgnoreCase(item.itemId)) { //Si es el mismo, se para la reproducción
                stopPlayback(ctx);
            } else { //Si es diferente, se apaga el anterior y se enciende el actual
                switchActiveSpeaker(ctx, speakerButton, item);
            }
        });
        // Update item status
        if (ExamplesRecyclerAdapter.idJokeActive != null && ExamplesRecyclerAdapter.idJokeActive.equalsIgnoreCase(item.itemId)) {
            // Only the row whose item id matches the active joke, compared case-insensitively,
            // shows the stop icon. Every other row is reset to the speaker icon, since a recycled
            // holder may still show the icon of an earlier item.
            mButtonPlay.setImageResource(R.drawable.speaker_off);
        } else {
            mButtonPlay.setImageResource(R.drawable.speaker);
        }

        // Auto-play if audio_to_play is set
        if (!DataStore.audio_to_play.isEmpty() && DataStore.audio_to_play.equalsIgnoreCase(item.dialplan)) {
            // Scroll the item into view if it is not visible
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            // Auto-play is requested when the pending dialplan in DataStore matches this item's
            // dialplan, compared case-insensitively. The visibility check only works when the list
            // uses a LinearLayoutManager.
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                int firstVisible = manager.findFirstVisibleItemPosition();
                int lastVisible = manager.findLastVisibleItemPosition();
                int currentPosition = getAdapterPosition();
                // If the row's adapter position lies in the visible range, for example position 4
                // with rows 2 to 7 on screen, the click is simulated right away.
                if (currentPosition >= firstVisible && currentPosition <= lastVisible) {
                    mButtonPlay.performClick();
                } else {
                    // Otherwise the list jumps to the row and the click is posted 300 ms later,
                    // which gives the layout time to settle before playback starts.
                    mRecyclerView.scrollToPosition(currentPosition);
                    // Wait for layout to update
                    mRecyclerView.postDelayed(() -> {
                        if (mButtonPlay != null) {
                            mButtonPlay.performClick();
                        }
                    }, 300);
                }
            }
            // Cleared whether or not a click was made, so the request fires once and later binds
            // of the same item do not replay it.
            DataStore.audio_to_play = "";
        }
    }

    //Displays message in AlertDialog
    public void showAlertDialog(final Context ctx, final String msg) {
        ((Activity) ctx).runOnUiThread(() -> {
            // Posting to the UI thread lets callers on any thread use this method. The dialog is
            // not cancelable, so only its close button dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage(msg)
                    .setCancelable(false);
            builder.setPositiveButton(ctx.getString(R.string.close),
                    (dialogInterface, i) -> dialogInterface.cancel());

            AlertDialog alert11 = builder.create();

            // The dialog is skipped for a finishing Activity, and any other failure from show is
            // sent to Crashlytics instead of crashing the app.
            if (!((Activity) ctx).isFinishing()) {
                try {
                    alert11.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Marks this button and item as active before any network work, so a second click on the same
     * row stops playback. With an empty URL the row shows the stop icon but nothing is played.
     */
    private void activateSpeaker(Context ctx, ImageButton speakerButton, Bromas item) {
        //Si es el primero que se pulsa, se activa el altavoz
        ExamplesRecyclerAdapter.speakerActive = speakerButton;
        ExamplesRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker_off);
        ExamplesRecyclerAdapter.idJokeActive = item.itemId;
        if (!item.url.isEmpty()) {
            showLoadingIfNeeded(ctx);
            sendAnalyticsEvent(ctx, item);
            startPlayback(ctx, speakerButton, item.url);
        }
    }

    /**
     * Puts the shared player back in its idle state and clears the active button, the active id
     * and the keep-screen-on flag. It is used both for a stop click and before switching to
     * another row.
     */
    private void stopPlayback(Context ctx) {
        // stop is only called while the player is playing, since MediaPlayer throws on stop in
        // some states. reset always follows, so that setDataSource can be called for the next
        // clip.
        if (ExamplesRecyclerAdapter.mediaPlayer.isPlaying()) {
            ExamplesRecyclerAdapter.mediaPlayer.stop();
        }
        ExamplesRecyclerAdapter.mediaPlayer.reset();
        clearScreenOnFlag(ctx);
        if (ExamplesRecyclerAdapter.speakerActive != null) {
            ExamplesRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker);
            ExamplesRecyclerAdapter.speakerActive = null;
            ExamplesRecyclerAdapter.idJokeActive = null;
        }
    }

    /**
     * Stops whatever is playing first. If the new item has no URL, no row stays active afterwards.
     */
    private void switchActiveSpeaker(Context ctx, ImageButton speakerButton, Bromas item) {
        stopPlayback(ctx);
        if (!item.url.isEmpty()) {
            showLoadingIfNeeded(ctx);
            ExamplesRecyclerAdapter.speakerActive = speakerButton;
            ExamplesRecyclerAdapter.idJokeActive = item.itemId;
            ExamplesRecyclerAdapter.speakerActive.setImageResource(R.drawable.speaker_off);
            sendAnalyticsEvent(ctx, item);
            startPlayback(ctx, speakerButton, item.url);
        }
    }

    /**
     * The shared loading dialog is only shown for a live Activity and only if it is not already
     * visible. Failures from show are logged to Crashlytics.
     */
    private void showLoadingIfNeeded(Context ctx) {
        if (!((Activity) ctx).isFinishing() && !Utils.isDestroyed((Activity) ctx)) {
            try {
                if (ExamplesRecyclerAdapter.loading != null && !ExamplesRecyclerAdapter.loading.isShowing()) {
                    ExamplesRecyclerAdapter.loading.show();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Logs a playback event with the joke id and the dialplan. A JSON failure is recorded and
     * playback still goes ahead.
     */
    private void sendAnalyticsEvent(Context ctx, Bromas item) {
        try {
            JSONObject params = new JSONObject();
            params.put("MKT_idBroma", item.itemId);
            params.put("MKT_Dial", item.dialplan);
            Utils.sendEventAnalyticsWithParams(ctx, "MKT_Ejemplos_Reproduccion", params);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sets showingProgress before execute, so that Player's onPreExecute does not add its own
     * buffering dialog on top of the shared loading one. It also keeps the screen on during
     * playback.
     */
    private void startPlayback(Context ctx, ImageButton speakerButton, String url) {
        showingProgress = true;
        new Player(speakerButton, url, ctx).execute();
        ((Activity) ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void clearScreenOnFlag(Context ctx) {
        ((Activity) ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * A non-static inner task, so it reads and writes the holder's showingProgress. One task runs
     * per click, and all tasks share the adapter's single MediaPlayer.
     */
    class Player extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog progress;

        String url;
        /**
         * Set only when setDataSource and prepare both succeed. onPostExecute uses this flag to
         * choose between starting playback and cleaning up.
         */
        boolean prepared = false;

        ImageButton button;

        Context context;

        public Player(ImageButton speakerButton, String url, Context context) {
            this.progress = new ProgressDialog(context);
            this.button = speakerButton;
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is skipped for a finishing or destroyed Activity, and when
            // showingProgress is true.
            if (!((Activity) context).isFinishing() && !Utils.isDestroyed((Activity) context)) {
                if (progress != null) {
                    if (!showingProgress) {
                        this.progress.setMessage(context.getResources().getString(R.string.buffering));

                        try {
                            this.progress.show();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // prepare blocks until the stream can play, which is why it runs here off the UI
                // thread. Any failure leaves prepared false.
                ExamplesRecyclerAdapter.mediaPlayer.setDataSource(url);
                ExamplesRecyclerAdapter.mediaPlayer.prepare();
                prepared = true;
            } catch (Exception e) {
                //En caso de error, se registra la excepción.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Nothing is touched once the Activity is destroyed, because its dialogs and window
            // can no longer be used.
            if (((MainActivity) context).isDestroyed()) {
                return;
            } else {
                if (progress != null && progress.isShowing()) {
                    try {
                        this.progress.dismiss();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    showingProgress = false;
                }
                if (prepared) {
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Switches audio to in-call mode with the speakerphone on before starting the
                    // prepared player, and keeps the screen on while it plays.
                    am.setMode(AudioManager.MODE_IN_CALL);
                    am.setSpeakerphoneOn(true);
                    ExamplesRecyclerAdapter.mediaPlayer.start();
                    ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    // On failure the shared loading dialog is closed and an error is shown. The
                    // button gets its speaker icon back, and the active state and the player are
                    // reset so the next click starts fresh.
                    if (ExamplesRecyclerAdapter.loading != null && ExamplesRecyclerAdapter.loading.isShowing()) {
                        try {
                            ExamplesRecyclerAdapter.loading.dismiss();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    showAlertDialog(context, context.getString(R.string.cannotplay2));
                    button.setImageResource(R.drawable.speaker);
                    ExamplesRecyclerAdapter.speakerActive = null;
                    ExamplesRecyclerAdapter.idJokeActive = "";
                    ExamplesRecyclerAdapter.mediaPlayer.reset();
                    ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }
}
