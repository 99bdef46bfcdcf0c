// Stand-in for Minecraft 1.21.1 (net.minecraft): compile-only gametest API (the tests need the real game and never run here).
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A test's view of its structure: positions relative to the structure's origin. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos rel) { return origin.offset(rel); }

    public void setBlock(BlockPos rel, Block block) {
        level.setBlock(absolutePos(rel), block.defaultBlockState(), 3);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos rel) {
        return (T) level.getBlockEntity(absolutePos(rel));
    }

    public void succeed() {}

    public void succeedWhen(Runnable check) {
        check.run();
    }

    public void runAfterDelay(long ticks, Runnable task) {
        throw new UnsupportedOperationException("game tests need the real game");
    }
}
