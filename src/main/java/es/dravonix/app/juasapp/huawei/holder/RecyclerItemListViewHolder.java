/*
 * Binds one dialplan row in a RecyclerView. newInstance finds the row's views once, and setCard,
 * called on each bind, fills them from a DialplanItem. The row has no click handling and no shared
 * state of its own.
 */
package es.dravonix.app.juasapp.huawei.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.data.DialplanItem;
import es.dravonix.app.juasapp.huawei.utils.Utils;

public class RecyclerItemListViewHolder extends RecyclerView.ViewHolder {

    private final LinearLayout mLayoutContent;
    private final ImageView mImageView;
    private final TextView mTextTitle;
    private final TextView mTextDescription;

    public RecyclerItemListViewHolder(View itemView, LinearLayout layoutContent, ImageView imageView,
                                          TextView textTitle, TextView textDescription) {
        super(itemView);
        mLayoutContent = layoutContent;
        mImageView = imageView;
        mTextTitle = textTitle;
        mTextDescription = textDescription;
    }

    /**
     * Looks up the container, the image and both text views by id, so that setCard only works on
     * the stored references and never searches the view tree.
     */
    public static RecyclerItemListViewHolder newInstance(View viewItem) {
        LinearLayout layout_content = (LinearLayout) viewItem.findViewById(R.id.jokeContent);
        ImageView img = (ImageView) viewItem.findViewById(R.id.image);
        TextView titulo = (TextView) viewItem.findViewById(R.id.titulo);
        TextView desc = (TextView) viewItem.findViewById(R.id.text);
        return new RecyclerItemListViewHolder(viewItem, layout_content, img, titulo, desc);
    }

    /**
     * Makes the container visible, applies the regular font to both texts and loads the image
     * through the given ImageLoader with the caller's options and listener. Each bind overwrites
     * the title, description and image, so a recycled row keeps none of them from its earlier
     * item.
     */
    public void setCard(final DialplanItem item, ImageLoader mImageLoader, DisplayImageOptions options,
                        ImageLoadingListener animateFirstListener, final Context ctx) {

        mLayoutContent.setVisibility(View.VISIBLE);

        //Set fonts
        mTextTitle.setTypeface(Utils.getLatoFontRegular(ctx));
        mTextDescription.setTypeface(Utils.getLatoFontRegular(ctx));

        //Set data
        mImageLoader.displayImage(item.image_url, mImageView, options, animateFirstListener);
        mTextTitle.setText(item.titulo);
        mTextDescription.setText(item.description);

    }
}
