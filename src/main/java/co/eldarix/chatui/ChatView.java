/*
 * Shows a conversation as a vertical list. The constructor attaches a bottom-stacked
 * LinearLayoutManager and a ChatViewListAdapter that the view owns, and every public method
 * forwards to that adapter. addMessage also scrolls to the new last row, so the newest message
 * stays in view. The first ChatView built creates a static Picasso instance, and all later ones
 * reuse it.
 */
package co.eldarix.chatui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import co.eldarix.chatui.adapters.ChatViewListAdapter;
import co.eldarix.chatui.models.ChatMessage;

import com.squareup.picasso.Picasso;

/**
 * The message list of a conversation, oldest first, following the newest message.
 */
public class ChatView extends RecyclerView {

    // Loads the pictures of image and video bubbles; one for the whole app
    public static Picasso picasso;

    private ChatViewListAdapter mAdapter;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (picasso == null) {
            // Built on the application context, so the shared instance does not hold on to the
            // activity of the first ChatView.
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Rows fill from the bottom up, so a short conversation sits at the bottom of the view.
        layoutManager.setStackFromEnd(true);
        setLayoutManager(layoutManager);
        mAdapter = new ChatViewListAdapter(context);
        setAdapter(mAdapter);
    }

    public void addMessage(ChatMessage message) {
        mAdapter.addMessage(message);
        // getItemCount() - 1 is the row just inserted; on a list that was empty this is row 0.
        scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Redraws a message already listed, e.g. a transfer whose progress moved.
     */
    public void updateMessage(ChatMessage message) {
        // Lookup is by identity, because ChatMessage does not override equals, so only the very
        // instance passed to addMessage is redrawn.
        mAdapter.updateMessage(message);
    }

    public void clearMessages() {
        mAdapter.clearMessages();
    }

    public void setOnMessageClickListener(ChatViewListAdapter.OnMessageClickListener listener) {
        mAdapter.setOnMessageClickListener(listener);
    }
}
