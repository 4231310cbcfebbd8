/*
 * Binds FileDirItem entries to list rows and forwards taps and long presses on a row to an
 * OnFileItemClickListener with that row's item. Directories show a folder icon and their child
 * count, and files show a file icon and a size formatted by Utility.getFileSize.
 */
package com.quarolio.client.xcloud;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.client.R;
import com.quarolio.client.common.Utility;

import java.util.ArrayList;

public class FileRecyclerViewAdapter extends RecyclerView.Adapter<FileRecyclerViewAdapter.ViewHolder> {

    /**
     * Passed to every row's listeners without a null check, so it must be non-null for taps to
     * work.
     */
    private final OnFileItemClickListener mOnFileItemClickListener;
    Context mContext;
    LayoutInflater mInflater;
    ArrayList<FileDirItem> mDataSet;

    public FileRecyclerViewAdapter(Context ctx,
                                   ArrayList<FileDirItem> dataSet,
                                   final OnFileItemClickListener listener) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mDataSet = dataSet;
        mOnFileItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, so the row gets the RecyclerView's layout
        // parameters.
        View view = mInflater.inflate(R.layout.file_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Listeners are reattached on each bind so a recycled row reports its current item.
        holder.bind(mDataSet.get(position), mOnFileItemClickListener);
        FileDirItem item = mDataSet.get(position);
        holder.mNameTV.setText(item.getName());
        if (item.isDirectory()) {
            holder.mIconIV.setImageResource(R.drawable.ic_list_folder);
            // Example: a directory with 5 children shows "5 " followed by the item_count string.
            // The concatenation is already a String, so String.valueOf passes it through
            // unchanged.
            holder.mSizeTV.setText(String.valueOf(item.getChildren() + " "
                    + mContext.getResources().getString(R.string.item_count)));
        } else {
            holder.mIconIV.setImageResource(R.drawable.ic_list_file);
            holder.mSizeTV.setText(String.valueOf(Utility.getFileSize(item.getSize())));
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mNameTV;
        public ImageView mIconIV;
        public TextView mSizeTV;

        public ViewHolder(View itemView) {
            super(itemView);
            mIconIV = (ImageView) itemView.findViewById(R.id.icon);
            mNameTV = (TextView) itemView.findViewById(R.id.name);
            mSizeTV = (TextView) itemView.findViewById(R.id.size);
        }

        public void bind(final FileDirItem item, final OnFileItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onItemLongClick(item);
                    // Returning true consumes the long press so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }
    }
}
