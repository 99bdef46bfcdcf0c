// Stand-in for Litematica (fi.dy.masa.litematica), the client schematic mod: a small working replacement with only the members Tycoon Market calls.
package fi.dy.masa.litematica.schematic;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Block states copied from a world, keyed by their offset from the selection's lowest corner. */
public class LitematicaSchematic {
    public record SchematicSaveInfo(boolean visibleOnly, boolean ignoreEntities) {}

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Copies the blocks inside the selection's boxes; null (with feedback) when it has none. */
    public static LitematicaSchematic createFromWorld(Level world, AreaSelection area, SchematicSaveInfo info,
            String author, Consumer<String> feedback) {
        if (area.getAllSubRegionBoxes().isEmpty()) {
            feedback.accept("Selection " + area.getName() + " has no boxes");
            return null;
        }
        int ox = Integer.MAX_VALUE, oy = Integer.MAX_VALUE, oz = Integer.MAX_VALUE;
        for (Box b : area.getAllSubRegionBoxes()) {
            ox = Math.min(ox, Math.min(b.pos1().getX(), b.pos2().getX()));
            oy = Math.min(oy, Math.min(b.pos1().getY(), b.pos2().getY()));
            oz = Math.min(oz, Math.min(b.pos1().getZ(), b.pos2().getZ()));
        }
        LitematicaSchematic schematic = new LitematicaSchematic();
        for (Box b : area.getAllSubRegionBoxes()) {
            BlockPos a = b.pos1(), c = b.pos2();
            for (int x = Math.min(a.getX(), c.getX()); x <= Math.max(a.getX(), c.getX()); x++) {
                for (int y = Math.min(a.getY(), c.getY()); y <= Math.max(a.getY(), c.getY()); y++) {
                    for (int z = Math.min(a.getZ(), c.getZ()); z <= Math.max(a.getZ(), c.getZ()); z++) {
                        schematic.blocks.put(new BlockPos(x - ox, y - oy, z - oz),
                                world.getBlockState(new BlockPos(x, y, z)));
                    }
                }
            }
        }
        feedback.accept("Saved " + schematic.blocks.size() + " blocks of " + area.getName());
        return schematic;
    }

    /** The state at an offset from the schematic's origin, or null outside it. */
    public BlockState getBlockState(BlockPos offset) {
        return blocks.get(offset);
    }
}
