/*
 * Binds a mixed list to one row layout. Items that are Friends become selectable invite rows with
 * a checkbox; any other item is cast to GroupFriendInfo and shown read-only with the checkbox
 * hidden. getItemViewType tags each position, onCreateViewHolder picks the holder class from that
 * tag, and onBindViewHolder fills it in. The checked state is worked out again on every bind from
 * the shared mSelectedFriends list. Clicks are passed to the OnGroupOptInClickListener and do not
 * change that list here.
 */
package com.quarolio.client.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quarolio.client.R;
import com.quarolio.client.xtalk.Friends;

import java.util.ArrayList;

import org.ioex.carrier.GroupFriendInfo;

public class FriendInviteListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String TAG = "CreateGroupAdapter";
    private Context mContext;
    private OnGroupOptInClickListener mClickListener;
    private LayoutInflater inflater;
    /**
     * Items must be Friends or GroupFriendInfo, because every non-Friends item is cast to
     * GroupFriendInfo in onBindViewHolder.
     */
    private ArrayList<Object> mDataset;
    /**
     * Friends currently chosen for the invite. The caller owns this list; it is only read here, to
     * decide which boxes start checked.
     */
    private ArrayList<Object> mSelectedFriends;

    /**
     * Leaves mSelectedFriends and mClickListener unset. Both are read only when a Friends row is
     * bound or clicked.
     */
    public FriendInviteListRecyclerViewAdapter(Context context, ArrayList<Object> myDataset) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.mDataset = myDataset;
    }

    public FriendInviteListRecyclerViewAdapter(Context context, ArrayList<Object> myDataset, ArrayList<Object> selectedFriends,
                                               OnGroupOptInClickListener onGroupOptInClickListener) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.mDataset = myDataset;
        this.mSelectedFriends = selectedFriends;
        this.mClickListener = onGroupOptInClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = inflater.inflate(R.layout.group_invite_item, parent, false);
        // getItemViewType returns 1 for Friends items. Every other tag, including 2, gets the
        // read-only holder.
        if (viewType != 1) {
            return new GroupFriendsViewHolder(v);
        }else {
            return new FriendsViewHolder(v);
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The branch is chosen by the holder class. That class matches the item because
        // onCreateViewHolder built it from getItemViewType for the same position.
        if (holder instanceof FriendsViewHolder) {
            ((FriendsViewHolder) holder).bind((Friends) mDataset.get(position));
            ((FriendsViewHolder) holder).mAvatar.setText(((Friends) mDataset.get(position)).getName().substring(0,1));
            ((FriendsViewHolder) holder).mName.setText(((Friends) mDataset.get(position)).getName());
            ((FriendsViewHolder) holder).mLocation.setText(((Friends) mDataset.get(position)).getLocation());

            ((FriendsViewHolder) holder).mCheckInvite.setOnCheckedChangeListener(null);
            ((FriendsViewHolder) holder).mCheckInvite.setChecked(false);
            // The two calls above detach any checked-change listener and clear the box, because a
            // recycled holder may still show the previous row's state. The box is re-checked only
            // if this friend is in mSelectedFriends; contains compares with Friends.equals.
            if (!mDataset.isEmpty() && !mSelectedFriends.isEmpty() &&
                    mSelectedFriends.contains(mDataset.get(position))) {
                ((FriendsViewHolder) holder).mCheckInvite.setChecked(true);
            }
        } else {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            String name = ((GroupFriendInfo)mDataset.get(position)).getName();
            // A null or empty name leaves the avatar and name as they were. Otherwise the avatar
            // shows the first character, e.g. "Alice" gives "A".
            if (name != null && !name.equals("")) {
                ((GroupFriendsViewHolder) holder).mAvatar.setText(name.substring(0, 1));
                ((GroupFriendsViewHolder) holder).mName.setText(name);
            }
            String region = ((GroupFriendInfo)mDataset.get(position)).getRegion();
            // A null region likewise leaves the location text unchanged.
            if (region != null) {
                ((GroupFriendsViewHolder) holder).mLocation.setText(region);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The tag is 1 for Friends and 2 for anything else; onCreateViewHolder keys on it.
        if (mDataset.get(position) instanceof Friends) {
            return 1;
        } else {
            return 2;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Holder for read-only group members. It uses the same layout as invite rows, but the checkbox
     * is set to GONE so it takes no space.
     */
    public class GroupFriendsViewHolder extends RecyclerView.ViewHolder {
        TextView mAvatar;
        TextView mName;
        TextView mLocation;
        CheckBox mCheckInvite;

        GroupFriendsViewHolder(View itemView) {
            super(itemView);

            mAvatar = (TextView) itemView.findViewById(R.id.avatar);
            mName = (TextView) itemView.findViewById(R.id.name);
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mCheckInvite = (CheckBox) itemView.findViewById(R.id.check_invite);

            mCheckInvite.setVisibility(View.GONE);
        }
    }

    public class FriendsViewHolder extends RecyclerView.ViewHolder {
        TextView mAvatar;
        TextView mName;
        TextView mLocation;
        CheckBox mCheckInvite;

        FriendsViewHolder(View itemView) {
            super(itemView);

            mAvatar = (TextView) itemView.findViewById(R.id.avatar);
            mName = (TextView) itemView.findViewById(R.id.name);
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mCheckInvite = (CheckBox) itemView.findViewById(R.id.check_invite);
        }

        /**
         * Runs on every bind, so the listeners capture the friend now shown in this recycled
         * holder. A row tap does not toggle the box, so it reports the opposite of the current
         * state. A checkbox tap has already toggled the box before its click listener runs, so it
         * reports the current state. Either way the listener gets the state the user asked for;
         * e.g. tapping the row of an unchecked friend sends true.
         */
        void bind(final Friends friend) {
            itemView.setOnClickListener((view) -> {
                if (mCheckInvite.isChecked()) {
                    mClickListener.onItemClick(view, friend, false);
                } else {
                    mClickListener.onItemClick(view, friend, true);
                }
            });

            mCheckInvite.setOnClickListener((view) -> {
                if (mCheckInvite.isChecked()) {
                    mClickListener.onItemClick(view, friend, true);
                } else {
                    mClickListener.onItemClick(view, friend, false);
                }
            });
        }
    }
}
