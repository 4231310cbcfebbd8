/*
 * Backs a single-choice list of devices; each row shows a name, an id, an online icon and a radio
 * button. lastCheckedPosition holds the chosen row. A tap on a row or on its radio button updates
 * it, rebinds every row so only that row stays checked, and reports the device to the listener.
 * updateOnlineStatus changes a device's status in the shared list and returns its index. A bind
 * with a non-empty payload then redraws only that row's icon.
 */
package com.quarolio.client.xsurfing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quarolio.client.Constants;
import com.quarolio.client.R;
import com.quarolio.client.common.OnDeviceItemClickListener;
import com.quarolio.client.devicesetting.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecyclerViewAdapter extends RecyclerView.Adapter<DeviceRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "PCDeviceRVAdapter";
    private final OnDeviceItemClickListener mOnDeviceClickListener;
    Context mContext;
    LayoutInflater mInflater;
    ArrayList<Device> mDataSet;
    /**
     * Index of the checked row; it starts at 0, so the first device is selected by default.
     */
    private int lastCheckedPosition = 0;

    public DeviceRecyclerViewAdapter(Context mContext, ArrayList<Device> mDataSet, OnDeviceItemClickListener listener) {
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        this.mDataSet = mDataSet;
        mOnDeviceClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.pc_device_selection_list_item, parent, false);
        ViewHolder vh = new ViewHolder(view);

        // The first device is reported as chosen only while its row is the checked one, so a row
        // holder made later does not undo the user's tap on another row.
        if (lastCheckedPosition == 0) this.mOnDeviceClickListener.onItemClick(mDataSet.get(0));

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {

        if (Constants.DBG) Log.d(TAG, "onBindViewHolder with payload");
        // Empty payloads mean a full bind; any payload only redraws the status icon from the
        // device's current online flag.
        if (payloads.isEmpty()) {
            if (Constants.DBG) Log.d(TAG, "call onBindViewHolder");
            onBindViewHolder(holder, position);

        } else {
            if (Constants.DBG) Log.d(TAG, "refresh partial data");
            if (mDataSet.get(position).isOnline()) {
                holder.mStatusIcon.setImageResource(R.drawable.ic_device_online);
            } else {
                holder.mStatusIcon.setImageResource(R.drawable.ic_device_offline);
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (Constants.DBG) Log.d(TAG, "onBindViewHolder");

        holder.bind(mDataSet.get(position));

        Device device = mDataSet.get(position);
        holder.mNameTV.setText(device.getName());
        holder.mIdTV.setText(device.getId());

        if (Constants.DBG) Log.d(TAG, "position: " + position);
        // Only the row at lastCheckedPosition is checked; after a tap on row 2, the next bind
        // checks row 2 and unchecks row 0.
        holder.mRadioBtn.setChecked(position == lastCheckedPosition);

        if (device.isOnline()) {
            holder.mStatusIcon.setImageResource(R.drawable.ic_device_online);
        } else {
            holder.mStatusIcon.setImageResource(R.drawable.ic_device_offline);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    /**
     * Sets the status of the first device with that id and returns its index; it returns -1 and
     * changes nothing when no device matches.
     */
    public int updateOnlineStatus(String deviceId, boolean isOnline) {
        for (int i = 0; i < mDataSet.size(); i++) {
            if (mDataSet.get(i).getId().equals(deviceId)) {
                mDataSet.get(i).setStatus(isOnline);
                return i;
            }
        }
        return -1;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mIdTV;
        public TextView mNameTV;
        public RadioButton mRadioBtn;
        public ImageView mStatusIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            mIdTV = (TextView) itemView.findViewById(R.id.device_id);
            mNameTV = (TextView) itemView.findViewById(R.id.name);
            mRadioBtn = (RadioButton) itemView.findViewById(R.id.radio_btn);
            mStatusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
            // Radio taps take the layout position, while row taps set up in bind take the adapter
            // position; both then rebind all rows and report the device.
            mRadioBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastCheckedPosition = getLayoutPosition();
                    notifyDataSetChanged();
                    mOnDeviceClickListener.onItemClick(mDataSet.get(getLayoutPosition()));
                }
            });
        }

        /**
         * Runs on every bind, so the row's click listener always reports the device this holder
         * currently shows.
         */
        public void bind(final Device item) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastCheckedPosition = getAdapterPosition();
                    notifyDataSetChanged();
                    mOnDeviceClickListener.onItemClick(item);
                }
            });

            // Returning true consumes a long press, so releasing it does not also fire the row's
            // click.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    return true;
                }
            });
        }
    }
}
