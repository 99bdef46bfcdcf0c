// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * The vanilla items the project names, a block item for every block of {@link Blocks} that has one,
 * and a short list of common raw materials, food and tools.
 */
public class Items {
    public static final Item AIR = block(Blocks.AIR);
    public static final Item STONE = block(Blocks.STONE);
    public static final Item GRANITE = block(Blocks.GRANITE);
    public static final Item DIORITE = block(Blocks.DIORITE);
    public static final Item POLISHED_DIORITE = block(Blocks.POLISHED_DIORITE);
    public static final Item ANDESITE = block(Blocks.ANDESITE);
    public static final Item POLISHED_ANDESITE = block(Blocks.POLISHED_ANDESITE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item MOSSY_COBBLESTONE = block(Blocks.MOSSY_COBBLESTONE);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item BEDROCK = block(Blocks.BEDROCK);
    public static final Item SAND = block(Blocks.SAND);
    public static final Item RED_SAND = block(Blocks.RED_SAND);
    public static final Item GRAVEL = block(Blocks.GRAVEL);
    public static final Item DIAMOND_ORE = block(Blocks.DIAMOND_ORE);
    public static final Item ANCIENT_DEBRIS = block(Blocks.ANCIENT_DEBRIS);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item GLASS_PANE = block(Blocks.GLASS_PANE);
    public static final Item LAPIS_BLOCK = block(Blocks.LAPIS_BLOCK);
    public static final Item WHITE_WOOL = block(Blocks.WHITE_WOOL);
    public static final Item BLUE_WOOL = block(Blocks.BLUE_WOOL);
    public static final Item TERRACOTTA = block(Blocks.TERRACOTTA);
    public static final Item POPPY = block(Blocks.POPPY);
    public static final Item GOLD_BLOCK = block(Blocks.GOLD_BLOCK);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item QUARTZ_BLOCK = block(Blocks.QUARTZ_BLOCK);
    public static final Item BRICKS = block(Blocks.BRICKS);
    public static final Item BOOKSHELF = block(Blocks.BOOKSHELF);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item OAK_DOOR = block(Blocks.OAK_DOOR);
    public static final Item RAIL = block(Blocks.RAIL);
    public static final Item OAK_STAIRS = block(Blocks.OAK_STAIRS);
    public static final Item STONE_BRICKS = block(Blocks.STONE_BRICKS);
    public static final Item STONE_BRICK_STAIRS = block(Blocks.STONE_BRICK_STAIRS);
    public static final Item STONE_SLAB = block(Blocks.STONE_SLAB);
    public static final Item SMOOTH_STONE = block(Blocks.SMOOTH_STONE);
    public static final Item CANDLE = block(Blocks.CANDLE);
    public static final Item GLOWSTONE = block(Blocks.GLOWSTONE);
    public static final Item CAKE = block(Blocks.CAKE, 1);
    public static final Item RED_BED = block(Blocks.RED_BED, 1);
    public static final Item FLOWER_POT = block(Blocks.FLOWER_POT);
    public static final Item CHAIN = block(Blocks.CHAIN);
    public static final Item ANVIL = block(Blocks.ANVIL);
    public static final Item HOPPER = block(Blocks.HOPPER);
    public static final Item PISTON = block(Blocks.PISTON);
    public static final Item COMMAND_BLOCK = block(Blocks.COMMAND_BLOCK);
    public static final Item BARRIER = block(Blocks.BARRIER);

    public static final Item EMERALD = item("emerald");
    public static final Item DIAMOND = item("diamond");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item IRON_NUGGET = item("iron_nugget");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item COPPER_INGOT = item("copper_ingot");
    public static final Item NETHERITE_SCRAP = item("netherite_scrap");
    public static final Item NETHERITE_INGOT = item("netherite_ingot");
    public static final Item COAL = item("coal");
    public static final Item REDSTONE = item("redstone");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item QUARTZ = item("quartz");
    public static final Item AMETHYST_SHARD = item("amethyst_shard");
    public static final Item ECHO_SHARD = item("echo_shard");
    public static final Item PRISMARINE_SHARD = item("prismarine_shard");
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals");
    public static final Item GLOWSTONE_DUST = item("glowstone_dust");
    public static final Item FLINT = item("flint");
    public static final Item CLAY_BALL = item("clay_ball");
    public static final Item STICK = item("stick");
    public static final Item BONE = item("bone");
    public static final Item STRING = item("string");
    public static final Item SLIME_BALL = item("slime_ball");
    public static final Item ENDER_PEARL = item("ender_pearl", 16);
    public static final Item WHEAT = item("wheat");
    public static final Item SUGAR = item("sugar");
    public static final Item BREAD = item("bread");
    public static final Item COOKIE = item("cookie");
    public static final Item GOLDEN_APPLE = item("golden_apple");
    public static final Item BLUE_DYE = item("blue_dye");
    public static final Item IRON_SWORD = item("iron_sword", 1);
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", 1);
    public static final Item POTION = item("potion", 1);
    public static final Item ENCHANTED_BOOK = item("enchanted_book", 1);
    /**
     * A plain item here, so using it spawns nothing, unlike the game's spawn egg.
     */
    public static final Item PIG_SPAWN_EGG = item("pig_spawn_egg");
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, filled()));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, filled()));
    public static final Item COD_BUCKET = register("cod_bucket", new MobBucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(filled()));

    private static final Set<String> NO_ITEM = Set.of("water", "lava", "fire", "nether_portal",
            "potted_poppy", "potted_dandelion", "piston_head", "moving_piston");

    static {
        for (Block block : BuiltInRegistries.BLOCK.stream().toList()) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            // Each block here outside NO_ITEM that has no item yet gets its own 64-stack block
            // item named after the block's path; in the game several blocks, such as wall-mounted
            // variants and crops, have no item of their own and share or lack one.
            if (id.getNamespace().equals("minecraft") && !NO_ITEM.contains(id.getPath()) && Item.byBlock(block) == AIR) {
                block(block);
            }
        }
        // These are plain items with only a stack size, so foods carry no food component and
        // cannot be eaten, and items like the compass or clock have none of their game behaviour.
        for (String name : List.of("charcoal", "raw_gold", "raw_copper", "gold_nugget", "leather", "feather",
                "gunpowder", "blaze_rod", "blaze_powder", "ghast_tear", "paper", "book", "sugar_cane", "wheat_seeds",
                "melon_seeds", "pumpkin_seeds", "beetroot_seeds", "carrot", "potato", "baked_potato", "beetroot", "apple",
                "melon_slice", "sweet_berries", "glow_berries", "nether_wart", "rotten_flesh", "spider_eye", "ink_sac",
                "cocoa_beans", "brick", "white_dye", "red_dye", "bone_meal", "arrow", "honeycomb", "kelp", "dried_kelp",
                "cod", "cooked_cod", "salmon", "cooked_salmon", "beef", "cooked_beef", "porkchop", "cooked_porkchop",
                "chicken", "cooked_chicken", "mutton", "cooked_mutton", "rabbit_hide", "golden_carrot", "pumpkin_pie",
                "glass_bottle", "bowl", "phantom_membrane", "shulker_shell", "nautilus_shell", "compass", "clock")) {
            item(name);
        }
        for (String name : List.of("egg", "snowball", "oak_sign")) item(name, 16);
        // Tools, weapons and the stew are plain items stacking to 1, with no durability, tool,
        // attack or food data as in the game.
        for (String name : List.of("iron_pickaxe", "iron_axe", "iron_shovel", "diamond_sword", "shears", "bow", "shield",
                "fishing_rod", "flint_and_steel", "mushroom_stew")) {
            item(name, 1);
        }
    }

    private static Item.Properties filled() {
        return new Item.Properties().stacksTo(1).craftRemainder(BUCKET);
    }

    private static Item block(Block block) {
        return block(block, 64);
    }

    private static Item block(Block block, int stack) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties().stacksTo(stack)));
    }

    private static Item item(String name) {
        return item(name, 64);
    }

    private static Item item(String name, int stack) {
        return register(name, new Item(new Item.Properties().stacksTo(stack)));
    }

    private static <T extends Item> T register(String name, T item) {
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
        return item;
    }
}
