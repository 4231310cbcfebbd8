/*
 * Shows a selectable list of devices with one radio button checked at a time and an online or
 * offline icon per row. lastCheckedPosition is the shared selection state: a tap on a row or on
 * its radio button sets it, calls notifyDataSetChanged so every row rebinds its radio, and reports
 * the device to the listener. updateOnlineStatus changes the data only; the caller then calls
 * notifyItemChanged with a payload, and the payload bind handles that by refreshing just the
 * status icon.
 */
package com.quarolio.client.xcloud;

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
    private final static String TAG = "PCDeviceRVAdapter";
    private final OnDeviceItemClickListener mOnDeviceClickListener;
    /**
     * Row whose radio is checked; starting at 0 makes the first device the initial selection.
     */
    private int lastCheckedPosition = 0;
    Context mContext;
    LayoutInflater mInflater;
    ArrayList<Device> mDataSet;

    public DeviceRecyclerViewAdapter(Context ctx,
                                     ArrayList<Device> dataSet,
                                     final OnDeviceItemClickListener listener) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mDataSet = dataSet;
        mOnDeviceClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.pc_device_selection_list_item, parent, false);
        // This runs only when the list has at least one item. The first device is reported as
        // chosen only while its row is the checked one, as in X-Surfing's list, so a holder made
        // later does not undo a tap on another row (whose position may still be -1 right after it).
        ViewHolder holder = new ViewHolder(view);
        // initialize item
        if (lastCheckedPosition == 0) mOnDeviceClickListener.onItemClick(mDataSet.get(0));

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        if (Constants.DBG) {
            Log.d(TAG, "onBindViewHolder with payload");
        }
        // Empty payloads mean a full rebind. Any payload, such as the one DeviceSelectionDialog
        // sends with notifyItemChanged, refreshes only the status icon and leaves the name, id and
        // radio as they are.
        if (payloads.isEmpty()) {
            if (Constants.DBG) {
                Log.d(TAG, "call onBindViewHolder");
            }
            onBindViewHolder(holder, position);
        } else {
            if (Constants.DBG) {
                Log.d(TAG, "refresh partial data");
            }
            if (mDataSet.get(position).isOnline()) {
                holder.mStatusIcon.setImageResource(R.drawable.ic_device_online);
            } else {
                holder.mStatusIcon.setImageResource(R.drawable.ic_device_offline);
            }
        }
    }

    @Override
    public void onBindViewHolder(DeviceRecyclerViewAdapter.ViewHolder holder, int position) {
        if (Constants.DBG) {
            Log.d(TAG, "onBindViewHolder");
        }
        // Listeners are reset on each bind so a recycled holder reports the device now at this
        // position, not the one it showed before.
        holder.bind(mDataSet.get(position));
        Device device = mDataSet.get(position);
        holder.mNameTV.setText(device.getName());
        holder.mIdTV.setText(device.getId());
        if (Constants.DBG) {
            Log.d(TAG, "position: " + position);
        }
        // Checks only the selected row and unchecks the others, which is how a
        // notifyDataSetChanged after a tap moves the selection.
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
     * Scans linearly and stops at the first device whose id equals friendId, updating its status
     * and returning its index, or -1 when none matches; it does not notify the adapter. Example:
     * ids [a, b, c] with friendId b update index 1 and return 1.
     */
    public int updateOnlineStatus(final String friendId,
                                   final boolean isOnline) {

        for (int i = 0; i< mDataSet.size(); i++) {
            if (mDataSet.get(i).getId().equals(friendId)) {
                mDataSet.get(i).setStatus(isOnline);
                return i;
            }
        }
        // not found
        return -1;
    }

    /**
     * Inner class so its listeners can reach the adapter's lastCheckedPosition, data set and
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mIdTV;
        public TextView mNameTV;
        public ImageView mStatusIcon;
        public RadioButton mRadioBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            mIdTV = (TextView) itemView.findViewById(R.id.device_id);
            mNameTV = (TextView) itemView.findViewById(R.id.name);
            mRadioBtn = (RadioButton) itemView.findViewById(R.id.radio_btn);
            mStatusIcon = (ImageView) itemView.findViewById(R.id.status_icon);

            mRadioBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The radio path reads the layout position and reports the device at that
                    // index, while the row path in bind uses the adapter position and the device
                    // captured at bind time.
                    lastCheckedPosition = getLayoutPosition();
                    notifyDataSetChanged();
                    mOnDeviceClickListener.onItemClick(mDataSet.get(getLayoutPosition()));
                }
            });
        }

        public void bind(final Device item) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lastCheckedPosition = getAdapterPosition();
                    notifyDataSetChanged();
                    mOnDeviceClickListener.onItemClick(item);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so it does nothing and does not also
                    // trigger the click.
                    return true;
                }
            });
        }
    }

}
