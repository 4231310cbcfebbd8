/*
 * Keeps the conversation in an ArrayList and maps each message to a view. getItemViewType folds
 * the side and the content type into one number, onCreateViewHolder picks NoteView, ItemSentView
 * or ItemRecvView from that number, and onBindViewHolder fills the view through the MessageView
 * setter for its content type. Changes arrive through addMessage, updateMessage and clearMessages,
 * and each is followed by the matching RecyclerView notification. Clicks on any row go to a single
 * listener, which may be set or replaced at any time.
 */
package co.eldarix.chatui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import co.eldarix.chatui.models.ChatMessage;
import co.eldarix.chatui.views.ItemRecvView;
import co.eldarix.chatui.views.ItemSentView;
import co.eldarix.chatui.views.MessageView;
import co.eldarix.chatui.views.NoteView;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Lists the messages of a conversation in a ChatView: a NoteView for a note, otherwise a sent or
 * a received bubble. Each side and content type has a view type of its own, so a bubble is only
 * ever reused for the same kind of message.
 */
public class ChatViewListAdapter extends RecyclerView.Adapter<ChatViewListAdapter.MessageViewHolder> {

    private static final String TAG = "ChatViewListAdapter";

    public interface OnMessageClickListener {
        void onMessageClick(ChatMessage message);
    }

    private Context mContext;
    /**
     * Row order is insertion order, and a row's position is its index in this list.
     */
    private ArrayList<ChatMessage> mMessages = new ArrayList<>();
    /**
     * May stay null, and clicks are then ignored.
     */
    private OnMessageClickListener mListener;

    public ChatViewListAdapter(Context context) {
        mContext = context;
    }

    public void setOnMessageClickListener(OnMessageClickListener listener) {
        mListener = listener;
    }

    public void addMessage(ChatMessage message) {
        mMessages.add(message);
        // The new message is always the last row, so only that position is announced.
        notifyItemInserted(mMessages.size() - 1);
    }

    public void updateMessage(ChatMessage message) {
        // indexOf compares with equals, which ChatMessage leaves as identity, so an equal-looking
        // copy gives -1 and nothing is redrawn.
        int position = mMessages.indexOf(message);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void clearMessages() {
        mMessages.clear();
        // Every row is gone, so the whole data set is reported as changed rather than each
        // removal.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mMessages.get(position);
        // Side ordinal times the number of content types, plus the content ordinal. With seven
        // content types, a received IMAGE gives 1 * 7 + 1 = 8 and a sent NOTE gives 0 * 7 + 5 = 5.
        // onCreateViewHolder splits the code back with % and /.
        return message.getType().ordinal() * ChatMessage.ContentType.values().length + message.getContentType().ordinal();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int contentTypes = ChatMessage.ContentType.values().length;
        MessageView view;
        // Notes are tested first, so a note gets a NoteView on either side (5 % 7 and 12 % 7 are
        // both 5). For 8, 8 % 7 = 1 is not NOTE and 8 / 7 = 1 is not SENT, so it becomes an
        // ItemRecvView.
        if (viewType % contentTypes == ChatMessage.ContentType.NOTE.ordinal()) {
            view = new NoteView(mContext);
        } else if (viewType / contentTypes == ChatMessage.Type.SENT.ordinal()) {
            view = new ItemSentView(mContext);
        } else {
            view = new ItemRecvView(mContext);
        }
        // RecyclerView needs its own LayoutParams on child views; each row spans the full width
        // and is as tall as its content.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        final ChatMessage message = mMessages.get(position);
        MessageView view = holder.messageView;

        view.setTimestamp(message.getFormattedTime());
        // Only a group member's message carries its sender's name
        if (message.getType() == ChatMessage.Type.RECEIVED && message.getSender() != null && !message.getSender().equals("")) {
            view.setName(message.getSender());
        }

        // Each content type calls exactly one MessageView setter, reading the message text and the
        // file path as that setter needs them.
        switch (message.getContentType()) {
            case IMAGE:
                view.setMessageImage(message.getFilePath());
                break;
            case AUDIO:
                view.setMessageAudio(message.getMessage(), message.getFilePath(), false);
                break;
            case VIDEO:
                try {
                    // A MalformedURLException is only logged, so the row keeps its timestamp but
                    // shows no video.
                    view.setMessageVideo(message.getFilePath());
                } catch (MalformedURLException e) {
                    Log.e(TAG, "setMessageVideo: " + e);
                }
                break;
            case FILE:
                view.setMessageFile(message.getFilePath());
                break;
            case TRANSMISSION:
                // For a transfer the message text is the state to show; ItemSentView also prints
                // it in its progress label.
                view.setMessageTransmission(message.getMessage());
                break;
            default:
                // TEXT and NOTE
                view.setMessage(message.getMessage());
                break;
        }

        // A new listener is set on every bind, so a recycled view reports the message now bound to
        // it. mListener is read at click time, so a listener set after binding still applies.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMessageClick(message);
                }
            }
        });
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Keeps the MessageView the holder was created with, so binding needs no cast of itemView.
         */
        MessageView messageView;

        MessageViewHolder(MessageView view) {
            super(view);
            messageView = view;
        }
    }
}
