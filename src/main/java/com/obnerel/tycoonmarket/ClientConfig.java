package com.obnerel.tycoonmarket;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side preferences, kept apart from {@link Config}: the Litematica auto-buy interval
 * only steers the local player.
 */
public final class ClientConfig {
    /** Bounds of the auto-buy interval, in ticks (20 = 1 s): five ticks at the fastest, one
     *  minute at the slowest. The server's {@code autobuy.minRequestTicks} is the lower bound
     *  either way. */
    public static final int INTERVAL_MIN = 5;
    public static final int INTERVAL_MAX = 1200;

    private ClientConfig() {}

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue AUTOBUY_INTERVAL_TICKS;

    public static final ModConfigSpec SPEC;

    static {
        BUILDER.comment("Auto-buy while printing (Forgematica + NeoForgematica Printer).")
                .push("autobuy");
        // Default 40 ticks = 2 s between looks. The range reuses INTERVAL_MIN and INTERVAL_MAX, so
        // these constants and the stored value share one set of bounds.
        AUTOBUY_INTERVAL_TICKS = BUILDER.comment(
                        "Ticks (20 = 1 s) between two looks for missing material. /market autobuy interval <seconds> overrides it",
                        "for you on a server; the server's autobuy.minRequestTicks is the lower bound either way.")
                .defineInRange("intervalTicks", 40, INTERVAL_MIN, INTERVAL_MAX);
        BUILDER.pop();

        // build() must run last, because only values defined on BUILDER before this call are part
        // of SPEC.
        SPEC = BUILDER.build();
    }
}
