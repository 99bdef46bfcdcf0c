// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge): plain replacement with only the members this project calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;

public final class ChannelAttributes {
    private static final Map<Connection, Set<ResourceLocation>> AD_HOC = new WeakHashMap<>();

    private ChannelAttributes() {}

    /** Channels a connection declared outside the payload registration (e.g. by another mod's handshake). */
    public static Set<ResourceLocation> getOrCreateAdHocChannels(Connection connection) {
        return AD_HOC.computeIfAbsent(connection, c -> new HashSet<>());
    }
}
