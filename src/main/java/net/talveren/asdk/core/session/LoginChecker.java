package net.talveren.asdk.core.session;

import net.talveren.asdk.api.auth.Authorization;

/**
 * 端末のログインをチェックするためのクラスです。
 *
 */
public class LoginChecker {

    /**
     * GREEユーザーとしてこの端末が認証済状態であるかを調べます。
     *
     * @return 認証済の場合は true、非認証済の場合は false を返却します。
     */
    public boolean isLoggedIn() {
        // Delegates to Authorization, and no login state is cached here.
        return Authorization.isAuthorized();
    }

}
