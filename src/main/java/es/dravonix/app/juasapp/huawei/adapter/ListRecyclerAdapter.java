/*
 * Binds DialplanItem entries to card rows sized to a fixed fraction of the screen height, with
 * images loaded through Universal Image Loader. Tapping a row not marked as an ad opens
 * CreateTaskActivity for a result, passing the adapter's four flags and the item's fields; ad rows
 * get no click handler here. Unlike the joke adapters, this one has no audio state.
 */
package es.dravonix.app.juasapp.huawei.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.CreateTaskActivity;
import es.dravonix.app.juasapp.huawei.data.DialplanItem;
import es.dravonix.app.juasapp.huawei.holder.RecyclerItemListViewHolder;
import es.dravonix.app.juasapp.huawei.utils.DataStore;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Activity activity;
    private List<DialplanItem> mItemList;

    ImageLoader imageLoader;
    DisplayImageOptions options;
    ImageLoadingListener animateFirstListener;
    /**
     * Filled by unboxing the constructor's Boolean arguments, so a null argument throws
     * NullPointerException.
     */
    private boolean isAdmob,join,rec_local,has_promo;

    public ListRecyclerAdapter(Activity activity, List<DialplanItem> mItemList, Boolean isAdmob, Boolean rec_local,Boolean join,Boolean has_promo) {
        this.mItemList = mItemList;
        this.activity = activity;
        this.isAdmob=isAdmob;
        this.join = join;
        this.rec_local =rec_local;
        this.has_promo = has_promo;

        imageLoader = ImageLoader.getInstance();
        // Stub, empty and error drawables, memory and disc caching, and corners rounded by 20
        // pixels.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(20)).build();
        animateFirstListener = new AnimateFirstDisplayListener();


    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_list_item, parent, false);
        // Row height is set once per created holder from the screen height.
        setRowHeight(v);

        return RecyclerItemListViewHolder.newInstance(v);
    }

    // Fades each image in only the first time it is shown
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the first-display record survives across adapters of this class. It is a
         * separate list from those in the other adapters' listener classes, so a URI already faded
         * in another list fades again the first time it appears here.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                // The cast means the listener must only serve ImageView targets.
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
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        RecyclerItemListViewHolder viewHolder = (RecyclerItemListViewHolder) holder;
        final DialplanItem item = mItemList.get(position);

        viewHolder.setCard(item, imageLoader, options, animateFirstListener, activity);

        // Only items not marked as ads get a tap handler in this method.
        if (!item.isAd) {

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i = new Intent().setClass(activity, CreateTaskActivity.class);
                    i.putExtra("isAdmob", isAdmob);
                    i.putExtra("isJoin", join);
                    i.putExtra("rec_local", rec_local);
                    i.putExtra("has_promo", has_promo);

                    // position is the final parameter, so this extra carries the index at bind
                    // time.
                    i.putExtra("position", position);
                    i.putExtra("title", item.titulo);
                    i.putExtra("dial", item.dialplan);
                    i.putExtra("itemId", item.itemId);
                    i.putExtra("iaMode", item.iaMode);
                    i.putExtra("hint", item.hint);
                    i.putExtra("detailIAInfo", item.detailIAInfo);
                    i.putExtra("detailIAField", item.detailIAField);
                    i.putExtra("detailIATip", item.detailIATip);




                    // The outcome comes back to activity's onActivityResult with request code
                    // 8888, so the code checked there must match.
                    activity.startActivityForResult(i,8888);
                }
            });

        }

    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (mItemList == null) ? 0 : mItemList.size();
    }

    /**
     * datas is copied into the existing list object in place, so it must not be that same list, or
     * clear would empty it first. A null current list simply adopts datas.
     */
    public void swap(List datas) {


        if (this.mItemList!=null){
            this.mItemList.clear();
            this.mItemList.addAll(datas);
        }else
            this.mItemList = datas;

        notifyDataSetChanged();
    }


    /**
     * Example: a screen 2000 pixels tall with a fraction of 0.25 gives 500-pixel rows. The cast
     * truncates, so 1999 gives 499.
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
