/*
 * Builds a message bubble by inflating a layout resource into itself, then keeps three of its
 * views: an inner FrameLayout, the message text and the timestamp. Subclasses pass the layout.
 * Every layout passed must contain views with these three ids, or the setters throw.
 */
package co.eldarix.chatui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.eldarix.chatui.R;

/**
 * What the sent and received bubbles share: text, time, background and elevation of the layout
 * they are built from.
 */
abstract class BubbleView extends MessageView {

    private FrameLayout mChatView;
    private TextView messageTextView;
    private TextView timestampTextView;

    BubbleView(Context context, int layout) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children of the bubble.
        inflater.inflate(layout, this);
        mChatView = (FrameLayout) findViewById(R.id.chat_view);
        messageTextView = (TextView) findViewById(R.id.message_text_view);
        timestampTextView = (TextView) findViewById(R.id.timestamp_text_view);
    }

    @Override
    public void setMessage(String message) {
        messageTextView.setVisibility(VISIBLE);
        messageTextView.setText(message);
    }

    @Override
    public void setTimestamp(String timestamp) {
        timestampTextView.setText(timestamp);
    }

    @Override
    public void setBackground(int color) {
        // Colors the inner frame rather than this outer view.
        mChatView.setBackgroundColor(color);
    }

    @Override
    public void setElevation(float elevation) {
        // Also goes to the inner frame, so the shadow follows the bubble and this view's own
        // elevation is left unchanged.
        mChatView.setElevation(elevation);
    }
}
