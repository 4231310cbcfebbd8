/*
 * Shows the list of call members as rows that display each member's name, with a highlighted
 * background and icon while the member talks. The adapter and its caller share the list passed in.
 * updateItemStatus only changes an entry's flag and reports its position. The adapter never
 * notifies the RecyclerView itself, so the caller must refresh the returned row.
 */
package com.quarolio.client.xtalk

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.quarolio.client.R

class GroupCallRecyclerViewAdapter(val mContext: Context,
                                   var mDataSet: ArrayList<GroupCallFriendInfo>):
    RecyclerView.Adapter<GroupCallRecyclerViewAdapter.ViewHolder>(){

    val TAG = "GroupCallRecyclerViewAdapter"

    /**
     * Finds the three row views once per inflated row, so binding does not search the layout
     * again.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val mGroupCallLayout: ConstraintLayout = itemView.findViewById(R.id.group_call_item_layout)
        val mGroupCallIcon: ImageView = itemView.findViewById(R.id.vocal_icon)
        val mGroupCallName: TextView = itemView.findViewById(R.id.peer_name)
    }

    /**
     * Both branches set the background and the icon, so a recycled row never keeps the previous
     * member's talking look.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mGroupCallName.text = mDataSet[position].groupFriendInfo.name
        if (mDataSet[position].isTalking) {
            holder.mGroupCallLayout.setBackgroundResource(R.drawable.bg_group_call_item_y)
            holder.mGroupCallIcon.setImageResource(R.drawable.ic_vocal_y)
        } else {
            holder.mGroupCallLayout.setBackgroundResource(R.drawable.bg_group_call_item_n)
            holder.mGroupCallIcon.setImageResource(R.drawable.ic_vocal_n)
        }
    }

    override fun getItemCount(): Int {
        return mDataSet.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        val view = LayoutInflater.from(mContext).inflate(R.layout.group_call_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Returns the index of the first entry with this userId whose flag differed and was changed.
     * It returns -1 when no id matches or the flag already equals status, so setting true on a
     * member who is already talking returns -1.
     */
    fun updateItemStatus(id: String, status: Boolean):Int {
        for(i in 0 until mDataSet.size) {
            if (mDataSet[i].groupFriendInfo.userId == id) {
                if (mDataSet[i].isTalking != status) {
                    mDataSet[i].isTalking = status
                    return i
                }
            }
        }
        return -1
    }
}
