// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent): fired by the host on the mod bus.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    public void register(KeyMapping key) {
        REGISTERED.add(key);
    }

    /** Stub-internal: every mapping registered so far. */
    public static List<KeyMapping> registered() { return REGISTERED; }
}
