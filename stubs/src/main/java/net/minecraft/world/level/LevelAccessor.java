// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();

    RegistryAccess registryAccess();

    void scheduleTick(BlockPos pos, Block block, int delay);

    RandomSource getRandom();

    MinecraftServer getServer();

    long getDayTime();
}
