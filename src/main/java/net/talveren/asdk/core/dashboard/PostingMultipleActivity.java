package net.talveren.asdk.core.dashboard;

/**
 * The form posting screen (show_input_view with type "form"): a title ("titlelabel",
 * "titlevalue", "titleplaceholder", "titleRequired") above the text, and up to "photoCount"
 * photos (at most 5) preset from "image0"...
 */
public class PostingMultipleActivity extends PostingActivity {

    /**
     * The one difference from PostingActivity: this screen is always a form.
     */
    @Override
    protected boolean isForm() {
        return true;
    }
}
