/*
 * RecyclerView adapter that inflates one cell layout per item and hands the url for each bound
 * position to the shared ImageFetcher, which tags and fills the cell's image view. Clicks on a
 * cell are reported to MainActivity's static message handler as the adapter position, not the url.
 * The list is held by reference, so changes to it appear only after the adapter is notified.
 */
package com.dranezo.camo.wallpapers.main;

import android.content.Context;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranezo.camo.wallpapers.R;
import com.dranezo.camo.wallpapers.activity.MainActivity;
import com.dranezo.camo.wallpapers.image.ImageFetcher;

import java.util.List;

// Fills the grid with the thumbnails of the image urls.
public class SolventRecyclerViewAdapter extends RecyclerView.Adapter<SolventRecyclerViewAdapter.SolventViewHolder> {
    private final Context mContext;
    private final List<String> imageUrls;
    private final ImageFetcher mImageFetcher;

    public SolventRecyclerViewAdapter(Context context, List<String> imageUrls, ImageFetcher imageFetcher) {
        mContext = context;
        this.imageUrls = imageUrls;
        mImageFetcher = imageFetcher;
    }

    @Override
    public SolventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; parent only
        // supplies the layout params.
        View mView = LayoutInflater.from(mContext).inflate(R.layout.solvent_list, parent, false);
        return new SolventViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(SolventViewHolder holder, int position) {
        // Reused holders are bound again here; loadImage re-tags the view, so a slower load for
        // its previous url is not shown.
        mImageFetcher.loadImage(imageUrls.get(position), holder.mImageView);
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    public static class SolventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mImageView;

        public SolventViewHolder(View itemView) {
            super(itemView);
            // solvent_list must contain gridImageView, else mImageView is null and loadImage fails
            // on it.
            mImageView = (ImageView) itemView.findViewById(R.id.gridImageView);
            itemView.setOnClickListener(this);
        }

        // Method tells MainActivity which image has been clicked.
        @Override
        public void onClick(View v) {
            if (MainActivity.mMessageHandler != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the item has been
                // removed or a layout is pending; the value is sent as it is, boxed as the
                // message's obj.
                Message mMessage = Message.obtain(MainActivity.mMessageHandler,
                        MainActivity.MessageHandler.IMAGE_CLICKED, getAdapterPosition());
                MainActivity.mMessageHandler.sendMessage(mMessage);
            }
        }
    }
}
