/*
 * Feeds a RecyclerView with browser items, inflating one row layout per holder and filling it on
 * bind. Each bind sets click listeners that forward the item to OnItemClickedListener, loads a
 * thumbnail for picture files or a type icon otherwise, and hides the size and date lines for
 * folder-like types. updateFiles swaps the list and redraws every row.
 */
package com.elnebex.android.client.browse;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elnebex.android.client.R;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.FileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.utility.DateUtilities;
import com.elnebex.android.client.utility.FileUtils;
import com.elnebex.android.client.utility.PicassoHelper;
import com.elnebex.android.client.utility.Utility;

import java.util.List;

public class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.ViewHolder> {
    private Context context;
    /**
     * The list is held by reference; getItemCount and onBindViewHolder read it directly, so it
     * should be replaced through updateFiles rather than changed in place without a notify.
     */
    private List<UploadListItem> mValues;
    private final OnItemClickedListener mListener;

    public FileBrowserAdapter(Context context, List<UploadListItem> items, OnItemClickedListener listener) {
        this.context = context;
        mValues = items;
        mListener = listener;
    }

    public void updateFiles(List<UploadListItem> items) {
        this.mValues = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UploadListItem itemInfo = mValues.get(position);
        // Listeners are set again on every bind because holders are recycled; each closure
        // captures the item bound at that time.
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onItemClicked(itemInfo);
                }
            }
        });
        holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean ret = false;
                // The long click is reported as handled only when a listener exists.
                if(null != mListener) {
                    mListener.onItemLongClicked(itemInfo);
                    ret = true;
                }
                return ret;
            }
        });

        AbstractFileItemInfo fileItemInfo = null;
        if(itemInfo instanceof AbstractFileItemInfo) {
            fileItemInfo = (AbstractFileItemInfo) itemInfo;
        }

        // instanceof is false for null, so non-file items never take the thumbnail path.
        if (fileItemInfo instanceof FileItemInfo && itemInfo.type.equals(UploadListItem.ItemType.PICTURE)) {
            FileItemInfo fileItem = (FileItemInfo) itemInfo;
            String url = Utility.imageUrl(fileItem.localPath);
            // The thumbnail query string is appended to the image URL before loading.
            url += "?mode=thumb&ts=IOS2";
            // The placeholder drawable shows until the download finishes or if it fails.
            PicassoHelper.getPicasso().load(url).placeholder(R.drawable.picture).into(holder.imageView);
        } else {
            // Setting the icon here also replaces any thumbnail left by a recycled holder.
            holder.imageView.setImageResource(itemInfo.getImageResourceId());
        }

        holder.title.setText(itemInfo.title);
        holder.description.setText(itemInfo.description);

        // These five types show only title and icon.
        if (itemInfo.type.equals(UploadListItem.ItemType.FOLDER) ||
                itemInfo.type.equals(UploadListItem.ItemType.SHARED_FOLDER) ||
                itemInfo.type.equals(UploadListItem.ItemType.DEVICE) ||
                itemInfo.type.equals(UploadListItem.ItemType.MOUNTPOINT) ||
                itemInfo.type.equals(UploadListItem.ItemType.BROWSE_BACK_TO_PARENT_BUTTON)) {
            holder.fileSize.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
        } else {
            // For a non-file item of another type, the description keeps the text set above and
            // the size keeps whatever the recycled holder last showed.
            if(fileItemInfo != null){
                holder.description.setText(DateUtilities.getFriendlyDate(context, fileItemInfo.modifiedDate));
                holder.fileSize.setText(FileUtils.getHumanReadableSize(fileItemInfo.fileSize));
            }
            // Visibility is set in both branches because a recycled holder may carry GONE from a
            // folder row.
            holder.fileSize.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.row_view)
        View contentView;
        @BindView(R.id.row_title)
        TextView title;
        @BindView(R.id.row_description)
        TextView description;
        @BindView(R.id.row_size)
        TextView fileSize;
        @BindView(R.id.row_icon)
        ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Dependency injection for components that want to know when the user has clicked on an item.
     */
    public interface OnItemClickedListener {
        void onItemClicked(UploadListItem item);
        void onItemLongClicked(UploadListItem item);
    }
}
