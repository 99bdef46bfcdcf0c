// Stand-in for the Litematica Printer (me.aleksilassila.litematica.printer): the client mod itself, which prints: it places the schematic's missing blocks from the player's inventory.
package me.aleksilassila.litematica.printer;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.aleksilassila.litematica.printer.config.Configs;
import me.aleksilassila.litematica.printer.config.Hotkeys;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Prints while print mode is on or the Print hotkey is held: every {@code PRINTING_INTERVAL} client ticks it
 * places the nearest missing blocks of the enabled placements within {@code PRINTING_RANGE}, each only when
 * the player carries its items, which are used up.
 */
@Mod(value = "forgematica_printer", dist = Dist.CLIENT)
public final class Printer {
    /** Most blocks placed in one step. */
    private static final int BLOCKS_PER_STEP = 5;
    private static int ticks;

    public Printer() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick(Minecraft.getInstance()));
    }

    private static void tick(Minecraft mc) {
        if (!Configs.PRINT_MODE.getBooleanValue() && !Hotkeys.PRINT.getKeybind().isPressed()) {
            ticks = 0;
            return;
        }
        if (++ticks < Configs.PRINTING_INTERVAL.getIntegerValue()) {
            return;
        }
        ticks = 0;
        WorldSchematic schematic = SchematicWorldHandler.getSchematicWorld();
        IntegratedServer server = mc == null || mc.player == null ? null : mc.getSingleplayerServer();
        if (schematic == null || server == null || mc.player.isSpectator()) {
            return;
        }
        List<BlockPos> nearest = positions(mc.player.position(), mc.player.getEyePosition(),
                Configs.PRINTING_RANGE.getDoubleValue());
        UUID id = mc.player.getUUID();
        // The placements reach the server as the player's own would.
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                print(player, schematic, nearest);
            }
        });
    }

    /** Positions within range of the eyes and in the rendered layers, nearest to the feet first; not the cells of
     * the player itself. */
    private static List<BlockPos> positions(Vec3 feet, Vec3 eyes, double range) {
        int reach = (int) Math.ceil(range);
        BlockPos center = BlockPos.containing(feet.x, feet.y, feet.z);
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-reach, -reach, -reach),
                center.offset(reach, reach, reach))) {
            Vec3 c = Vec3.atCenterOf(pos);
            if (eyes.distanceToSqr(c) <= range * range && feet.distanceToSqr(c) > 1 && eyes.distanceToSqr(c) > 1
                    && DataManager.getRenderLayerRange().isPositionWithinRange(pos)) {
                out.add(pos.immutable());
            }
        }
        out.sort(Comparator.comparingDouble(p -> feet.distanceToSqr(Vec3.atCenterOf(p))));
        return out;
    }

    private static void print(ServerPlayer player, WorldSchematic schematic, List<BlockPos> nearest) {
        ServerLevel level = player.serverLevel();
        Inventory inv = player.getInventory();
        int placed = 0;
        for (BlockPos pos : nearest) {
            if (placed == BLOCKS_PER_STEP) {
                break;
            }
            BlockState target = schematic.getBlockState(pos);
            if (target.isAir() || secondPart(target) || !free(level.getBlockState(pos))) {
                continue;
            }
            BlockPos otherPos = otherPart(target, pos);
            if (otherPos != null && !free(level.getBlockState(otherPos))) {
                continue;
            }
            Map<Item, Integer> items = items(target);
            if (items.isEmpty() || items.entrySet().stream().anyMatch(e -> carried(inv, e.getKey()) < e.getValue())) {
                continue; // waits for the next step
            }
            ItemStack used = first(inv, items.keySet().iterator().next()).copyWithCount(1);
            level.setBlock(pos, target, 3);
            if (otherPos != null) {
                level.setBlock(otherPos, target.hasProperty(BlockStateProperties.BED_PART)
                        ? target.setValue(BlockStateProperties.BED_PART, BedPart.HEAD)
                        : target.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 3);
            }
            target.getBlock().setPlacedBy(level, pos, target, player, used);
            if (!player.getAbilities().instabuild) {
                items.forEach((item, n) -> take(inv, item, n));
            }
            placed++;
        }
    }

    /** Air or another block a placement replaces; a fluid source only when the setting says so. */
    private static boolean free(BlockState real) {
        return real.canBeReplaced()
                && (Configs.REPLACE_FLUIDS_SOURCE_BLOCKS.getBooleanValue() || !real.getFluidState().isSource());
    }

    /** The upper half of a two tall block and the bed head: placed with their first part, never on their own. */
    private static boolean secondPart(BlockState state) {
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
                || state.hasProperty(BlockStateProperties.BED_PART)
                && state.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD;
    }

    /** Where the second part of a first part goes, or null when it has none. */
    private static BlockPos otherPart(BlockState state, BlockPos pos) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return pos.above();
        }
        return state.hasProperty(BlockStateProperties.BED_PART)
                ? pos.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING)) : null;
    }

    /** The items a block takes: a potted plant the pot and the plant, a double slab two; empty when it has no item. */
    private static Map<Item, Integer> items(BlockState state) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        if (state.getBlock() instanceof FlowerPotBlock pot) {
            out.put(Items.FLOWER_POT, 1);
            if (pot.getPotted() != Blocks.AIR) {
                out.put(pot.getPotted().asItem(), 1);
            }
        } else {
            boolean twoSlabs = state.hasProperty(BlockStateProperties.SLAB_TYPE)
                    && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE;
            out.put(state.getBlock().asItem(), twoSlabs ? 2 : 1);
        }
        out.remove(Items.AIR);
        return out;
    }

    private static int carried(Inventory inv, Item item) {
        int n = 0;
        for (ItemStack stack : inv.items) {
            n += stack.is(item) ? stack.getCount() : 0;
        }
        return n;
    }

    private static ItemStack first(Inventory inv, Item item) {
        for (ItemStack stack : inv.items) {
            if (stack.is(item)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private static void take(Inventory inv, Item item, int n) {
        for (ItemStack stack : inv.items) {
            if (n > 0 && stack.is(item)) {
                int used = Math.min(n, stack.getCount());
                stack.shrink(used);
                n -= used;
            }
        }
    }
}
