// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the project names, plus a short list of common building blocks and ores. */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable()));
    public static final Block STONE = simple("stone");
    public static final Block GRANITE = simple("granite");
    public static final Block DIORITE = simple("diorite");
    public static final Block POLISHED_DIORITE = simple("polished_diorite");
    public static final Block ANDESITE = simple("andesite");
    public static final Block POLISHED_ANDESITE = simple("polished_andesite");
    public static final Block DIRT = simple("dirt");
    public static final Block COBBLESTONE = simple("cobblestone");
    public static final Block MOSSY_COBBLESTONE = simple("mossy_cobblestone");
    public static final Block OAK_PLANKS = simple("oak_planks");
    public static final Block SPRUCE_PLANKS = simple("spruce_planks");
    public static final Block BIRCH_PLANKS = simple("birch_planks");
    public static final Block BEDROCK = simple("bedrock");
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().replaceable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().replaceable()));
    public static final Block SAND = simple("sand");
    public static final Block RED_SAND = simple("red_sand");
    public static final Block GRAVEL = simple("gravel");
    public static final Block DIAMOND_ORE = simple("diamond_ore");
    public static final Block ANCIENT_DEBRIS = simple("ancient_debris");
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of()));
    public static final Block GLASS = simple("glass");
    public static final Block GLASS_PANE = simple("glass_pane");
    public static final Block LAPIS_BLOCK = simple("lapis_block");
    public static final Block SANDSTONE = simple("sandstone");
    public static final Block RED_BED = register("red_bed", new BedBlock(Properties.of()));
    public static final Block WHITE_WOOL = simple("white_wool");
    public static final Block BLUE_WOOL = simple("blue_wool");
    public static final Block WHITE_CARPET = simple("white_carpet");
    public static final Block TERRACOTTA = simple("terracotta");
    /**
     * Flowers are marked replaceable here, unlike vanilla, where placing a block into a dandelion
     * or poppy is not allowed; vanilla also uses a flower block class for them.
     */
    public static final Block DANDELION = register("dandelion", new Block(Properties.of().replaceable()));
    public static final Block POPPY = register("poppy", new Block(Properties.of().replaceable()));
    public static final Block ROSE_BUSH = register("rose_bush", new DoublePlantBlock(Properties.of().replaceable()));
    public static final Block GOLD_BLOCK = simple("gold_block");
    public static final Block IRON_BLOCK = simple("iron_block");
    public static final Block QUARTZ_BLOCK = simple("quartz_block");
    public static final Block BRICKS = simple("bricks");
    public static final Block BOOKSHELF = simple("bookshelf");
    public static final Block OBSIDIAN = simple("obsidian");
    public static final Block TORCH = simple("torch");
    public static final Block FIRE = register("fire", new Block(Properties.of().replaceable()));
    public static final Block NETHER_PORTAL = simple("nether_portal");
    /**
     * A plain block here, so setting it never creates a block entity in Level, unlike the vanilla
     * chest, which has one.
     */
    public static final Block CHEST = simple("chest");
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of()));
    public static final Block OAK_FENCE = simple("oak_fence");
    public static final Block RAIL = simple("rail");
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), Properties.of()));
    public static final Block STONE_BRICKS = simple("stone_bricks");
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(STONE_BRICKS.defaultBlockState(), Properties.of()));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of()));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.of()));
    public static final Block SMOOTH_STONE = simple("smooth_stone");
    public static final Block CANDLE = register("candle", new CandleBlock(Properties.of()));
    public static final Block SEA_PICKLE = register("sea_pickle", new SeaPickleBlock(Properties.of()));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of()));
    public static final Block GLOWSTONE = simple("glowstone");
    public static final Block CAKE = simple("cake");
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(AIR, Properties.of()));
    public static final Block POTTED_POPPY = register("potted_poppy", new FlowerPotBlock(POPPY, Properties.of()));
    public static final Block POTTED_DANDELION = register("potted_dandelion", new FlowerPotBlock(DANDELION, Properties.of()));
    public static final Block CHAIN = simple("chain");
    public static final Block ANVIL = simple("anvil");
    public static final Block HOPPER = simple("hopper");
    public static final Block PISTON = simple("piston");
    public static final Block PISTON_HEAD = register("piston_head", new PistonHeadBlock(Properties.of()));
    public static final Block MOVING_PISTON = register("moving_piston", new MovingPistonBlock(Properties.of()));
    public static final Block COMMAND_BLOCK = simple("command_block");
    public static final Block BARRIER = simple("barrier");

    static {
        // These are registered under their ids but have no Blocks field, unlike vanilla, so code
        // must look them up in the block registry; all are plain blocks, so furnaces, barrels,
        // ladders and levers have no state properties or block entities here.
        for (String name : List.of("coal_block", "diamond_block", "emerald_block", "redstone_block", "copper_block",
                "raw_iron_block", "netherite_block", "grass_block", "netherrack", "end_stone", "clay", "snow_block", "ice",
                "pumpkin", "melon", "deepslate", "cobbled_deepslate", "tuff", "calcite", "red_sandstone", "soul_sand",
                "blackstone", "basalt", "prismarine", "sea_lantern", "jungle_planks", "acacia_planks", "dark_oak_planks",
                "cherry_planks", "mangrove_planks", "crimson_planks", "warped_planks", "crafting_table", "furnace",
                "smoker", "blast_furnace", "barrel", "hay_block", "mossy_stone_bricks", "cracked_stone_bricks",
                "chiseled_stone_bricks", "nether_bricks", "polished_granite", "coarse_dirt", "podzol", "mycelium",
                "packed_ice", "blue_ice", "amethyst_block", "magma_block", "moss_block", "mud", "iron_bars", "ladder",
                "lantern", "redstone_torch", "lever", "tnt", "cactus", "bamboo", "brown_mushroom", "red_mushroom",
                "lily_pad", "vine", "oak_sapling", "cobblestone_wall")) {
            simple(name);
        }
        for (String name : List.of("spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "cherry_log",
                "mangrove_log", "crimson_stem", "warped_stem")) {
            register(name, new RotatedPillarBlock(Properties.of()));
        }
        for (String name : List.of("oak_slab", "cobblestone_slab", "smooth_stone_slab")) {
            register(name, new SlabBlock(Properties.of()));
        }
        register("cobblestone_stairs", new StairBlock(COBBLESTONE.defaultBlockState(), Properties.of()));
        register("stone_stairs", new StairBlock(STONE.defaultBlockState(), Properties.of()));
    }

    /**
     * Gives a plain Block with no state properties, block entity or behaviour, so blocks such as
     * torch, hopper, fence, rail and glass pane act as plain full blocks here, unlike their
     * vanilla classes.
     */
    private static Block simple(String name) {
        return register(name, new Block(Properties.of()));
    }

    private static <T extends Block> T register(String name, T block) {
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
        return block;
    }
}
