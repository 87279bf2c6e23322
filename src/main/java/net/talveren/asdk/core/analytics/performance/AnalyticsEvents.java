/*
 * Maps event-name strings to small per-screen integer indexes for performance logging. Each
 * ScreenType constant owns its own HashMap, which is filled only when PerformanceData asks it to
 * register, through registerEvents or, for OS, registerOffsetEvents; until then hasEvent is false
 * for every name. PerformanceData.record checks hasEvent and then calls getEventIndex, and the log
 * line carries getIndex (the constant's ordinal) together with that event index. The same name can
 * map to different numbers on different screens, so a logged event is read as a screen id and
 * event index pair.
 */
package net.talveren.asdk.core.analytics.performance;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only constants and the nested enum; the string values are the keys callers pass to record,
 * and only the integer a screen maps them to reaches the log.
 */
public class AnalyticsEvents {
    /**
     * Names for the authorize and access-token steps, which OPEN maps to 6 through 11, and for the
     * purchase list, which PAYMENT_API maps to 3 through 5.
     */
    public static final String AUTHORIZE_URL_LOAD_START = "authorize_url_load_start";
    public static final String AUTHORIZE_URL_LOAD_ERROR = "authorize_url_laod_error";
    public static final String AUTHORIZE_URL_LOAD_END = "authorize_url_load_end";
    public static final String ACCESS_TOKEN_GET_START = "accesstoken_get_start";
    public static final String ACCESS_TOKEN_GET_ERROR = "accesstoken_get_error";
    public static final String ACCESS_TOKEN_GET_END = "accesstoken_get_end";
    public static final String PURCHASE_LIST_GET_START = "purchaselist_get_start";
    public static final String PURCHASE_LIST_GET_ERROR = "purchaselist_get_error";
    public static final String PURCHASE_LIST_GET_END = "purchaselist_get_end";
    /**
     * Dashboard navigation names, mapped only by DASHBOARD, to 7 through 10.
     */
    public static final String SELECT_SUBNAVI = "select_subnavi";
    public static final String SELECT_UM_ITEM = "select_um_item";
    public static final String START_PUSH_VIEW = "start_push_view";
    public static final String START_POP_VIEW = "start_pop_view";

    /**
     * eventMap is an instance field of each constant, and each constant is a single shared
     * instance, so every PerformanceData for one screen reads and writes the same map; registering
     * a fixed list again puts the same pairs and leaves the map unchanged.
     */
    public enum ScreenType {
        /**
         * LOGIN, INVITE, SHARE, REQUEST, UPGRADE, LOGOUT and RELOGIN share one seven-slot layout:
         * popup at 0, load start, error and end at 1 to 3, post at 4, dismiss at 5, cancel at 6.
         */
        LOGIN {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(POST_START, 4);
                eventMap.put(DISMISS, 5);
                eventMap.put(CANCEL, OFFSET_6);
            }
        },
        INVITE {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(POST_START, 4);
                eventMap.put(DISMISS, 5);
                eventMap.put(CANCEL, OFFSET_6);
            }
        },
        SHARE {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(POST_START, 4);
                eventMap.put(DISMISS, 5);
                eventMap.put(CANCEL, OFFSET_6);
            }
        },
        REQUEST {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(POST_START, 4);
                eventMap.put(DISMISS, 5);
                eventMap.put(CANCEL, OFFSET_6);
            }
        },
        /**
         * Same layout as LOGIN, plus a goto-deposit event at 7.
         */
        PAYMENT {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(POST_START, 4);
                eventMap.put(DISMISS, 5);
                eventMap.put(CANCEL, OFFSET_6);
                eventMap.put(GOTO_DEPOSIT, 7);
            }
        },
        /**
         * Registers nothing, so every record call for this screen is logged as a key that was not
         * found and is dropped.
         */
        PAYMENT_DEPOSIT_IAP {
            @Override
            public void registerEvents() {
            }
        },
        /**
         * This screen has no post event, so dismiss and cancel move down to 4 and 5, and deposit
         * start, error and end take 6 to 8; DISMISS therefore logs as 4 here but as 5 on LOGIN.
         */
        PAYMENT_DEPOSIT_IAB {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(DISMISS, 4);
                eventMap.put(CANCEL, 5);
                eventMap.put(DEPOSIT_START, OFFSET_6);
                eventMap.put(DEPOSIT_ERROR, 7);
                eventMap.put(DEPOSIT_END, 8);
            }
        },
        /**
         * Same as the deposit screen up to cancel at 5, then contact at 6 and history at 7.
         */
        PAYMENT_HISTORY {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(DISMISS, 4);
                eventMap.put(CANCEL, 5);
                eventMap.put(CONTACT_START, OFFSET_6);
                eventMap.put(HISTORY_START, 7);
            }
        },
        UPGRADE {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(POST_START, 4);
                eventMap.put(DISMISS, 5);
                eventMap.put(CANCEL, OFFSET_6);
            }
        },
        LOGOUT {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(POST_START, 4);
                eventMap.put(DISMISS, 5);
                eventMap.put(CANCEL, OFFSET_6);
            }
        },
        /**
         * Starts with DASHBOARD_START instead of a popup event and runs up to index 10.
         */
        DASHBOARD {
            @Override
            public void registerEvents() {
                eventMap.put(DASHBOARD_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(DISMISS, 4);
                eventMap.put(GOTO_NOTIFICATIONBOARD, 5);
                eventMap.put(GOTO_UM, OFFSET_6);
                eventMap.put(SELECT_SUBNAVI, 7);
                eventMap.put(SELECT_UM_ITEM, 8);
                eventMap.put(START_PUSH_VIEW, OFFSET_9);
                eventMap.put(START_POP_VIEW, 10);
            }
        },
        /**
         * This screen and NOTIFICATIONBOARD share one layout with different start names: start at
         * 0, load at 1 to 3, dismiss at 4, native-app launch at 5.
         */
        DASHBOARD_UM {
            @Override
            public void registerEvents() {
                eventMap.put(UM_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(DISMISS, 4);
                eventMap.put(LAUNCH_NATIVEAPP, 5);
            }
        },
        NOTIFICATIONBOARD {
            @Override
            public void registerEvents() {
                eventMap.put(NOTIFICATIONBOARD_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(DISMISS, 4);
                eventMap.put(LAUNCH_NATIVEAPP, 5);
            }
        },
        /**
         * Overrides only registerOffsetEvents, so createData leaves its map empty and its events
         * count only after createOffsetData. With offset 12, the three load events become 12, 13
         * and 14. Because the map is shared, a later call with a different offset overwrites these
         * values for every PerformanceData on OS.
         */
        OS {
            @Override
            public void registerOffsetEvents(int offset) {
                eventMap.put(URL_LOAD_START, offset);
                eventMap.put(URL_LOAD_ERROR, offset + 1);
                eventMap.put(URL_LOAD_END, offset + 2);
            }
        },
        /**
         * Four steps with start, error and end each, at 0-2, 3-5, 6-8 and 9-11.
         */
        OPEN {
            @Override
            public void registerEvents() {
                eventMap.put(ROOT_GET_START, OFFSET_0);
                eventMap.put(ROOT_GET_ERROR, 1);
                eventMap.put(ROOT_GET_END, 2);
                eventMap.put(REQUEST_TOKEN_GET_START, OFFSET_3);
                eventMap.put(REQUEST_TOKEN_GET_ERROR, 4);
                eventMap.put(REQUEST_TOKEN_GET_END, 5);
                eventMap.put(AUTHORIZE_URL_LOAD_START, OFFSET_6);
                eventMap.put(AUTHORIZE_URL_LOAD_ERROR, 7);
                eventMap.put(AUTHORIZE_URL_LOAD_END, 8);
                eventMap.put(ACCESS_TOKEN_GET_START, OFFSET_9);
                eventMap.put(ACCESS_TOKEN_GET_ERROR, 10);
                eventMap.put(ACCESS_TOKEN_GET_END, 11);
            }
        },
        /**
         * Starts at 3 rather than 0 and maps only the purchase-list steps, so indexes 0 to 2 never
         * appear for this screen.
         */
        PAYMENT_API {
            @Override
            public void registerEvents() {
                eventMap.put(PURCHASE_LIST_GET_START, OFFSET_3);
                eventMap.put(PURCHASE_LIST_GET_ERROR, 4);
                eventMap.put(PURCHASE_LIST_GET_END, 5);
            }
        },
        RELOGIN {
            @Override
            public void registerEvents() {
                eventMap.put(POPUP_START, OFFSET_0);
                eventMap.put(URL_LOAD_START, 1);
                eventMap.put(URL_LOAD_ERROR, 2);
                eventMap.put(URL_LOAD_END, OFFSET_3);
                eventMap.put(POST_START, 4);
                eventMap.put(DISMISS, 5);
                eventMap.put(CANCEL, OFFSET_6);
            }
        },
        /**
         * Order matters: getIndex uses the ordinal, and PerformanceManager sizes its counters by
         * values().length, so inserting or reordering constants changes the screen ids written to
         * logs.
         */
        ;

        /**
         * Keys are event names and values are this screen's indexes; the map is empty until a
         * register method runs.
         */
        protected Map<String, Integer> eventMap = new HashMap<String, Integer>();

        /**
         * Gives the screen id in each log line and the index into PerformanceManager's sequence
         * counters; LOGIN is 0 and RELOGIN is 16.
         */
        public int getIndex() {
            return this.ordinal();
        }
        
        /**
         * The default ignores the offset. Only OS overrides it, so for other screens
         * createOffsetData leaves the map as any earlier registration left it.
         */
        public void registerOffsetEvents(int offset) {
            
        }

        /**
         * The default registers nothing, and OS keeps this default.
         */
        public void registerEvents() {
        }

        /**
         * The precondition check for getEventIndex; it returns false for any name before
         * registration.
         */
        public boolean hasEvent(String eventName) {
            return eventMap.containsKey(eventName);
        }

        /**
         * Unboxes the mapped Integer. For an unregistered name, get returns null and unboxing
         * throws NullPointerException, so call hasEvent first.
         */
        public int getEventIndex(String eventName) {
            return eventMap.get(eventName).intValue();
        }
    }
    
    /**
     * Each OFFSET_ constant equals its suffix; the screen lists use these constants in place of a
     * plain literal for slots that are multiples of three.
     */
    public static final int OFFSET_0 = 0;
    public static final int OFFSET_3 = 3;
    public static final int OFFSET_6 = 6;
    public static final int OFFSET_9 = 9;
    public static final int OFFSET_12 = 12;
    public static final int OFFSET_15 = 15;
    public static final int OFFSET_18 = 18;
    public static final int OFFSET_21 = 21;
    public static final int OFFSET_24 = 24;
    public static final int OFFSET_27 = 27;
    public static final int OFFSET_30 = 30;
    public static final int OFFSET_33 = 33;
    public static final int OFFSET_36 = 36;
    /**
     * URL_LOAD_START, URL_LOAD_ERROR and URL_LOAD_END are the page-load events that most screens
     * map to 1 to 3 and OS maps to the given offset.
     */
    public static final String URL_LOAD_START = "url_load_start";
    public static final int OFFSET_39 = 39;
    public static final int OFFSET_42 = 42;
    public static final int OFFSET_45 = 45;
    public static final int OFFSET_48 = 48;    
    public static final String ROOT_GET_START = "root_get_start";
    public static final int OFFSET_51 = 51;
    public static final int OFFSET_54 = 54;
    public static final int OFFSET_57 = 57;
    public static final int OFFSET_60 = 60;
    public static final int OFFSET_63 = 63;
    public static final int OFFSET_66 = 66;
    public static final int OFFSET_69 = 69;
    public static final int OFFSET_72 = 72;
    
    public static final String URL_LOAD_ERROR = "url_laod_error";
    public static final String URL_LOAD_END = "url_load_end";
    
    /**
     * POPUP_START fills slot 0 on every popup-style screen.
     */
    public static final String POPUP_START = "popup_start";
    public static final String POST_START = "post_start";
    public static final String FINISH = "finish";
    public static final String DISMISS = "dismiss";
    public static final String CANCEL = "cancel";
    // payment
    public static final String GOTO_DEPOSIT = "goto_deposit";
    public static final String DEPOSIT_START = "deposit_start";
    public static final String DEPOSIT_ERROR = "deposit_error";
    public static final String DEPOSIT_END = "deposit_end";
    public static final String CONTACT_START = "contact_start";
    public static final String HISTORY_START = "history_start";
    // dashboard
    public static final String DASHBOARD_START = "dashboard_start";
    public static final String GOTO_NOTIFICATIONBOARD = "goto_notificationboard";
    public static final String GOTO_UM = "goto_um";
    public static final String UM_START = "um_start";
    public static final String LAUNCH_NATIVEAPP = "launch_nativeapp";
    // board
    public static final String NOTIFICATIONBOARD_START = "notificationboard_start";

    /**
     * Root and request-token steps, used only by OPEN at 0 to 5.
     */
    public static final String ROOT_GET_ERROR = "root_get_error";
    public static final String ROOT_GET_END = "root_get_end";
    public static final String REQUEST_TOKEN_GET_START = "requesttoken_get_start";
    public static final String REQUEST_TOKEN_GET_ERROR = "requesttoken_get_error";
    public static final String REQUEST_TOKEN_GET_END = "requesttoken_get_end";    
}
