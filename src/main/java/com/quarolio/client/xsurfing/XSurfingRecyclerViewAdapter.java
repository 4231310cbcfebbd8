/*
 * Displays a list of Device objects in a RecyclerView, one row each with name, location and a
 * status icon, and forwards row taps and edit-button taps to an OnXSurfingItemClickListener. The
 * adapter keeps the very list passed to its constructor, so updateOnlineStatus edits that shared
 * list in place and returns the row index, leaving the change notification to the caller. A
 * notification carrying a payload reaches the three-argument onBindViewHolder, which redraws only
 * the icon; a full bind also resets text and click listeners.
 */
package com.quarolio.client.xsurfing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.devicesetting.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter used to show the surfing device list.
 *
 */
public class XSurfingRecyclerViewAdapter extends RecyclerView.Adapter<XSurfingRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "XSurfingRVAdapter";

    Context mContext;
    LayoutInflater mInflater;
    ArrayList<Device> mDataSet;

    private final OnXSurfingItemClickListener mOnXSurfingClickListener;

    public XSurfingRecyclerViewAdapter(Context ctx, ArrayList<Device> devices, OnXSurfingItemClickListener onXSurfingClickListener) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
        // The list is not copied: later changes to it by the caller show up at the next bind, and
        // getItemCount follows its size.
        mDataSet = devices;
        mOnXSurfingClickListener = onXSurfingClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = mInflater.inflate(R.layout.xsurfing_item_list,parent, false);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        if(Constants.DBG) Log.d(TAG,"onBindViewHolder with payload");
        // RecyclerView passes an empty payload list when a change was notified without a payload,
        // and that case needs the full bind.
        if(payloads.isEmpty()) {
            if(Constants.DBG) Log.d(TAG,"call onBindViewHolder");
            onBindViewHolder(holder, position);
        } else {
            if (Constants.DBG) Log.d(TAG,"refresh partial data");
            Device device = mDataSet.get(position);
            // The two flags give four cases and each sets an icon, so a recycled row never keeps
            // the previous device's icon: neither flag is offline, internet only is online, both
            // is secure, online only is secure_temp.
            if (!device.isInternetConnected() && !device.isOnline()) {
                holder.mStatusIcon.setImageResource(R.drawable.ic_offline);
            }else if (device.isInternetConnected() && !device.isOnline()){
                holder.mStatusIcon.setImageResource(R.drawable.ic_online);
            } else if (device.isInternetConnected() && device.isOnline()) {
                holder.mStatusIcon.setImageResource(R.drawable.ic_secure);
            } else if(!device.isInternetConnected() && device.isOnline()) {
                holder.mStatusIcon.setImageResource(R.drawable.ic_secure_temp);
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (Constants.DBG) Log.d(TAG,"onBindViewHolder");
        // Setting the listeners on every bind replaces those left by the row's earlier device, so
        // a tap reports the device now at this position.
        holder.bind(mDataSet.get(position));
        Device d = mDataSet.get(position);
        holder.mNameTV.setText(d.getName());
        holder.mLocationTV.setText(d.getLocation());
        if (!d.isInternetConnected() && !d.isOnline()) {
            holder.mStatusIcon.setImageResource(R.drawable.ic_offline);
        }else if (d.isInternetConnected() && !d.isOnline()){
            holder.mStatusIcon.setImageResource(R.drawable.ic_online);
        } else if (d.isInternetConnected() && d.isOnline()) {
            holder.mStatusIcon.setImageResource(R.drawable.ic_secure);
        } else if(!d.isInternetConnected() && d.isOnline()) {
            holder.mStatusIcon.setImageResource(R.drawable.ic_secure_temp);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public int updateOnlineStatus(String targetId, boolean isOnline) {
        for(int i=0;i<mDataSet.size();i++) {
            if(mDataSet.get(i).getId().equals(targetId)) {
                // Only the first device whose ID matches is changed; an ID that is not found
                // returns -1 and changes nothing.
                mDataSet.get(i).setStatus(isOnline);
                return i;
            }
        }
        return -1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mStatusIcon;
        public  TextView mNameTV,mIdTV,mLocationTV;
        public ImageButton mEditBtn;

        public ViewHolder(View view) {
            super(view);
            // Views are looked up once per holder and reused each time the row is recycled.
            mNameTV = (TextView) view.findViewById(R.id.name);
            mLocationTV = (TextView) view.findViewById(R.id.location);
            mStatusIcon = (ImageView) view.findViewById(R.id.status_icon);
            mEditBtn = (ImageButton) view.findViewById(R.id.edit_btn);
        }

        public void bind(final Device item) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnXSurfingClickListener.onItemClick(item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so it doesn't go on to trigger the
                    // tap listener's onItemClick.
                    return true;
                }
            });
            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnXSurfingClickListener.onEditClick(item);

                }
            });
        }
    }

}
