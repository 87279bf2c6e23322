/*
 * Declares the callback interface through which a friend-list request reports either one loaded
 * page with its paging data or an error.
 */
package net.talveren.asdk.core.externalsocialgraph;

import java.util.List;
import java.util.Map;

public abstract class ExternalFriendsListeners {

    public interface Listener {
        public void onFriendsLoaded(int offset, boolean has_more, int limit, ExternalFriend[] entry);
        public void onError(int responseCode, Map<String, List<String>> headers, String response);
    }
}
