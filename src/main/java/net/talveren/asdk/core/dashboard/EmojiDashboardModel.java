/*
 * Holds the data behind an emoji picker with one recent tab and five fixed tabs of numeric emoji
 * ids. Recent picks are kept as file names in a list. The list is loaded from ListStorage when the
 * model is built, changed in memory by addRecent, and written back only when saveRecent is called.
 * Page counts come from the length of each tab's array at 21 emoji per page.
 */
package net.talveren.asdk.core.dashboard;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import net.talveren.asdk.core.storage.ListStorage;

public class EmojiDashboardModel {
    /**
     * Index 0 is the recent tab, which has no fixed ids; tabs 1 to 5 map to the arrays below.
     */
    public static final int TAB_RECENT = 0;
    private static final int TAB_COUNT = 5;
    /**
     * Upper bound on remembered recent names, equal to one page of 21 emoji, so the recent tab
     * fits on a single page.
     */
    private static final int MAX_RECENT = 21;

    private ListStorage store;
    /**
     * Most recent first; filled from storage in the constructor and changed only by addRecent.
     */
    private ArrayList<String> recentEmojiNames = new ArrayList<String>();

    /**
     * addRecent turns these ids into names such as ic_emoji_007.png; this array holds 97 ids,
     * which gives 5 pages.
     */
    private static final int[] emojiIdsTab1 = new int[] {
        4, 1, 2, 12, 43, 3, 11, 44, 7, 5,
        6, 274, 278, 235, 14, 236, 10, 8, 9, 371,
        303, 368, 12, 302, 375, 376, 127, 372, 373, 374,
        367, 369, 344, 345, 343, 305, 138, 311, 26, 46,
        27, 24, 23, 31, 242, 29, 214, 30, 199, 21,
        366, 17, 19, 16, 237, 215, 15, 361, 20, 298,
        357, 360, 358, 359, 297, 362, 356, 18, 272, 100,
        363, 365, 364, 22, 124, 370, 296, 299, 295, 348,
        219, 182, 120, 158, 193, 73, 72, 194, 33, 267,
        146, 234, 233, 276, 250, 312, 377 
    };
    
    private static final int[] emojiIdsTab2 = new int[] {
        36, 137, 135, 256, 337, 336, 338, 341, 340, 253,
        342, 142, 309, 339, 257, 255, 334, 335, 308, 352,
        354, 244, 307, 245, 355, 326, 129, 265, 252, 154,
        266, 327, 131, 328, 157, 273, 42, 35, 300, 301,
        32, 40, 37, 41, 34, 39, 36, 159, 286, 38,
        258
    };
    
    private static final int[] emojiIdsTab3 = new int[] {
        115, 125, 116, 306, 119, 195, 313, 130, 324, 184,
        79, 74, 279, 62, 66, 67, 196, 68, 226, 70,
        198, 188, 268, 322, 80, 78, 75, 231, 28, 128,
        133, 132, 191, 238, 321, 318, 319, 259, 123, 320,
        346, 144, 143, 145, 224, 139, 225, 197, 183, 153,
        134, 187, 223, 69, 186, 25, 239, 325, 152, 347,
        314, 149, 60, 289, 111, 103, 102, 104, 101, 77,
        71, 106, 172, 348, 156, 270, 105, 114, 113, 108,
        349, 109, 110, 107, 112, 86, 246, 98, 99, 85,
        331, 87, 89, 93, 82, 96, 90, 91, 92, 351,
        290, 88, 81, 95, 97, 83, 332, 94, 251, 118,
        84, 333, 247, 275, 121, 329, 330
    };
    
    private static final int[] emojiIdsTab4 = new int[] {
        151, 141, 150, 173, 140, 174, 175, 177, 178, 176,
        45, 122, 249, 126, 64, 221, 48, 62, 58, 59,
        63, 61, 50, 52, 51, 53, 49, 323, 65, 57,
        54, 55, 56, 190, 180, 269, 350, 315, 117, 353,
        189, 155
    };

    private static final int[] emojiIdsTab5 = new int[] {
        201, 202, 203, 204, 205, 206, 207, 208, 209, 200,
        282, 283, 280, 281, 185, 217, 216, 222, 310, 230,
        294, 271, 243, 232, 293, 228, 292, 260, 254, 181,
        179, 220, 192, 264, 288, 317, 229, 291, 316, 287,
        160, 161, 162, 163, 164, 165, 166, 167, 168, 169,
        170, 171, 227, 262, 261, 263, 285, 284, 148, 147,
        241, 240, 211, 210, 213, 212
    };
    
    public EmojiDashboardModel(Context con) {
        store = new ListStorage(con);
        // Loads the stored names into the list before any addRecent call can reorder it.
        store.readAll(recentEmojiNames);
    }
    
    public int getTabCount() {
        return TAB_COUNT;
    }
    
    public void addRecent(EmojiPageAdapter adapter, int currentTabIndex, int subIndex) {
        // Picks made from the recent tab are ignored, so choosing a recent emoji does not move it
        // to the front.
        if (currentTabIndex == TAB_RECENT) {
            return;
        }

        long emojiId = adapter.getItemId(subIndex);
        // Zero-pads the id to three digits: id 7 becomes ic_emoji_007.png and id 274 becomes
        // ic_emoji_274.png.
        String emojiName = String.format(Locale.US, "ic_emoji_%1$03d.png", emojiId);
        
        // Removing an existing copy first keeps each name in the list once and moves a repeated
        // pick to the front.
        if (recentEmojiNames.contains(emojiName)) {
            recentEmojiNames.remove(emojiName);
        }
        recentEmojiNames.add(0, emojiName);
        // After the insert at the front the list can hold 22 names; the name at index 21, the
        // oldest, is removed by value to bring it back to 21.
        if (recentEmojiNames.size() > MAX_RECENT) {
            String second = recentEmojiNames.get(MAX_RECENT);
            recentEmojiNames.remove(second);
        }
    }
    
    public int[] getEmojiIds(int currentTabIndex) {
        switch (currentTabIndex) {
        // Unknown indices fall through to the recent case and get null, which callers such as
        // getPageCount must check.
        default:
        case TAB_RECENT:
            return null;
        case 1:
            return emojiIdsTab1;
        case 2:
            return emojiIdsTab2;
        case 3:
            return emojiIdsTab3;
        case 4:
            return emojiIdsTab4;
        case 5:
            return emojiIdsTab5;
        }
    }

    public int getPageCount(int currentTabIndex) {
        if (currentTabIndex == EmojiDashboardModel.TAB_RECENT) {
            // The recent tab never holds more than 21 names, so one page is enough.
            return 1;
        } else {
            // Example: tab 1 has 97 ids, so (97 + 20) / 21 = 5 pages; tab 4 has 42 ids, which
            // gives exactly 2.
            int[] emojiIds = getEmojiIds(currentTabIndex);
            if (emojiIds == null) {
                return 0;
            } else {                
                // 21 emoji per page, rounded up
                return (emojiIds.length + 20) / 21;
            }
        }
    }

    public void saveRecent() {
        // The write runs on a new thread so the caller is not blocked. The method returns before
        // storage is updated, and each call starts another thread.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                store.replaceAll(recentEmojiNames);
            }
            
        });
        t.start();
    }

    public int getRecentCount() {
        return recentEmojiNames.size();
    }

    public String getRecent(int subIndex) {
        // subIndex must be within 0 to getRecentCount() - 1, or ArrayList throws
        // IndexOutOfBoundsException.
        return recentEmojiNames.get(subIndex);
    }
}
