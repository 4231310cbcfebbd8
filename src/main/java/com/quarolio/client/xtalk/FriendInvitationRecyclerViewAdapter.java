/*
 * Binds a mixed list of invitation entries to rows that show a name, an id and an accept button.
 * Entries that are UserInfo show the user's name and user id, and every other entry is cast to
 * Groups and shows the group name and group id. Tapping a row's accept button hands the entry
 * bound to that row back to the listener given to the constructor.
 */
package com.quarolio.client.xtalk;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarolio.client.IoexClientApp;
import com.quarolio.client.R;
import com.quarolio.client.carrier.CarrierMgr;

import java.util.List;

import org.ioex.carrier.UserInfo;

public class FriendInvitationRecyclerViewAdapter
        extends RecyclerView.Adapter<FriendInvitationRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "FriendInvitationRV";

    /**
     * Held by reference, so later changes to the caller's list show up once the caller notifies
     * the adapter; every item has to be a UserInfo or a Groups or binding fails.
     */
    private List<Object> mDataSet;
    private final OnInvitationItemClickListener mOnInvitationClickListener;

    private static IoexClientApp mApp;
    private CarrierMgr mCarrierMgr;

    public FriendInvitationRecyclerViewAdapter(List<Object> dataSet,
            OnInvitationItemClickListener listener) {
        mDataSet = dataSet;
        mOnInvitationClickListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public FriendInvitationRecyclerViewAdapter.ViewHolder
            onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.friend_invitation_list_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any entry that isn't a UserInfo takes the Groups branch, so an entry of a third class
        // would throw a ClassCastException at the cast.
        if (mDataSet.get(position) instanceof UserInfo) {
            holder.bind(mDataSet.get(position));
            holder.txtName.setText(((UserInfo)mDataSet.get(position)).getName());
            holder.txtId.setText(((UserInfo)mDataSet.get(position)).getUserId());
            Log.d(TAG, "ViewHolder: " + ((UserInfo)mDataSet.get(position)).getName());
        }
        else {
            holder.bind(mDataSet.get(position));
            holder.txtName.setText(((Groups)mDataSet.get(position)).getGroupName());
            holder.txtId.setText(((Groups)mDataSet.get(position)).getGroupID());
            Log.d(TAG, "Group Name: " + ((Groups)mDataSet.get(position)).getGroupName()
                    + "Group ID: " + ((Groups)mDataSet.get(position)).getGroupID());
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so each later bind only sets text and a
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtId;
        public TextView txtName;
        private TextView checkBtn;

        public ViewHolder(View v) {
            super(v);
            txtId = (TextView)v.findViewById(R.id.txtFriendId);
            txtName = (TextView)v.findViewById(R.id.txtFriendName);
            checkBtn = (TextView)v.findViewById(R.id.btn_accept_friend);
        }

        /**
         * Called on every bind so that a recycled holder's accept listener reports the entry it
         * now shows, not the one it showed before.
         */
        public void bind(final Object item) {
            checkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnInvitationClickListener.onAcceptClick(item);
                }
            });
        }
    }
}
