// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources): plain replacement with only the members this project calls.
package net.minecraft.server.packs.resources;

/** A listener of data reloads. Stand-in: the host calls {@link #onReload} on the server thread. */
public interface PreparableReloadListener {
    /** Stub-internal: reads what the listener needs from the data packs and applies it. */
    void onReload(ResourceManager manager);
}
