// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.client.event.ClientTickEvent): posted by Minecraft.tick().
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {}

    public static class Post extends ClientTickEvent {}
}
