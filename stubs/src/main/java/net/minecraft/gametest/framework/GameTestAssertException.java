// Stand-in for Minecraft 1.21.1 (net.minecraft): compile-only gametest API (the tests need the real game and never run here).
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
