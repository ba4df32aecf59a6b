/*
 * Binds a list of Bromas to card rows whose height is a fixed fraction of the screen height, with
 * rounded images loaded through Universal Image Loader. Audio playback runs through one static
 * MediaPlayer, together with static fields for the loading dialog, the speaker button now playing
 * and its joke id. The player's listeners restore that state when a clip ends, and stopAudio does
 * the same on demand. Tapping a row's share button opens CreateTaskActivity with the adapter's
 * four flags and the joke's fields as extras.
 */
package es.dravonix.app.juasapp.huawei.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import es.dravonix.app.juasapp.huawei.CreateTaskActivity;
import es.dravonix.app.juasapp.huawei.data.Bromas;
import es.dravonix.app.juasapp.huawei.holder.RecyclerItemExampleViewHolder;
import es.dravonix.app.juasapp.huawei.utils.DataStore;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ExamplesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    List<Bromas> jokes;

    ImageLoader imageLoader;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;

    /**
     * Static, so stopAudio and other code reach one player without an adapter reference; each
     * constructor call replaces it.
     */
    public static MediaPlayer mediaPlayer;
    public static ProgressDialog loading;
    /**
     * Button of the row now playing, or null when nothing plays; the completion listener and
     * stopAudio set its icon back to speaker and then clear it.
     */
    public static ImageButton speakerActive;
    /**
     * Starts as null and is set to an empty string, not null, whenever playback ends or is
     * stopped.
     */
    public static String idJokeActive;

    private boolean isAdmob;
    private boolean join,rec_local,has_promo;

    private RecyclerView recyclerView;


    /**
     * The Boolean arguments are unboxed into boolean fields, so passing null for any of them
     * throws NullPointerException. context must be an Activity, because the completion listener
     * casts it to clear the keep-screen-on flag.
     */
    public ExamplesRecyclerAdapter(Activity activity, List<Bromas> jokes, final Context context, Boolean isAdmob, Boolean rec_local,Boolean join,Boolean has_promo, RecyclerView recyclerView) {
        this.jokes = jokes;
        this.activity = activity;
        this.isAdmob = isAdmob;
        this.join = join;
        this.rec_local =rec_local;
        this.has_promo = has_promo;

        imageLoader = ImageLoader.getInstance();
        this.recyclerView=recyclerView;

        // Images show ic_stub while loading, ic_empty for an empty URI and ic_error on failure,
        // are cached in memory and on disc, and are drawn with corners rounded by 20 pixels.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true).displayer(new RoundedBitmapDisplayer(20))

                .build();

        animateFirstListener = new AnimateFirstDisplayListener();


        // Not cancelable, so the user cannot dismiss it; the prepared listener closes it once the
        // player is ready.
        loading = new ProgressDialog(context);
        loading.setCancelable(false);
        loading.setMessage(context.getResources().getString(R.string.downloading));

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);

        // The player is shared by every adapter; the one an earlier adapter made is let go.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // The stream type has to be set before the player is prepared, so it is done right after
        // creation.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Runs only when a speaker button is registered as playing. It then clears the id,
                // icon and button, returns the player to idle through reset so a new source can be
                // set, and lets the screen sleep again.
                if (speakerActive!=null) {
                    idJokeActive ="";
                    speakerActive.setImageResource(R.drawable.speaker);
                    speakerActive = null;
                    mediaPlayer.reset();

                    ((Activity) context).getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                }
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                    try{
                        // Any exception thrown while dismissing is recorded to Crashlytics instead
                        // of stopping the callback.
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
                .inflate(R.layout.recycler_example_item, parent, false);
        // Height is fixed once, when the holder is created, not on each bind.
        setRowHeight(v);

        return RecyclerItemExampleViewHolder.newInstance(v,recyclerView);
    }

    // Fades each image in only the first time it is shown
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by every instance of this listener class: a URI that has faded
         * in once does not fade again when its row is recycled or a new adapter is built. Example:
         * a URI shown for the first time fades in over 500 ms, and binding it again later shows it
         * with no animation.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // The cast means this listener must only be given ImageView targets.
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Copied into a final local so the click listener can capture the position at bind time.
        final int pos = position;
        RecyclerItemExampleViewHolder viewHolder = (RecyclerItemExampleViewHolder) holder;
        final Bromas joke = jokes.get(position);


        viewHolder.setCard(joke, imageLoader, options, animateFirstListener,activity,position);


        // Set again on every bind because holders are reused, so the listener always refers to the
        // joke now in the row.
        View v = viewHolder.itemView.findViewById(R.id.imageButtonShare);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the adapter's flags, the tapped joke's fields and its bind-time position
                // under these string keys.
                Intent i = new Intent().setClass(activity, CreateTaskActivity.class);
                i.putExtra("isAdmob", isAdmob);
                i.putExtra("isJoin", join);
                i.putExtra("rec_local", rec_local);
                i.putExtra("has_promo", has_promo);

                i.putExtra("position", pos);
                i.putExtra("title", joke.titulo);

                i.putExtra("itemId", joke.itemId);

                i.putExtra("dial", joke.dialplan);
                i.putExtra("iaMode", joke.iaMode);
                i.putExtra("hint", joke.hint);
                i.putExtra("detailIAInfo", joke.detailIAInfo);
                i.putExtra("detailIAField", joke.detailIAField);
                i.putExtra("detailIATip", joke.detailIATip);


                activity.startActivity(i);

            }
        });

    }


    @Override
    public int getItemCount() {
        // A null list, from the constructor or from a swap with null, counts as zero rows.
        return (jokes == null) ? 0 : jokes.size();
    }

    /**
     * Acts only while the player is playing, so a paused or idle player is left as it is. In that
     * case it clears the icon and the markers the same way natural completion does.
     */
    public static void stopAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
            if (speakerActive != null) speakerActive.setImageResource(R.drawable.speaker);
            speakerActive = null;
            idJokeActive = "";
        }
    }


    /**
     * If a list exists, datas is copied into that same object, which is the list passed to the
     * constructor, so the caller's list changes too. datas must not be that list, because clear
     * would empty it before addAll. Only when jokes is null does the adapter adopt datas itself.
     */
    public void swap(List datas) {


        if (this.jokes!=null){
            this.jokes.clear();
            this.jokes.addAll(datas);
        }else
            this.jokes = datas;
        notifyDataSetChanged();
    }


    /**
     * Example: with a screen 2000 pixels tall and a fraction of 0.25, rows are 500 pixels. The
     * cast truncates, so a height of 1999 gives 499.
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
}
