package net.talveren.stub;

import java.io.IOException;

/**
 * Stand-in for the game's own servers (game-server.example, assets.example, push.example, appsrv.example, pf.talveren.net): the URL white list, the asset list and files, the device token calls and the game pages.
 */
public final class GameServer {

    private static final String LIST = "/agk/web/app_assets/android_app_assets_list.xml";

    /**
     * The version the asset list gives.
     */
    public static volatile int assetVersion = 1;

    private GameServer() {
    }

    static void register() {
        StandInServer.route("game-server.example", LIST, GameServer::assetList);
    }

    /**
     * The list: the version of the assets.
     */
    private static void assetList(StandInServer.Exchange exchange) throws IOException {
        exchange.respond(200, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<assets>\n<version>"
                + assetVersion + "</version>\n</assets>\n");
    }
}
