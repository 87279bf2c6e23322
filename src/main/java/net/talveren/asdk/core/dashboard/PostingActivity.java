/*
 * Builds a posting screen from the launching intent's extras, where the user writes text (and,
 * when isForm returns true, a title), inserts emoji through the palette and attaches up to
 * photoCount images. Attached images live in the images list and are shown as thumbnails in
 * photoLayout. Every change to the text, the title or the list goes through updatePostButton,
 * which keeps the post and photo buttons in step. Gallery picks return in onActivityResult, where
 * ImageLoader decodes them and saves them as cache-directory JPEGs whose paths join the list. post
 * copies the list into ImageCache before finishing with RESULT_OK.
 */
package net.talveren.asdk.core.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.ResourceIds;
import net.talveren.asdk.core.request.ImageRequests;
import net.talveren.asdk.core.request.ResponseCallback;

/**
 * The posting screen opened by the dashboard page's show_input_view command: a text with
 * optional emoji and photos. Its extras are the command's parameters (see
 * DashboardContentFragment.onShowInputView). On posting it returns RESULT_OK with "callbackId"
 * (the request's "callback"), "text" (emoji written as tags &lt;emoji id="N"&gt;) and, on the
 * form screen, "title"; the attached images are left in ImageCache as "image0".. in order, as
 * file paths of the new photos or the references the page handed in.
 */
public class PostingActivity extends Activity implements EmojiPaletteView.PaletteInputTarget {

    /**
     * post writes or clears every ImageCache slot below this count, so slots left over from an
     * earlier post with more images are removed.
     */
    private static final int MAX_PHOTO_COUNT = 5;

    /**
     * Turned into pixels with the display density, so a density of 2.0 gives 128 px thumbnails.
     */
    private static final int THUMBNAIL_SIZE_DP = 64;

    private EditText textEdit;
    private EditText titleEdit;
    // Made only when the page asks for emoji.
    private EmojiPaletteView palette;
    private LinearLayout photoLayout;
    private Button photoButton;
    private Button postButton;

    private String callbackId;
    private boolean textRequired;
    private boolean titleRequired;
    private boolean photoRequired;
    /**
     * The most images that may be attached: 1 on the single screen, or the intent's photoCount
     * capped at MAX_PHOTO_COUNT on the form (8 gives 5, and 0 lets no image in).
     */
    private int photoCount;
    // The page's "limit" on the text's length; 0 for none.
    private int limit;

    // The attached images, in order: file paths or the page's references.
    private List<String> images = new ArrayList<String>();

    private ImageLoader imageLoader;

    /**
     * @return true on the form screen, which adds a title and takes several photos
     */
    protected boolean isForm() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.getLayoutId("gree_posting"));
        imageLoader = new ImageLoader(this);

        Intent intent = getIntent();
        callbackId = intent.getStringExtra("callback");
        textRequired = intent.getBooleanExtra("textRequired", false);
        // Outside the form the title row is hidden, so a title is never required there, whatever
        // the extra says.
        titleRequired = isForm() && intent.getBooleanExtra("titleRequired", false);
        photoRequired = intent.getBooleanExtra("photoRequired", false);
        // With no "photoCount" extra the form still takes one photo.
        photoCount = isForm() ? Math.min(intent.getIntExtra("photoCount", 1), MAX_PHOTO_COUNT) : 1;

        TextView titleView = (TextView) findViewById(ResourceIds.getIdResId("gree_posting_title"));
        titleView.setText(intent.getStringExtra("title"));

        textEdit = (EditText) findViewById(ResourceIds.getIdResId("gree_posting_text"));
        textEdit.setHint(intent.getStringExtra("placeholder"));
        textEdit.setSingleLine(intent.getBooleanExtra("singleline", false));
        limit = intent.getIntExtra("limit", 0);
        textEdit.setText(intent.getStringExtra("value"));

        View titleRow = findViewById(ResourceIds.getIdResId("gree_posting_title_row"));
        titleEdit = (EditText) findViewById(ResourceIds.getIdResId("gree_posting_title_edit"));
        if (isForm()) {
            TextView titleLabel =
                    (TextView) findViewById(ResourceIds.getIdResId("gree_posting_title_label"));
            titleLabel.setText(intent.getStringExtra("titlelabel"));
            titleEdit.setHint(intent.getStringExtra("titleplaceholder"));
            titleEdit.setText(intent.getStringExtra("titlevalue"));
        } else {
            titleRow.setVisibility(View.GONE);
        }

        postButton = (Button) findViewById(ResourceIds.getIdResId("gree_posting_post"));
        if (intent.getStringExtra("button") != null) {
            postButton.setText(intent.getStringExtra("button"));
        }
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
        Button cancelButton = (Button) findViewById(ResourceIds.getIdResId("gree_posting_cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Button emojiButton = (Button) findViewById(ResourceIds.getIdResId("gree_posting_emoji_button"));
        if (intent.getBooleanExtra("useEmoji", false)) {
            palette = new EmojiPaletteView(this, null);
            palette.setInputTarget(this);
            FrameLayout paletteContainer =
                    (FrameLayout) findViewById(ResourceIds.getIdResId("gree_posting_emoji_container"));
            paletteContainer.addView(palette);
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The emoji button toggles the palette, and hiding it also runs
                    // onPaletteHidden.
                    if (palette.getVisibility() == View.VISIBLE) {
                        palette.setVisibility(View.GONE);
                        onPaletteHidden();
                    } else {
                        palette.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            emojiButton.setVisibility(View.GONE);
        }

        photoLayout = (LinearLayout) findViewById(ResourceIds.getIdResId("gree_posting_photos"));
        photoButton = (Button) findViewById(ResourceIds.getIdResId("gree_posting_photo_button"));
        if (intent.getBooleanExtra("usePhoto", false)) {
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same request code is checked in onActivityResult, so only this pick is
                    // accepted there.
                    startActivityForResult(ImageLoader.createPickIntent(), getResources()
                            .getInteger(ResourceIds.getIntegerId("gree_request_code_get_image")));
                }
            });
        } else {
            photoButton.setVisibility(View.GONE);
        }
        // Images already attached to what is being edited: "image" on the single screen,
        // "image0".. on the form.
        if (!isForm()) {
            // addImage calls updatePostButton, so this has to run after both buttons have been
            // found above.
            addImage(intent.getStringExtra("image"));
        } else {
            for (int i = 0; i < photoCount; i++) {
                addImage(intent.getStringExtra("image" + i));
            }
        }

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePostButton();
            }
        };
        // The watcher is added only here, after every view it touches exists, so the setText calls
        // above do not reach updatePostButton through it; the explicit call below sets the
        // buttons' first state instead.
        textEdit.addTextChangedListener(watcher);
        titleEdit.addTextChangedListener(watcher);
        updatePostButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results for any other request code are ignored.
        if (resultCode != RESULT_OK || requestCode != getResources()
                .getInteger(ResourceIds.getIntegerId("gree_request_code_get_image"))) {
            return;
        }
        ImageLoader.DecodedImage image = imageLoader.decode(data);
        String path = null;
        if (image != null) {
            // The current time in milliseconds gives each saved photo its own file name in the
            // cache directory.
            path = imageLoader.save(image, "gree_posting_" + System.currentTimeMillis());
        }
        // path is null both when the intent holds no decodable image and when the JPEG cannot be
        // written, and both cases get the same toast.
        if (path == null) {
            Toast.makeText(this, ResourceIds.getStringId("gree_posting_image_failed"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        addImage(path);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (palette != null) {
            // Runs the palette's refresh when the screen is paused, for example on posting or
            // cancelling, and not only when the palette is hidden.
            palette.refresh();
        }
    }

    /**
     * Adds the image with a thumbnail; a tap on the thumbnail takes it off again.
     */
    private void addImage(final String image) {
        // Null or empty values are skipped, so absent "image" extras attach nothing, and images
        // past photoCount are dropped.
        if (image == null || image.length() == 0 || images.size() >= photoCount) {
            return;
        }
        images.add(image);
        final ImageView thumbnail = new ImageView(this);
        int size = (int) (THUMBNAIL_SIZE_DP * getResources().getDisplayMetrics().density);
        thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The spinner drawable stays as the placeholder until the bitmap arrives, and it is kept
        // if the download fails.
        thumbnail.setImageResource(ResourceIds.getDrawableId("gree_spinner"));
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove(Object) takes out the first equal string, so with the same path attached
                // twice one entry stays behind.
                images.remove(image);
                photoLayout.removeView(thumbnail);
                updatePostButton();
            }
        });
        photoLayout.addView(thumbnail);
        // Values starting with "http" are references from the page and are downloaded; anything
        // else is read as a local file path, and an unreadable file leaves the thumbnail empty.
        if (image.startsWith("http")) {
            new ImageRequests().loadImageUnauthenticated(image, 0, null, new ResponseCallback<Bitmap>() {
                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, Bitmap bitmap) {
                    thumbnail.setImageBitmap(bitmap);
                }

                @Override
                public void onFailure(int statusCode, Map<String, List<String>> headers, String response) {
                }
            });
        } else {
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(image));
        }
        updatePostButton();
    }

    /**
     * The post button is enabled once every required part is there and the text is within the
     * limit (emoji count as their whole tags); the photo button while more photos may be added.
     */
    private void updatePostButton() {
        // Whitespace-only text or title counts as empty because of trim, while the limit check
        // uses the untrimmed length, so with limit 140 a text of 141 characters disables posting.
        boolean ready = !(textRequired && textEdit.getText().toString().trim().length() == 0)
                && !(titleRequired && titleEdit.getText().toString().trim().length() == 0)
                && !(photoRequired && images.isEmpty())
                && !(limit > 0 && textEdit.length() > limit);
        postButton.setEnabled(ready);
        // Once the list holds photoCount images the photo button is disabled, and removing a
        // thumbnail enables it again.
        photoButton.setEnabled(images.size() < photoCount);
    }

    private void post() {
        // The loop runs to MAX_PHOTO_COUNT rather than the list size, so that slots beyond the
        // current images are cleared.
        for (int i = 0; i < MAX_PHOTO_COUNT; i++) {
            if (i < images.size()) {
                ImageCache.put(this, "image" + i, images.get(i));
            } else {
                ImageCache.remove(this, "image" + i);
            }
        }
        Intent result = new Intent();
        result.putExtra("callbackId", callbackId);
        // The text goes back exactly as typed, untrimmed, even though the required checks trim it.
        result.putExtra("text", textEdit.getText().toString());
        if (isForm()) {
            result.putExtra("title", titleEdit.getText().toString());
        }
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public EditText getEditText() {
        // Emoji go into the title while it has focus and into the text otherwise.
        return titleEdit.hasFocus() ? titleEdit : textEdit;
    }

    @Override
    public boolean isEditing() {
        // True while either field has focus.
        return textEdit.hasFocus() || titleEdit.hasFocus();
    }

    /**
     * Keeps the recent emoji once the palette is closed.
     */
    @Override
    public void onPaletteHidden() {
        palette.refresh();
    }
}
