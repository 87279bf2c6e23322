package net.talveren.asdk.core.dashboard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.request.ImageRequests;
import net.talveren.asdk.core.request.ResponseCallback;

/**
 * The one-line input bar shown over the dashboard page (at its head or foot) when the page asks
 * for it: the user's profile image, a placeholder text and optional photo and spot icons. A tap on
 * the text or an icon reports an input, a tap on the profile image reports a profile tap, both with
 * the page's callback id. While the bar is disabled an input tap is reported with
 * willShowTextInputView false.
 */
public class InputWindowView extends LinearLayout {

    public interface OnInputListener {
        public void onInput(String callbackId, boolean willShowTextInputView);

        public void onProfile(String callbackId);
    }

    private static final int ICON_SIZE_DP = 40;

    private ImageView profileView;
    private TextView textView;
    private ImageView photoIcon;
    private ImageView spotIcon;

    private String callbackId;
    private boolean enabled = true;
    private String profileImageUrl;
    private OnInputListener listener;

    public InputWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // 40 dp in pixels, truncated to int, e.g. 80 px at density 2.0. Every icon uses it, and a
        // quarter of it pads the text.
        int size = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density);

        profileView = new ImageView(context);
        profileView.setImageResource(ResourceIds.getDrawableId("default_avatar"));
        profileView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(profileView, new LayoutParams(size, size));

        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setPadding(size / 4, 0, size / 4, 0);
        // Width 0 with weight 1: the text takes all the room the fixed-size images leave.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        photoIcon = new ImageView(context);
        photoIcon.setImageResource(ResourceIds.getDrawableId("gree_ic_input_photo"));
        addView(photoIcon, new LayoutParams(size, size));

        spotIcon = new ImageView(context);
        spotIcon.setImageResource(ResourceIds.getDrawableId("gree_ic_input_spot"));
        addView(spotIcon, new LayoutParams(size, size));

        OnClickListener inputClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The enabled flag is passed as willShowTextInputView, so a tap while disabled
                    // still reaches the listener, with false.
                    listener.onInput(callbackId, enabled);
                }
            }
        };
        textView.setOnClickListener(inputClick);
        photoIcon.setOnClickListener(inputClick);
        spotIcon.setOnClickListener(inputClick);
        profileView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onProfile(callbackId);
                }
            }
        });
    }

    /**
     * The kind of input the page asked for, e.g. "text"; kept as the view's tag.
     */
    public InputWindowView withType(String type) {
        setTag(type);
        return this;
    }

    public InputWindowView withCallback(String callbackId) {
        this.callbackId = callbackId;
        return this;
    }

    public InputWindowView withEnabled(boolean enabled) {
        this.enabled = enabled;
        // Only the text view is disabled, and a disabled view does not fire its click listener;
        // the photo and spot icons stay tappable and report false.
        textView.setEnabled(enabled);
        return this;
    }

    public InputWindowView withPhotoIcon(boolean show) {
        photoIcon.setVisibility(show ? VISIBLE : GONE);
        return this;
    }

    public InputWindowView withSpotIcon(boolean show) {
        spotIcon.setVisibility(show ? VISIBLE : GONE);
        return this;
    }

    public InputWindowView withPlaceholder(String placeholder) {
        textView.setHint(placeholder);
        return this;
    }

    /**
     * Loads the image without authentication; an empty URL keeps the default avatar.
     */
    public InputWindowView withProfileImageUrl(String url) {
        // The same URL again is skipped, so a loaded image is not reset to the avatar and fetched
        // once more.
        if (TextUtils.isEmpty(url) || url.equals(profileImageUrl)) {
            return this;
        }
        profileImageUrl = url;
        // The avatar shows until the new image arrives; a failed load or a null bitmap keeps it.
        profileView.setImageResource(ResourceIds.getDrawableId("default_avatar"));
        new ImageRequests().loadImageUnauthenticated(url, 0, null, new ResponseCallback<Bitmap>() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, Bitmap bitmap) {
                if (bitmap != null) {
                    profileView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
            }
        });
        return this;
    }

    public boolean hasContent() {
        // Counts only set text; the placeholder hint does not count.
        return textView.getText().length() > 0;
    }

    public void clear() {
        // With the text gone, the placeholder hint shows again.
        textView.setText(null);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setOnInputListener(OnInputListener listener) {
        this.listener = listener;
    }
}
