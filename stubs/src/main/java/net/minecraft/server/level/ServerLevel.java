// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTicks;

/**
 * The overworld. Stub-internal: {@link #tick()}, {@link #useBlock}, {@link #placeBlock}, {@link #save()} and
 * {@link #load()} (blocks and block entities in {@code blocks.dat}, time, seed and game rules in {@code level.dat}).
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path worldDir;
    private final DimensionDataStorage dataStorage;
    private final PoiManager poiManager = new PoiManager();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final GameRules gameRules = new GameRules();
    /**
     * The seed here is random for each new level unless load reads one from level.dat, unlike the
     * game, where the seed comes from the world's options.
     */
    private long seed = new java.util.Random().nextLong();
    private GameType gameType = GameType.SURVIVAL;

    public ServerLevel(MinecraftServer server, Path worldDir) {
        super(false);
        this.server = server;
        this.worldDir = worldDir;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data"), server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public PoiManager getPoiManager() { return poiManager; }
    public long getSeed() { return seed; }
    public GameRules getGameRules() { return gameRules; }
    /**
     * The spawn here is always 0, 64, 0, unlike the game, which reads the shared spawn position
     * from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }
    /** Stub-internal: the game type new players start in, kept in level.dat. */
    public GameType getDefaultGameType() { return gameType; }
    public void setDefaultGameType(GameType type) { gameType = type; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public void addNewPlayer(ServerPlayer player) {
        if (!entities.contains(player)) entities.add(player);
    }

    public LevelTicks<Block> getBlockTicks() { return blockTicks; }

    /** A block tick for the block at pos, run by {@link #tick()} after {@code delay} ticks (once per pos and block). */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        blockTicks.schedule(pos, block, gameTime + Math.max(1, delay));
    }

    /** Stub-internal: one server tick of this level (time, then the due block ticks). */
    public void tick() {
        gameTime++;
        dayTime++;
        for (LevelTicks.Scheduled<Block> t : blockTicks.takeDue(gameTime)) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.type())) state.tick(this, t.pos(), random);
        }
    }

    @Override
    protected void blockChanged(BlockPos pos, BlockState old, BlockState state) {
        poiManager.remove(pos);
        for (PoiType type : BuiltInRegistries.POINT_OF_INTEREST_TYPE) {
            if (type.is(state)) {
                Holder<PoiType> holder = BuiltInRegistries.POINT_OF_INTEREST_TYPE.wrapAsHolder(type);
                poiManager.add(pos, holder);
                return;
            }
        }
    }

    /** Stub-internal: a right-click of the player on the block at pos with the main hand, like the game does it. */
    public InteractionResult useBlock(ServerPlayer player, BlockPos pos) {
        BlockState state = getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemInteractionResult withItem = state.useItemOn(stack, this, player, InteractionHand.MAIN_HAND, hit);
        if (withItem.consumesAction()) return withItem.result();
        if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            return state.useWithoutItem(this, player, hit);
        }
        return InteractionResult.PASS;
    }

    /** Stub-internal: places the block of a block item at pos for the player (default state), using up one item. */
    public boolean placeBlock(ServerPlayer player, BlockPos pos, ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem item) || !getBlockState(pos).isAir()) return false;
        Block block = item.getBlock();
        // Only the block's default state is placed here, whereas the game's block item placement
        // asks the block for its placement state from the click context.
        BlockState state = block.defaultBlockState();
        if (state.isAir()) return false;
        setBlock(pos, state, 3);
        block.setPlacedBy(this, pos, state, player, stack);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return true;
    }

    // ------------------------------------------------------------------ files

    /** Stub-internal: writes saved data, blocks.dat and level.dat. */
    public void save() {
        dataStorage.save();
        ListTag list = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag tag = new CompoundTag();
            tag.putIntArray("Pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
            tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            CompoundTag props = new CompoundTag();
            for (Property<?> p : state.getProperties()) props.putString(p.getName(), valueName(state, p));
            tag.put("Properties", props);
            BlockEntity be = blockEntities.get(pos);
            if (be != null) tag.put("BlockEntity", be.saveWithFullMetadata(registryAccess()));
            list.add(tag);
        });
        CompoundTag root = new CompoundTag();
        root.put("Blocks", list);
        CompoundTag level = new CompoundTag();
        level.putLong("Seed", seed);
        level.putLong("Time", gameTime);
        level.putLong("DayTime", dayTime);
        CompoundTag rules = new CompoundTag();
        // Only the sendCommandFeedback rule is written and read back here, while the game saves
        // every game rule to level.dat.
        rules.putString("sendCommandFeedback", String.valueOf(gameRules.sendCommandFeedback));
        level.put("GameRules", rules);
        level.putInt("GameType", gameType.getId());
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(root, worldDir.resolve("blocks.dat"));
            NbtIo.writeCompressed(level, worldDir.resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stub-internal: reads level.dat and blocks.dat if present; block entities get onLoad once all are placed. */
    public void load() {
        try {
            Path levelFile = worldDir.resolve("level.dat");
            if (Files.exists(levelFile)) {
                CompoundTag level = NbtIo.readCompressed(levelFile, NbtAccounter.unlimitedHeap());
                seed = level.getLong("Seed");
                gameTime = level.getLong("Time");
                dayTime = level.getLong("DayTime");
                gameRules.sendCommandFeedback = !level.getCompound("GameRules").getString("sendCommandFeedback").equals("false");
                gameType = GameType.byId(level.getInt("GameType"));
            }
            Path blockFile = worldDir.resolve("blocks.dat");
            if (!Files.exists(blockFile)) return;
            ListTag list = NbtIo.readCompressed(blockFile, NbtAccounter.unlimitedHeap()).getList("Blocks", Tag.TAG_COMPOUND);
            List<BlockEntity> loaded = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                int[] p = tag.getIntArray("Pos");
                BlockPos pos = new BlockPos(p[0], p[1], p[2]);
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name")));
                if (block == null) continue;
                BlockState state = block.defaultBlockState();
                CompoundTag props = tag.getCompound("Properties");
                for (Property<?> prop : state.getProperties()) {
                    if (props.contains(prop.getName())) state = withValue(state, prop, props.getString(prop.getName()));
                }
                blocks.put(pos, state);
                blockChanged(pos, null, state);
                if (tag.contains("BlockEntity")) {
                    BlockEntity be = BlockEntity.loadStatic(pos, state, tag.getCompound("BlockEntity"), registryAccess());
                    if (be != null) {
                        be.setLevel(this);
                        blockEntities.put(pos, be);
                        loaded.add(be);
                    }
                }
            }
            loaded.forEach(BlockEntity::onLoad);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String name) {
        for (T v : p.getPossibleValues()) if (p.getName(v).equals(name)) return state.setValue(p, v);
        return state;
    }
}
