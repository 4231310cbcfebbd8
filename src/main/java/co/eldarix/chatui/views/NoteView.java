/*
 * Note message view: it inflates the chat_note layout into itself when constructed, caches the
 * text and timestamp views, and then fills them through the setters. The name and elevation
 * setters do nothing. The background colour is applied to the chat_view frame, which is found on
 * first use.
 */
package co.eldarix.chatui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.eldarix.chatui.R;

public class NoteView extends MessageView {

    private FrameLayout mChatView;
    private TextView messageTextView;
    private TextView timestampTextView;

    public NoteView(Context context) {
        super(context);
        initializeView(context);
    }

    private void initializeView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_note, this);
        messageTextView = (TextView) findViewById(R.id.message_text_view);
        timestampTextView = (TextView) findViewById(R.id.timestamp_text_view);
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public void setMessage(String message) {
        // The views are already cached by initializeView, so this lookup is only a fallback.
        if (messageTextView == null) {
            messageTextView = (TextView) findViewById(R.id.message_text_view);
        }
        messageTextView.setText(message);
    }

    @Override
    public void setTimestamp(String timestamp) {
        if (timestampTextView == null) {
            timestampTextView = (TextView) findViewById(R.id.timestamp_text_view);
        }
        timestampTextView.setText(timestamp);
    }

    @Override
    public void setBackground(int color) {
        if (mChatView == null) {
            mChatView = (FrameLayout) findViewById(R.id.chat_view);
        }
        mChatView.setBackgroundColor(color);
    }

    /**
     * Overrides View.setElevation with an empty body, so setting elevation on a note has no
     * effect.
     */
    @Override
    public void setElevation(float elevation) {
    }
}
