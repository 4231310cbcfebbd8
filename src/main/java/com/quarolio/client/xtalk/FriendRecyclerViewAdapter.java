/*
 * Shows friends and groups in one list, picking a row layout by the entry's class. getItemViewType
 * returns 1 for Friends and 2 for anything else, onCreateViewHolder inflates the matching layout,
 * and the bind methods fill it from the entry at that position. Friend rows show a name, an
 * initial, a location, a status icon chosen from two connection flags and a new-message light;
 * group rows show a name and the light. The update methods change an entry in the shared list in
 * place and return its position, leaving the redraw to the caller, which the payload bind can do
 * cheaply for friends.
 */
package com.quarolio.client.xtalk;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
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

public class FriendRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "FriendRVA";
    Context mContext;
    LayoutInflater mInflater;
    /**
     * The caller's list, shared by reference; entries are expected to be Friends or Groups, since
     * the bind code and updateMessageStatus cast anything that isn't Friends to Groups.
     */
    ArrayList<Object> mDataSet;
    private final OnFriendItemClickListener mOnFriendClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //プロフィール用
        RecyclerView.ViewHolder holder;
        View view;

        // Must agree with getItemViewType: 1 means Friends, and any other value gets the group
        // layout.
        if(viewType == 1){
            view = mInflater.inflate(R.layout.friend_list_item, parent, false);
            holder = new FriendViewHolder(view);
        }
        else {
            //グループ用
            view = mInflater.inflate(R.layout.group_list_item, parent, false);
            holder =new GroupViewHolder(view);
        }
        return holder;
    }

    /**
     * Partial rebind: for a friend row with a non-empty payload list only the status icon and the
     * new-message light are refreshed, leaving name, avatar and location as they were, while an
     * empty payload list falls through to the full bind. Group rows are fully rebound here
     * whatever the payloads hold.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder instanceof FriendViewHolder) {
            if (Constants.DBG)  Log.d(TAG, "onBindViewHolder with payload");
            if (payloads.isEmpty()) {
                if (Constants.DBG)  Log.d(TAG, "call onBindViewHolder");
                onBindViewHolder(holder, position);
            } else {
                if (Constants.DBG)  Log.d(TAG, "refresh partial data");
                Friends friend = (Friends)mDataSet.get(position);
                // Four flag combinations map to four icons: neither flag gives ic_offline,
                // internet without online gives ic_online, both give ic_secure, and online without
                // internet gives ic_secure_temp. The same table appears in the full bind, so both
                // copies must change together.
                if (!friend.isInternetConnected() && !friend.isOnline()) {
                    ((FriendViewHolder)holder).mStatusIcon.setImageResource(R.drawable.ic_offline);
                } else if (friend.isInternetConnected() && !friend.isOnline()) {
                    ((FriendViewHolder)holder).mStatusIcon.setImageResource(R.drawable.ic_online);
                } else if (friend.isInternetConnected() && friend.isOnline()) {
                    ((FriendViewHolder)holder).mStatusIcon.setImageResource(R.drawable.ic_secure);
                } else if (!friend.isInternetConnected() && friend.isOnline()) {
                    ((FriendViewHolder)holder).mStatusIcon.setImageResource(R.drawable.ic_secure_temp);
                }
                if (friend.hasNewMessage()) {
                    ((FriendViewHolder)holder).mNotificationLight.setVisibility(View.VISIBLE);
                }
                else {
                    ((FriendViewHolder)holder).mNotificationLight.setVisibility(View.GONE);
                }
            }
        }
        else if (holder instanceof GroupViewHolder) {
            final GroupViewHolder groupViewHolder = (GroupViewHolder)holder;
            groupViewHolder.bind((Groups)mDataSet.get(position));
            Groups group = (Groups)mDataSet.get(position);
            groupViewHolder.mNameTV.setText(group.getGroupName());

            if(((Groups) mDataSet.get(position)).getHasNewMessage()) {
                groupViewHolder.mNotificationLight.setVisibility(View.VISIBLE);
            }
            else {
                groupViewHolder.mNotificationLight.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FriendViewHolder) {
            if (Constants.DBG) Log.d(TAG, "onBindViewHolder");
            FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
            // Rebinding the listeners on every bind keeps a recycled holder pointing at the friend
            // now at this position.
            friendViewHolder.bind((Friends) mDataSet.get(position));
            Friends friend = (Friends) mDataSet.get(position);
            friendViewHolder.mNameTV.setText(friend.getName());
            // The avatar is the first character of the name, for example "Alice" gives "A"; the
            // empty check keeps substring(0, 1) from throwing on an empty name.
            friendViewHolder.mAvatar.setText(friend.getName().isEmpty() ? "" : friend.getName().substring(0, 1));
            friendViewHolder.mLocationTV.setText(friend.getLocation());
            if (!friend.isInternetConnected() && !friend.isOnline()) {
                friendViewHolder.mStatusIcon.setImageResource(R.drawable.ic_offline);
            } else if (friend.isInternetConnected() && !friend.isOnline()) {
                friendViewHolder.mStatusIcon.setImageResource(R.drawable.ic_online);
            } else if (friend.isInternetConnected() && friend.isOnline()) {
                friendViewHolder.mStatusIcon.setImageResource(R.drawable.ic_secure);
            } else if (!friend.isInternetConnected() && friend.isOnline()) {
                friendViewHolder.mStatusIcon.setImageResource(R.drawable.ic_secure_temp);
            }
            if (friend.hasNewMessage()) {
                friendViewHolder.mNotificationLight.setVisibility(View.VISIBLE);
            } else {
                friendViewHolder.mNotificationLight.setVisibility(View.GONE);
            }
        } else if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupViewHolder = (GroupViewHolder)holder;
            groupViewHolder.bind((Groups)mDataSet.get(position));
            Groups group = (Groups)mDataSet.get(position);
            groupViewHolder.mNameTV.setText(group.getGroupName());
            if(((Groups) mDataSet.get(position)).getHasNewMessage()) {
                groupViewHolder.mNotificationLight.setVisibility(View.VISIBLE);
            } else {
                groupViewHolder.mNotificationLight.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 only for Friends; every other class, Groups included, gets 2.
        if (mDataSet.get(position) instanceof Friends) {
            return 1;
        }
        else
            return 2;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        public TextView mNameTV;
        public TextView mIdTV;
        public TextView mLocationTV;
        public TextView mAvatar;
        public ImageView mNotificationLight;
        public ImageView mStatusIcon;
        public ConstraintLayout mChatBtn;
        public ImageButton mFcmNotifyBtn;

        public FriendViewHolder(View v) {
            super(v);

            mAvatar = (TextView)v.findViewById(R.id.avatar);
            mNotificationLight = (ImageView)v.findViewById(R.id.notification_light);
            mNameTV = (TextView)v.findViewById(R.id.name);
            mLocationTV = (TextView)v.findViewById(R.id.location);
            mStatusIcon = (ImageView)v.findViewById(R.id.status_icon);
            mChatBtn = (ConstraintLayout)v.findViewById(R.id.chat_btn);
            mFcmNotifyBtn = (ImageButton)v.findViewById(R.id.fcm_notify_btn);
        }

        /**
         * A plain tap on the row does nothing. A long press asks the listener to edit and returns
         * true so the press is consumed. The chat area opens messages and the notify button calls
         * onFcmNotifyClick, each with the friend bound most recently.
         */
        public void bind(final Friends item) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    mOnFriendClickListener.onEditClick(item);
                    return true;
                }
            });

            mChatBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mOnFriendClickListener.onMesseageClick(item);
                }
            });

            mFcmNotifyBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mOnFriendClickListener.onFcmNotifyClick(item);
                }
            });
        }

    }


    public class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView mNameTV;
        public TextView mLocationTV;
        public ImageView mNotificationLight;
        public ConstraintLayout mChatBtn;

        public GroupViewHolder(View v) {
            super(v);

            mNameTV = (TextView)v.findViewById(R.id.name);
            mLocationTV = (TextView)v.findViewById(R.id.location);
            mChatBtn = (ConstraintLayout)v.findViewById(R.id.chat_btn);
            mNotificationLight = (ImageView)v.findViewById(R.id.notification_light);

        }

        /**
         * Group rows only wire the chat area, and they reuse onMesseageClick with the Groups
         * entry, so that listener receives both Friends and Groups.
         */
        public void bind(final Groups item) {
            mChatBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mOnFriendClickListener.onMesseageClick(item);
                }
            });
        }

    }

    /**
     * The inflater is built once from the given context and reused by every onCreateViewHolder
     * call.
     */
    public FriendRecyclerViewAdapter(Context context, ArrayList<Object> dataSet,
                                     OnFriendItemClickListener listener) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDataSet = dataSet;
        mOnFriendClickListener = listener;
    }


    /**
     * Linear scan that sets the online flag of the first Friends entry whose id equals the given
     * id and returns its position, or -1 when none matches; Groups entries are skipped. Nothing is
     * redrawn here, so the caller has to notify the adapter for the row to change.
     */
    public int updateOnlineStatus(String id, boolean status) {
        for (int i =0; i < mDataSet.size(); i++) {
            if(mDataSet.get(i) instanceof Friends) {
                if (((Friends)mDataSet.get(i)).getId().equals(id)) {
                    ((Friends)mDataSet.get(i)).setStatus(status);
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Like updateOnlineStatus but it also searches groups: a Friends entry is matched on getId and
     * any other entry on getGroupID, and only the first match in list order gets its new-message
     * flag set. For example, if a friend and a group both have id "7", only the earlier one
     * changes.
     */
    public int updateMessageStatus(String id, boolean status) {
        for (int i =0; i < mDataSet.size(); i++) {
            if(mDataSet.get(i) instanceof Friends) {
                if (((Friends)mDataSet.get(i)).getId().equals(id)) {
                    ((Friends)mDataSet.get(i)).setNewMessage(status);
                    return i;
                }
            }
            else {
                if (((Groups)mDataSet.get(i)).getGroupID().equals(id)) {
                    ((Groups)mDataSet.get(i)).setHasNewMessage(status);
                    return i;
                }
            }
        }
        return -1;
    }


}
