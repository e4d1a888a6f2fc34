// Stand-in for Minecraft's ServerLevel: a server world with its players, saved data storage and tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        // Builds a fresh list from the entity map on each call, whereas the game returns its own
        // live player list.
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    /**
     * The level as the game's region files would keep it: game time, every block state with its
     * block entity data, and the entities other than players (items, primed TNT, creepers).
     * Host plumbing: a restart starts the new level from this tag with loadWorld.
     */
    public CompoundTag saveWorld() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", gameTime);
        ListTag blocks = new ListTag();
        blockStates.forEach((pos, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos.asLong());
            entry.put("state", NbtUtils.writeBlockState(state));
            BlockEntity blockEntity = blockEntities.get(pos);
            if (blockEntity != null) entry.put("block_entity", blockEntity.saveWithFullMetadata(registryAccess()));
            blocks.add(entry);
        });
        tag.put("blocks", blocks);
        ListTag saved = new ListTag();
        for (Entity entity : entities.values()) {
            String id = entityId(entity);
            if (id == null || entity.isRemoved()) continue;
            CompoundTag entry = entity.saveWithoutId(new CompoundTag());
            entry.putString("id", id);
            saved.add(entry);
        }
        tag.put("entities", saved);
        return tag;
    }

    /** Fills an empty level from a saveWorld tag (no events are posted: the entities are loaded, not new). */
    public void loadWorld(CompoundTag tag) {
        gameTime = tag.getLong("Time");
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompound(i);
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            BlockState state = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), entry.getCompound("state"));
            if (state.isAir()) continue;
            blockStates.put(pos, state);
            if (entry.contains("block_entity", Tag.TAG_COMPOUND)) {
                BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, entry.getCompound("block_entity"), registryAccess());
                if (blockEntity != null) setBlockEntity(blockEntity);
            }
        }
        ListTag saved = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag entry = saved.getCompound(i);
            Entity entity = switch (entry.getString("id")) {
                case "minecraft:item" -> new ItemEntity(this, 0, 0, 0, ItemStack.EMPTY);
                case "minecraft:tnt" -> new PrimedTnt(this, 0, 0, 0, null);
                case "minecraft:creeper" -> new Creeper(this);
                default -> null;
            };
            if (entity == null) continue;
            entity.load(entry);
            entities.put(entity.getUUID(), entity);
        }
    }

    // nullable
    private static String entityId(Entity entity) {
        if (entity instanceof ItemEntity) return "minecraft:item";
        if (entity instanceof PrimedTnt) return "minecraft:tnt";
        if (entity instanceof Creeper) return "minecraft:creeper";
        return null;
    }

    /** One level tick: game time advances, then every entity ticks. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only game time and entity ticks happen here, whereas the game's level tick also advances
        // day time and weather and runs scheduled block ticks and chunk ticks.
        gameTime++;
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (!entity.isRemoved() && entity.level() == this) entity.tick();
        }
    }

    /** A joining player enters the level (EntityJoinLevelEvent first, as for any entity). */
    public void addNewPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    /**
     * Accepts only players, whereas the game's addDuringTeleport takes any Entity and adds
     * non-players as ordinary entities.
     */
    public void addDuringTeleport(ServerPlayer player) {
        addPlayer(player);
    }

    private void addPlayer(ServerPlayer player) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this)).isCanceled()) return;
        player.setLevel(this);
        entities.put(player.getUUID(), player);
    }

    /**
     * Takes no removal reason, unlike the game's removePlayerImmediately(player, reason), which
     * passes that reason to player.remove.
     */
    public void removePlayerImmediately(ServerPlayer player) {
        removeEntity(player);
    }
}
