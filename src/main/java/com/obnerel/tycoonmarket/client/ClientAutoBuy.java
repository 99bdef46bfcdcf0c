package com.obnerel.tycoonmarket.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.obnerel.tycoonmarket.ClientConfig;
import com.obnerel.tycoonmarket.network.Payloads;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;

/**
 * Client-Halter des Auto-Kaufens: der Umschalt-Key (schickt {@code market autobuy on/off}),
 * der zuletzt vom Server gemeldete Stand und die Sperren für Items, die der Server
 * abgelehnt hat.
 */
public final class ClientAutoBuy {

    /**
     * Only static state, so no instances.
     */
    private ClientAutoBuy() {}

    /** Ohne Standard-Key: der Spieler belegt ihn selbst. */
    public static final KeyMapping TOGGLE = new KeyMapping(
            "key.tycoonmarket.autobuy",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            "key.categories.tycoonmarket");

    /**
     * Stays false until the server reports a state, and again after reset().
     */
    private static boolean on;
    private static int playerInterval;
    private static int minRequestTicks = 20;

    /** Abgelehnte Items und der Spieltick, bis zu dem sie gesperrt bleiben. */
    private static final Map<Item, Long> SKIP = new HashMap<>();
    /** Wie lange eine gemeldete Sperre lokal gilt, in Ticks. */
    public static final int SKIP_TICKS = 600;

    /** Spielt das Auto-Kaufen für diesen Spieler gerade? */
    public static boolean on() {
        return on;
    }

    /** Frischer Stand vom Server. */
    public static void state(Payloads.AutoBuyStatePayload state) {
        on = state.on();
        // Clamped so a negative value from the server is treated as 0.
        playerInterval = Math.max(0, state.playerInterval());
        // At least 1, so a zero or negative value from the server never reaches effectiveInterval.
        minRequestTicks = Math.max(1, state.minRequestTicks());
    }

    /** Der wirksame Ticktakt aus Client-Config und Server-Stand. */
    public static int interval() {
        int config;
        try {
            config = ClientConfig.AUTOBUY_INTERVAL_TICKS.get();
        } catch (IllegalStateException notLoadedYet) {
            // Config noch nicht geladen: Standardwert nehmen.
            config = ClientConfig.AUTOBUY_INTERVAL_TICKS.getDefault();
        }
        // Rebuilds a payload from the local state only to reuse its effectiveInterval, so the
        // client uses the same calculation as the payload type.
        return new Payloads.AutoBuyStatePayload(on, playerInterval, minRequestTicks).effectiveInterval(config);
    }

    /** Vom Server abgelehnte Items für {@link #SKIP_TICKS} sperren. */
    public static void refused(Payloads.AutoBuyRefusedPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level the lock starts at tick 0 and runs to 600; skipped() later drops it as
        // soon as the game time is at or past that.
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        for (Item item : payload.items()) {
            // A repeated refusal restarts the lock from now rather than extending it.
            SKIP.put(item, now + SKIP_TICKS);
        }
    }

    /**
     * Ist das Item gerade gesperrt? Abgelaufene oder unplausibel weit in der
     * Zukunft liegende Sperren werden entfernt.
     */
    public static boolean skipped(Item item, long now) {
        Long until = SKIP.get(item);
        if (until == null) {
            return false;
        }
        // Expired: locked at 10000 gives until 10600, so it is free from now = 10600. Implausible:
        // with now = 9000, 9000 + 600 = 9600 < 10600, so the lock came from a later time base and
        // is dropped.
        if (now >= until || now + SKIP_TICKS < until) {
            SKIP.remove(item);
            return false;
        }
        return true;
    }

    /** Weltwechsel: alles auf Anfang. */
    public static void reset() {
        SKIP.clear();
        on = false;
        playerInterval = 0;
        // Must match the field initializer, so a new world starts like a fresh client.
        minRequestTicks = 20;
    }

    /** Der Umschalt-Key: schaltet über den Befehl — derselbe Weg wie Tippen. */
    public static void tick(Minecraft mc) {
        // Drains every queued click. Each sends a command based on the current on, which changes
        // only when the server answers, so two clicks in one tick send the same direction.
        while (TOGGLE.consumeClick()) {
            // Without a player or connection, clicks are still consumed and simply dropped.
            if (mc.player != null && mc.getConnection() != null) {
                mc.getConnection().sendCommand("market autobuy " + (on ? "off" : "on"));
            }
        }
    }
}
