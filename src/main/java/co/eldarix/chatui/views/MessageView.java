/*
 * Base view for one chat message bubble: subclasses inflate their own layout and supply name,
 * text, timestamp, background and elevation, while the setters here switch the bubble into a file,
 * audio, image, video or in-transfer state. The setters find child views by id on first use and
 * cache the main ones in fields, so the layout must already be inflated into this view before any
 * of them runs. Each content setter stores the full path or info string in the message_hide_info
 * text view. Where content is shown, the progress spinner and percentage text are hidden. Image
 * files and cached video frames load through the shared Picasso instance on ChatView.
 */
package co.eldarix.chatui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.eldarix.chatui.ChatView;
import co.eldarix.chatui.R;

import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;

public abstract class MessageView extends FrameLayout {

    /**
     * These cached children stay null until a setter first looks them up with findViewById.
     */
    private ImageView messageImageView;
    private TextView messageTextView;
    private TextView messageHideInfo;
    private TextView senderTextView;
    private ProgressBar progressBar;

    public void setSender(String nickname) {
        if (senderTextView == null) {
            senderTextView = (TextView) findViewById(R.id.sender_text_view);
        }
        senderTextView.setVisibility(VISIBLE);
        senderTextView.setText(nickname);
    }

    public MessageView(Context context) {
        super(context);
    }

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setName(String name);

    public abstract void setMessage(String message);

    public abstract void setTimestamp(String timestamp);

    public abstract void setBackground(int color);

    @Override
    public abstract void setElevation(float elevation);

    /**
     * Shows a generic file icon and only the last path segment as text. For example,
     * "/sdcard/docs/a.pdf" has its last slash at index 12, so the text is "a.pdf". A path with no
     * slash gives -1 + 1 = 0 and shows the whole string.
     */
    public void setMessageFile(String filePath) {
        if (messageImageView == null) {
            messageImageView = (ImageView) findViewById(R.id.message_image);
        }
        if (messageTextView == null) {
            messageTextView = (TextView) findViewById(R.id.message_text_view);
        }
        if (messageHideInfo == null) {
            messageHideInfo = (TextView) findViewById(R.id.message_hide_info);
        }
        messageImageView.setVisibility(VISIBLE);
        messageTextView.setVisibility(VISIBLE);

        // The layout params are edited in place, and the values are raw pixels, not dp.
        messageImageView.getLayoutParams().height = 50;
        messageImageView.getLayoutParams().width = 50;

        messageImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_file));
        int position = filePath.lastIndexOf("/");
        String fileName = filePath.substring(position + 1);
        messageTextView.setText(fileName);
        messageHideInfo.setText(filePath);
    }

    /**
     * Shows a pause icon when isPlaying is true and a play icon otherwise, with message as the
     * visible text and info kept in message_hide_info.
     */
    public void setMessageAudio(String message, String info, boolean isPlaying) {
        if (messageImageView == null) {
            messageImageView = (ImageView) findViewById(R.id.message_image);
        }
        if (messageTextView == null) {
            messageTextView = (TextView) findViewById(R.id.message_text_view);
        }
        if (messageHideInfo == null) {
            messageHideInfo = (TextView) findViewById(R.id.message_hide_info);
        }
        messageImageView.setVisibility(VISIBLE);
        messageTextView.setVisibility(VISIBLE);

        messageImageView.getLayoutParams().height = 50;
        messageImageView.getLayoutParams().width = 50;

        if (isPlaying)
            messageImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
        else
            messageImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));

        messageTextView.setText(message);
        messageHideInfo.setText(info);

        // The spinner is looked up again on every call instead of being cached in progressBar,
        // then tinted, sized and hidden.
        final ProgressBar pb = (ProgressBar) this.findViewById(R.id.progress_circular);
        pb.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.progressbar_color), PorterDuff.Mode.SRC_IN);
        pb.getLayoutParams().height = 300;
        pb.getLayoutParams().width = 300;
        pb.setVisibility(GONE);

        TextView percentage = (TextView) this.findViewById(R.id.message_progress_text);
        percentage.getLayoutParams().height = 300;
        percentage.getLayoutParams().width = 300;
        percentage.setVisibility(GONE); // hide text view
    }

    /**
     * The picture is sized to 300 and loaded only when the file exists. Otherwise the image view
     * is made visible with whatever drawable and size it already had.
     */
    public void setMessageImage(final String filePath) {
        if (messageImageView == null) {
            messageImageView = (ImageView) findViewById(R.id.message_image);
        }
        if (messageTextView == null) {
            messageTextView = (TextView) findViewById(R.id.message_text_view);
        }
        if (messageHideInfo == null) {
            messageHideInfo = (TextView) findViewById(R.id.message_hide_info);
        }
        messageImageView.setVisibility(VISIBLE);
        messageTextView.setVisibility(GONE);
        messageHideInfo.setText(filePath);

        File file = new File(filePath);
        if (file.exists()) {
            messageImageView.getLayoutParams().height = 300;
            messageImageView.getLayoutParams().width = 300;

            Log.d("JJ", "setMessageImage: filePath " + filePath);

            // Scales to a fixed width of 300 and keeps the aspect ratio. For example, a 1200x800
            // source gives 800/1200 ≈ 0.667, so the result is 300x200. Filtering is off.
            Transformation desiredWidth = new Transformation() {
                @Override
                public Bitmap transform(Bitmap source) {
                    int targetWidth = 300;
                    double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                    int targetHeight = (int) (targetWidth * aspectRatio);
                    Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                    // Picasso's Transformation contract requires the source to be recycled
                    // whenever a different bitmap is returned.
                    if (result != source) {
                        // Same bitmap is returned if sizes are the same
                        source.recycle();
                    }
                    return result;
                }

                @Override
                public String key() {
                    // Picasso uses this constant key in its cache key. The output depends only on
                    // the source bitmap, so one fixed key stays consistent.
                    return "transformation " + "desiredWidth";
                }
            };
            ChatView.picasso.load(file)
                    .transform(desiredWidth)
                    .into(messageImageView);
        }

        final ProgressBar pb = (ProgressBar) this.findViewById(R.id.progress_circular);
        pb.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.progressbar_color), PorterDuff.Mode.SRC_IN);
        pb.getLayoutParams().height = 300;
        pb.getLayoutParams().width = 300;
        pb.setVisibility(GONE);

        TextView percentage = (TextView) this.findViewById(R.id.message_progress_text);
        percentage.getLayoutParams().height = 300;
        percentage.getLayoutParams().width = 300;
        percentage.setVisibility(GONE); // hide text view
    }

    /**
     * Looks for a cached frame named after the last path segment. For example, "/v/clip.mp4" maps
     * to filesDir + "/clip.mp4.jpg". This method only reads that cache and never writes it.
     */
    public void setMessageVideo(String filePath) throws MalformedURLException {
        if (messageImageView == null) {
            messageImageView = (ImageView) findViewById(R.id.message_image);
        }
        if (messageTextView == null) {
            messageTextView = (TextView) findViewById(R.id.message_text_view);
        }
        if (messageHideInfo == null) {
            messageHideInfo = (TextView) findViewById(R.id.message_hide_info);
        }
        messageImageView.setVisibility(VISIBLE);
        messageTextView.setVisibility(GONE);
        messageHideInfo.setText(filePath);

        messageImageView.getLayoutParams().height = 300;
        messageImageView.getLayoutParams().width = 300;

        String [] segments = filePath.split("/");
        String id = segments[segments.length - 1];
        File imgCache = new File(getContext().getFilesDir().getAbsolutePath() + "/" + id + ".jpg");

        if (imgCache.exists()) {
            messageImageView.getLayoutParams().height = 300;
            messageImageView.getLayoutParams().width = 300;

            Log.d("JJ", "video had img cache: filePath " + imgCache.getAbsolutePath());

            ChatView.picasso.load(imgCache).into(messageImageView);

        } else {

            Log.d("JJ", "video NO img cache: filePath " + imgCache.getAbsolutePath());

            // With no cached file, a micro-kind frame is pulled from the video on the calling
            // thread. A null result, such as for an unreadable file, shows the close drawable
            // instead.
            Bitmap videoIcon = ThumbnailUtils.createVideoThumbnail(
                    filePath,
                    MediaStore.Images.Thumbnails.MICRO_KIND);

            if (videoIcon == null) {
                messageImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_drawable));
            } else {
                messageImageView.setImageBitmap(videoIcon);
            }
        }

        final ProgressBar pb = (ProgressBar) this.findViewById(R.id.progress_circular);
        pb.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.progressbar_color), PorterDuff.Mode.SRC_IN);
        pb.getLayoutParams().height = 300;
        pb.getLayoutParams().width = 300;
        pb.setVisibility(GONE);

        TextView percentage = (TextView) this.findViewById(R.id.message_progress_text);
        percentage.getLayoutParams().height = 300;
        percentage.getLayoutParams().width = 300;
        percentage.setVisibility(GONE); // hide text view

        // The display metrics are only logged and do not affect the layout.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Log.d("JJ", "dm.densityDpi " + dm.densityDpi);
        Log.d("JJ", "dm.xdpi " + dm.xdpi);
        Log.d("JJ", "dm.widthPixels " + dm.widthPixels);
        // The cast needs message_play to sit in a RelativeLayout, otherwise a ClassCastException
        // is thrown. The play overlay is centred over the thumbnail.
        ImageView play = (ImageView) this.findViewById(R.id.message_play);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) play.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        play.setLayoutParams(layoutParams);
        play.setVisibility(VISIBLE);
    }

    /**
     * Shows only the tinted spinner, cached in progressBar, and hides the image and text.
     */
    public void setMessageTransmission(String message) {
        if (messageImageView == null) {
            messageImageView = (ImageView) findViewById(R.id.message_image);
        }
        if (messageTextView == null) {
            messageTextView = (TextView) findViewById(R.id.message_text_view);
        }
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.progress_circular);
        }
        messageImageView.setVisibility(GONE);
        messageTextView.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.progressbar_color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Scales both sides by 0.1 with filtering, so 1000x500 becomes 100x50.
     */
    private static Bitmap small(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postScale(0.1f, 0.1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Inserts the bitmap into the MediaStore images with the title "Title" and parses the returned
     * string into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 10, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }
}
