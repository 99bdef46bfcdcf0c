// Stand-in for Litematica (fi.dy.masa.litematica), the client schematic mod: a small working replacement with only the members Tycoon Market calls.
package fi.dy.masa.litematica.schematic.placement;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A schematic placed with its origin at a world position. */
public class SchematicPlacement {
    private final LitematicaSchematic schematic;
    private final BlockPos origin;
    private final boolean enabled;

    private SchematicPlacement(LitematicaSchematic schematic, BlockPos origin, boolean enabled) {
        this.schematic = schematic;
        this.origin = origin;
        this.enabled = enabled;
    }

    public static SchematicPlacement createFor(LitematicaSchematic schematic, BlockPos origin, String name,
            boolean enabled, boolean enableRender) {
        return new SchematicPlacement(schematic, origin, enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The schematic's state at world position {@code pos}, or null outside it. */
    public BlockState getBlockState(BlockPos pos) {
        return schematic.getBlockState(new BlockPos(pos.getX() - origin.getX(), pos.getY() - origin.getY(),
                pos.getZ() - origin.getZ()));
    }
}
