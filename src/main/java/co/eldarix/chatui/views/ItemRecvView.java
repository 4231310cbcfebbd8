package co.eldarix.chatui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.eldarix.chatui.R;

/**
 * Bubble of a message received from a friend or a group member, built from chat_item_rcv.
 */
public class ItemRecvView extends MessageView {

    private FrameLayout mChatView;
    private TextView messageTextView;
    private TextView timestampTextView;

    public ItemRecvView(Context context) {
        super(context);
        initializeView(context);
    }

    private void initializeView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_item_rcv, this);
        mChatView = (FrameLayout) findViewById(R.id.chat_view);
        messageTextView = (TextView) findViewById(R.id.message_text_view);
        timestampTextView = (TextView) findViewById(R.id.timestamp_text_view);
    }

    /**
     * The name is shown through the sender label, as setSender does.
     */
    @Override
    public void setName(String name) {
        setSender(name);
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
        mChatView.setBackgroundColor(color);
    }

    @Override
    public void setElevation(float elevation) {
        mChatView.setElevation(elevation);
    }
}
