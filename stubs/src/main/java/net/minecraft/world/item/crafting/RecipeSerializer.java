// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeSerializer<T extends Recipe<?>> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped");
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless");
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting");
    RecipeSerializer<BlastingRecipe> BLASTING_RECIPE = register("blasting");
    RecipeSerializer<SmokingRecipe> SMOKING_RECIPE = register("smoking");
    RecipeSerializer<CampfireCookingRecipe> CAMPFIRE_COOKING_RECIPE = register("campfire_cooking");
    RecipeSerializer<StonecutterRecipe> STONECUTTER = register("stonecutting");

    MapCodec<T> codec();

    static <T extends Recipe<?>> RecipeSerializer<T> register(String name) {
        // Each serializer gets the same generic codec, which decodes any recipe by its JSON type,
        // unlike vanilla's per-type codecs.
        return BuiltInRegistries.RECIPE_SERIALIZER.register(ResourceLocation.withDefaultNamespace(name), RecipeJson.serializer());
    }
}
