/*
 * Holds, as a constant, the app-specific C2D_MESSAGE permission name used for cloud-to-device
 * messaging.
 */
package net.talveren.android.pf.greeapp1a;

/**
 * パーミッション名の定数
 */
public final class Permissions {

    /**
     * Constant declarations for C2DMPermission.
     */
    public static final class C2DMPermission {
        public static final String c2dMessage = "net.talveren.android.pf.greeapp1a.permission.C2D_MESSAGE";
    }
}
