// Stand-in for Litematica (fi.dy.masa.litematica), the client schematic mod: a small working replacement with only the members Tycoon Market calls.
package fi.dy.masa.litematica.selection;

import net.minecraft.core.BlockPos;

/** A named box between two corners (both inclusive). */
public record Box(BlockPos pos1, BlockPos pos2, String name) {
}
