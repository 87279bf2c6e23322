package net.talveren.stub;

/**
 * Stand-in for the game's own servers (game-server.example, assets.example, push.example, appsrv.example, pf.talveren.net): the URL white list, the asset list and files, the device token calls and the game pages.
 */
final class GameServer {

    private GameServer() {
    }

    static void register() {
    }
}
