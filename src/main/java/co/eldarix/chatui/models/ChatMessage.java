/*
 * Holds one chat entry: its text, a timestamp in epoch milliseconds, the side, the content type,
 * an optional file path and the sender. Every field except the text is fixed at construction.
 * getFormattedTime renders the timestamp for display on each call.
 */
package co.eldarix.chatui.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One entry of a conversation as ChatView shows it: who wrote it, what it holds and when.
 */
public class ChatMessage {

    public enum Type {
        SENT, RECEIVED
    }

    public enum ContentType {
        TEXT, IMAGE, AUDIO, VIDEO, FILE, NOTE, TRANSMISSION
    }

    private String message;
    private long timestamp;
    private Type type;
    private ContentType contentType;
    private String filePath;
    private String sender;

    /**
     * A text or a note has no file path. An audio message's text is its duration label.
     */
    public ChatMessage(String message, long timestamp, Type type, ContentType contentType, String filePath, String sender) {
        this.message = message;
        this.timestamp = timestamp;
        this.type = type;
        this.contentType = contentType;
        this.filePath = filePath;
        this.sender = sender;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The only mutator. After changing the text of a listed message, call ChatView.updateMessage
     * to redraw its row.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Type getType() {
        return type;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSender() {
        return sender;
    }

    public String getFormattedTime() {
        // Shows month/day and 24-hour time in the device's default time zone, without the year;
        // 14:05 on 7 March shows as 03/07 14:05. A new formatter is made on every call.
        return new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }
}
