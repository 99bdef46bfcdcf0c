// Stand-in for NeoForge 1.21.1 (net.neoforged): plain replacement with only the members this project calls.
package net.neoforged.fml;

import java.util.Set;

public class ModList {
    private static ModList instance;
    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = Set.copyOf(loaded);
    }

    public static ModList get() {
        return instance;
    }

    /** Stub-internal: the host sets the ids of the mods it loaded. */
    public static void setLoaded(Set<String> ids) {
        instance = new ModList(ids);
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
