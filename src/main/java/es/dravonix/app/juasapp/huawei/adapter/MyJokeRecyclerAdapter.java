/*
 * Binds the user's Bromas list to card rows and owns the audio playback for those rows. Most state
 * is static: the jokes list, the latest adapter, the player, two progress dialogs, and the speaker
 * or contestador view now playing with its joke id. Other code can reach these without an adapter
 * reference, and every constructor call overwrites them. Each row receives its position, image
 * settings and the adapter's flags through the holder's setCard. When a clip ends, long clips feed
 * the review prompt and the playing view's icon is reset.
 */
package es.dravonix.app.juasapp.huawei.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.holder.RecyclerItemMyJokeViewHolder;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MyJokeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    /**
     * Static, so getItemCount, binding and swap on any instance act on the list given to the most
     * recent constructor.
     */
    public static List<Bromas> jokes;
    /**
     * mProgressDialog shows a horizontal bar; loading is the plain dialog that the prepared
     * listener dismisses.
     */
    public static ProgressDialog loading, mProgressDialog;
    public static MediaPlayer mediaPlayer;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1111;
    /**
     * Set to this in the constructor, so it refers to the most recently built adapter.
     */
    public static MyJokeRecyclerAdapter adapter;
    /**
     * Starts at -1, an index no row can have.
     */
    public static int positionActive = -1;
    /**
     * Speaker button of the row now playing, or null; it is cleared when a clip ends or stopAudio
     * runs.
     */
    public static ImageButton speakerActive;
    /**
     * Same role for a row playing through its contestador image; its icon goes back to
     * contestador_stop.
     */
    public static ImageView contestadorActive;
    public static String idJokeActive;

    private Boolean join;
    private Boolean rec_local;
    private Boolean admob;
    private Boolean showContestador;

    RecyclerView recyclerView;
    private Boolean showLegal;

    /**
     * context must be an Activity, because the completion listener casts it. The Boolean flags are
     * stored as they are and handed to each row's setCard.
     */
    public MyJokeRecyclerAdapter(final Activity activity, List<Bromas> jokes, final Context context, Boolean join, Boolean rec_local, Boolean admob, Boolean showContestador, RecyclerView recyclerView,Boolean showLegal) {

        adapter=this;

        MyJokeRecyclerAdapter.jokes = jokes;
        this.activity = activity;

        this.join = join;
        this.rec_local =rec_local;
        this.admob = admob;
        this.showContestador = showContestador;

        imageLoader = ImageLoader.getInstance();
        this.recyclerView=recyclerView;
        this.showLegal=showLegal;

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer(20))

                .build();

        animateFirstListener = new AnimateFirstDisplayListener();
        // Horizontal style gives a progress bar instead of a spinner; neither dialog can be
        // cancelled by the user.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(context.getResources().getString(R.string.downloading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);

        loading = new ProgressDialog(context);
        loading.setCancelable(false);
        loading.setMessage(context.getResources().getString(R.string.downloading));

        mediaPlayer = new MediaPlayer();
        // The stream type has to be set before the player is prepared.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // getDuration is in milliseconds. Example: a 25000 ms clip passes the test below,
                // while a clip of exactly 20000 ms does not, because the check is strict.
                int duration = mp.getDuration();
                // Long jokes played to the end count towards the review prompt
                if (duration>20000) {

                    Utils.setReview(context, "BromaPlay");
                    Utils.showReview(context);
                }

                // Each branch resets only its own view, returns the player to idle through reset,
                // and clears the screen-on flag so the screen may sleep again.
                if (speakerActive != null) {

                    idJokeActive ="";
                    speakerActive.setImageResource(R.drawable.speaker);
                    speakerActive = null;
                    mediaPlayer.reset();

                    ((Activity) context).getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }

                // Kept separate from the speaker branch, so a clip started from the contestador
                // view gets that view's own stopped icon.
                if (contestadorActive != null) {
                    idJokeActive ="";
                    contestadorActive.setImageResource(R.drawable.contestador_stop);
                    contestadorActive = null;
                    mediaPlayer.reset();

                    ((Activity) context).getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                    // Errors while dismissing are recorded to Crashlytics instead of being thrown.
                    try{
                        if (loading!=null && loading.isShowing())
                            loading.dismiss();
                    }catch (Exception e){
                        FirebaseCrashlytics.getInstance().recordException(e);

                    }
            }
        });

    }





    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_myjoke_item, parent, false);
        // Fixes the row height once per holder.
        setRowHeight(v);
return RecyclerItemMyJokeViewHolder.newInstance(v,recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        RecyclerItemMyJokeViewHolder viewHolder = (RecyclerItemMyJokeViewHolder) holder;
            Bromas joke = jokes.get(position);

        // The adapter only supplies data. setCard receives the position and every flag, so the
        // row's actions are configured there.
        viewHolder.setCard(joke, position, imageLoader, options, animateFirstListener,activity,join,rec_local,admob, showContestador, showLegal);

    }


    @Override
    public int getItemCount() {
        return (jokes == null) ? 0 : jokes.size();
    }


    /**
     * Acts only while playing, so a prepared but paused player is not reset. When it does act,
     * both possible active views go back to their stopped icons and all three markers are cleared.
     */
    public static void stopAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
            if (speakerActive != null) speakerActive.setImageResource(R.drawable.speaker);
            if (contestadorActive != null) contestadorActive.setImageResource(R.drawable.contestador_stop);
            speakerActive = null;
            contestadorActive = null;
            idJokeActive = "";
        }
    }

    /**
     * Works on the static list, copying datas into it in place so every holder of that list sees
     * the change. datas must not be that same list, or clear would empty it first. If the list is
     * null, datas is adopted.
     */
    public void swap(List datas) {


        if (jokes != null) {
            jokes.clear();
            jokes.addAll(datas);
        } else
            jokes = datas;
        notifyDataSetChanged();
    }


    /**
     * Example: a screen 2000 pixels tall with a fraction of 0.25 gives 500-pixel rows, and 1999
     * gives 499 after truncation.
     */
    public void setRowHeight(View v) {

        CardView rowLinearLayout = (CardView) v.findViewById(R.id.jokeBox);

        Display displayDevice = activity.getWindowManager().getDefaultDisplay();
        Point sizeDevice = new Point();
        displayDevice.getSize(sizeDevice);
        int heightDevice = sizeDevice.y;

        double porcentHeight = DataStore.JOKE_ROW_HEIGHT;
        int heightRow = (int) (heightDevice * porcentHeight);

        rowLinearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, heightRow));

    }

    // Fades each image in only the first time it is shown
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by all adapters of this class but kept apart from the other
         * adapters' lists.
         */
        final static List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // The cast means only ImageView targets may use this listener.
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
