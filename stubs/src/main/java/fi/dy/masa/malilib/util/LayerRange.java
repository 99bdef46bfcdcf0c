// Stand-in for malilib (fi.dy.masa.malilib), Litematica's library: a small working replacement with only the members Tycoon Market calls.
package fi.dy.masa.malilib.util;

import net.minecraft.core.BlockPos;

/** The layers Litematica renders: every position unless a y range was set. */
public class LayerRange {
    private int minY = Integer.MIN_VALUE;
    private int maxY = Integer.MAX_VALUE;

    public boolean isPositionWithinRange(BlockPos pos) {
        return pos.getY() >= minY && pos.getY() <= maxY;
    }
}
