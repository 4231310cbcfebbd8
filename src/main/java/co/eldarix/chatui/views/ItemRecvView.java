/*
 * A BubbleView on the received-message layout; unlike the sent bubble it shows a name, which it
 * passes to setSender.
 */
package co.eldarix.chatui.views;

import android.content.Context;

import co.eldarix.chatui.R;

/**
 * Bubble of a message received from a friend or a group member, built from chat_item_rcv.
 */
public class ItemRecvView extends BubbleView {

    public ItemRecvView(Context context) {
        super(context, R.layout.chat_item_rcv);
    }

    /**
     * The name is shown through the sender label, as setSender does.
     */
    @Override
    public void setName(String name) {
        setSender(name);
    }
}
