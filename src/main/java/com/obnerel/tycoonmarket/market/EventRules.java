package com.obnerel.tycoonmarket.market;

import com.obnerel.tycoonmarket.Config;

import net.minecraft.server.MinecraftServer;

/**
 * Are market events active? Pure, so it is testable without a server: {@code server} derives
 * the context.
 */
public final class EventRules {

    private EventRules() {}

    public static boolean enabled(Config.EventMode mode, boolean dedicated, boolean singleplayer, boolean openToLan) {
        return switch (mode) {
            case ON -> true;
            case OFF -> false;
            // AUTO enables events only in a local singleplayer world that is not a dedicated
            // server and not opened to LAN.
            case AUTO -> !dedicated && singleplayer && !openToLan;
        };
    }

    /** {@code openToLan}: an integrated server opened to LAN. */
    public static boolean enabled(MinecraftServer server) {
        // isPublished is the LAN-opened state of an integrated server.
        return enabled(Config.EVENT_MODE.get(), server.isDedicatedServer(),
                server.isSingleplayer(), server.isPublished());
    }
}
