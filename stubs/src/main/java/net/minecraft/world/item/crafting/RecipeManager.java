// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

/** The server's recipes by id, filled by the datapack loader. */
public class RecipeManager {
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();

    public RecipeManager(HolderLookup.Provider registries) {
    }

    /** Stub-internal: parses one recipe JSON; throws on unknown items or malformed recipes. */
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json) {
        return new RecipeHolder<>(id, RecipeJson.parse(json));
    }

    /** Stub-internal: replaces every recipe (datapack reload). */
    public void replace(Map<ResourceLocation, RecipeHolder<?>> recipes) {
        byName = new LinkedHashMap<>(recipes);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }
}
