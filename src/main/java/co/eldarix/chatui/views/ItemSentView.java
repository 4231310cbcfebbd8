/*
 * A BubbleView on the sent-message layout that adds a progress label for transfers and ignores
 * names.
 */
package co.eldarix.chatui.views;

import android.content.Context;
import android.widget.TextView;

import co.eldarix.chatui.R;

/**
 * Bubble of a message this side sent, built from chat_item_sent.
 */
public class ItemSentView extends BubbleView {

    private TextView progressTextView;

    public ItemSentView(Context context) {
        super(context, R.layout.chat_item_sent);
        // Looked up only after super has inflated chat_item_sent, which must contain this id.
        progressTextView = (TextView) findViewById(R.id.message_progress_text);
    }

    /**
     * Sent bubbles carry no name.
     */
    @Override
    public void setName(String name) {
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
