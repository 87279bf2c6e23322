package net.talveren.asdk.core.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.Locale;

import net.talveren.asdk.core.ResourceIds;

/**
 * One page of the emoji palette: up to 21 emoji of a tab. Tab 0 shows the recent emoji, whose
 * names ("ic_emoji_007.png") are turned back into ids. Each emoji image is the drawable named
 * like its file without the extension, e.g. "ic_emoji_007".
 */
public class EmojiPageAdapter extends BaseAdapter {

    private static final int EMOJI_PER_PAGE = 21;

    private static final int ICON_SIZE_DP = 32;

    private Context context;

    private int[] ids;

    private Bitmap[] bitmaps;

    public EmojiPageAdapter(Context context, int tab, int page, EmojiDashboardModel model) {
        this.context = context;
        if (tab == EmojiDashboardModel.TAB_RECENT) {
            // The recent tab has a single page: page is not used and at most 21 recent emoji show.
            ids = new int[Math.min(model.getRecentCount(), EMOJI_PER_PAGE)];
            for (int i = 0; i < ids.length; i++) {
                String name = model.getRecent(i);
                // Only the digits are kept, so "ic_emoji_007.png" gives 7; a name without digits
                // makes parseInt throw NumberFormatException.
                ids[i] = Integer.parseInt(name.replaceAll("\\D", ""));
            }
        } else {
            int[] tabIds = model.getEmojiIds(tab);
            int start = page * EMOJI_PER_PAGE;
            // Clamped to what is left of the tab, e.g. 50 ids on page 2 start at 42 and give 8.
            int count = Math.max(0, Math.min(EMOJI_PER_PAGE, tabIds.length - start));
            ids = new int[count];
            System.arraycopy(tabIds, start, ids, 0, count);
        }
        bitmaps = new Bitmap[ids.length];
    }

    @Override
    public int getCount() {
        return ids.length;
    }

    /**
     * @return the emoji's Bitmap, or null when its image is missing
     */
    @Override
    public Object getItem(int position) {
        // Each bitmap is decoded on first request and then kept for the adapter's life.
        if (bitmaps[position] == null) {
            // Ids are padded to three digits, so 7 gives "ic_emoji_007"; Locale.US keeps the
            // digits ASCII.
            String name = String.format(Locale.US, "ic_emoji_%03d", ids[position]);
            bitmaps[position] = BitmapFactory.decodeResource(context.getResources(),
                    ResourceIds.getDrawableId(name));
        }
        return bitmaps[position];
    }

    /**
     * @return the emoji id
     */
    @Override
    public long getItemId(int position) {
        return ids[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
            // 32 dp in pixels, e.g. 64 at density 2.0.
            int size = (int) (ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageBitmap((Bitmap) getItem(position));
        return imageView;
    }
}
