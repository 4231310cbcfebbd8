package co.eldarix.chatui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.eldarix.chatui.R;

/**
 * Bubble of a message this side sent, built from chat_item_sent.
 */
public class ItemSentView extends MessageView {

    private FrameLayout mChatView;
    private TextView messageTextView;
    private TextView timestampTextView;
    private TextView progressTextView;

    public ItemSentView(Context context) {
        super(context);
        initializeView(context);
    }

    private void initializeView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_item_sent, this);
        mChatView = (FrameLayout) findViewById(R.id.chat_view);
        messageTextView = (TextView) findViewById(R.id.message_text_view);
        timestampTextView = (TextView) findViewById(R.id.timestamp_text_view);
        progressTextView = (TextView) findViewById(R.id.message_progress_text);
    }

    /**
     * Sent bubbles carry no name.
     */
    @Override
    public void setName(String name) {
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

    /**
     * Beside the spinner, the label over it shows the transfer state, e.g. "35%".
     */
    @Override
    public void setMessageTransmission(String message) {
        super.setMessageTransmission(message);
        progressTextView.setVisibility(VISIBLE);
        progressTextView.setText(message);
    }
}
