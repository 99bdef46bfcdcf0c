// Stand-in for Minecraft 1.21.1 (net.minecraft.gametest.framework): the gametest API, run by the host's game test server.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
