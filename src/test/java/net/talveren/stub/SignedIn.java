package net.talveren.stub;

import android.content.Context;

import net.talveren.asdk.core.DependencyInjector;
import net.talveren.asdk.core.auth.AuthController;
import net.talveren.asdk.core.auth.AuthService;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts a test as a user who signed in earlier: the stand-in knows the user and the access
 * token, and the SDK finds the token stored, as after a restart.
 */
public final class SignedIn {

    private SignedIn() {
    }

    /**
     * @return the access token
     */
    public static String as(String userId, int grade) {
        // The server must be running before the user and token are added to it.
        StandInServer.start();
        PlatformServer.addUser(userId, grade);
        String[] token = PlatformServer.issueAccessToken(userId);
        // Index 0 is the token and index 1 its secret. commit writes them at once, so initialize
        // below finds them stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("Gree", Context.MODE_PRIVATE).edit()
                .putString("token", token[0]).putString("tokenSecret", token[1])
                .putString("userid", userId).commit();
        ((AuthController) DependencyInjector.get(AuthService.class)).initialize();
        return token[0];
    }
}
