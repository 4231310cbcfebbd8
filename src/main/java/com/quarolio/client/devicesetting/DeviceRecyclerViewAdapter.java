/*
 * Binds a list of Device objects to rows that show name, location and a status icon, and forwards
 * row, edit and setting taps to an OnDeviceItemClickListener. The adapter keeps the caller's list
 * reference, so updateOnlineStatus mutates those same Device objects. A later change notification
 * with a non-empty payload makes RecyclerView call the payload bind, which redraws only the icon,
 * while an empty payload falls back to the full bind.
 */
package com.quarolio.client.devicesetting;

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

import java.util.ArrayList;
import java.util.List;

public class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<DeviceRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "DeviceRVAdapter";

    Context mContext;
    ArrayList<Device> mDataSet;
    LayoutInflater mInflater;

    private final OnDeviceItemClickListener mOnDeviceClickListener;

    public DeviceRecyclerViewAdapter(Context context, ArrayList<Device> deviceList,
                                     OnDeviceItemClickListener clickListener) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDataSet = deviceList;
        mOnDeviceClickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.device_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        if (Constants.DBG) Log.d(TAG, "onBindViewHolder with payload");
        // An empty payload list means a full rebind; any payload, whatever its content, triggers
        // only the icon refresh.
        if (payloads.isEmpty()) {
            if (Constants.DBG) Log.d(TAG, "call onBindViewHolder");
            onBindViewHolder(holder, position);
        } else {
            if (Constants.DBG) Log.d(TAG, "refresh partial data");

            // The four branches below cover every combination of the two flags: neither gives
            // offline, internet only gives online, both give secure, carrier only gives
            // secure-temp.
            Device device = mDataSet.get(position);

            // device status icon
            if (!device.isInternetConnected() && !device.isOnline()) {
                //not online
                holder.mStatusIcon.setImageResource(R.drawable.ic_offline);
            } else if (device.isInternetConnected() && !device.isOnline()) {
                //online
                holder.mStatusIcon.setImageResource(R.drawable.ic_online);
            } else if (device.isInternetConnected() && device.isOnline()) {
                //secure connect
                holder.mStatusIcon.setImageResource(R.drawable.ic_secure);
            } else if (!device.isInternetConnected() && device.isOnline()) {
                //secure temp
                holder.mStatusIcon.setImageResource(R.drawable.ic_secure_temp);
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (Constants.DBG) Log.d(TAG, "onBindViewHolder");
        // bind installs fresh listeners that capture this position's Device, so a recycled holder
        // never fires for its previous item.
        holder.bind(mDataSet.get(position));

        // Same four-way icon mapping as the payload path, applied after the text fields are set.
        Device device = mDataSet.get(position);
        holder.mNameTV.setText(device.getName());
        holder.mLocationTV.setText(device.getLocation());

        // device status icon
        if (!device.isInternetConnected() && !device.isOnline()) {
            //not online
            holder.mStatusIcon.setImageResource(R.drawable.ic_offline);
        } else if (device.isInternetConnected() && !device.isOnline()) {
            //online
            holder.mStatusIcon.setImageResource(R.drawable.ic_online);
        } else if (device.isInternetConnected() && device.isOnline()) {
            //secure connect
            holder.mStatusIcon.setImageResource(R.drawable.ic_secure);
        } else if (!device.isInternetConnected() && device.isOnline()) {
            //secure temp
            holder.mStatusIcon.setImageResource(R.drawable.ic_secure_temp);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Sets the online flag on the first device with friendId and returns its index, or -1 when
     * none matches; it sends no notification, so the row changes only once the caller notifies
     * with that index.
     */
    public int updateOnlineStatus(String friendId, boolean online) {

        int position = -1;
        for (int i = 0; i < mDataSet.size(); i++) {
            if (mDataSet.get(i).getId().equals(friendId)) {
                mDataSet.get(i).setStatus(online);
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * A non-static inner class, so its listeners can reach the adapter's click listener field.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mIdTV;
        public TextView mNameTV;
        public TextView mLocationTV;
        public ImageView mStatusIcon;
        public ImageButton mSettingBtn;
        public ImageButton mEditBtn;

        public ViewHolder(View view) {
            super(view);
            mNameTV = (TextView) view.findViewById(R.id.name);
            mLocationTV = (TextView) view.findViewById(R.id.location);
            mStatusIcon = (ImageView) view.findViewById(R.id.status_icon);
            mSettingBtn = (ImageButton) view.findViewById(R.id.setting_btn);
            mEditBtn = (ImageButton) view.findViewById(R.id.edit_btn);
        }

        /**
         * Called on every full bind, replacing any listeners left on the recycled views.
         */
        public void bind(final Device item) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnDeviceClickListener.onItemClick(item);
                }
            });


            // Returning true consumes the long press, so it has no effect and no further
            // long-click handling runs.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });

            mEditBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnDeviceClickListener.onEditClick(item);
                }
            });

            mSettingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnDeviceClickListener.onSettingClick(item);
                }
            });

        }
    }
}
