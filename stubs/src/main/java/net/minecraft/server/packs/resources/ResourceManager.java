// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources): plain replacement with only the members this project calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** The server's data files by id ({@code <ns>:<path below data/<ns>/>}), later packs overriding earlier ones. */
public interface ResourceManager {
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
