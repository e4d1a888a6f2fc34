// Stand-in for Minecraft's ClientLevel: the client's world, reading through to a linked server level as if synced at once.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final List<Player> players = new ArrayList<>();
    /** The server level this client view mirrors; null reads this level's own maps. */
    private Level source;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** Host plumbing: mirror the server level's blocks, block entities, entities and time. */
    public void linkTo(Level serverLevel) {
        this.source = serverLevel;
    }

    /** Adds a client-side entity, such as the local player. */
    public void addEntity(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        if (entity instanceof Player player && !players.contains(player)) {
            players.add(player);
        }
    }

    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        players.remove(entity);
    }

    @Override
    public List<? extends Player> players() {
        return players;
    }

    @Override
    public long getGameTime() {
        return source != null ? source.getGameTime() : super.getGameTime();
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return source != null ? source.hasChunkAt(pos) : super.hasChunkAt(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source != null ? source.getBlockState(pos) : super.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return source != null ? source.getBlockEntity(pos) : super.getBlockEntity(pos);
    }

    /** Client-side entities (the local player) first, then the mirrored level's. */
    @Override
    public Entity getEntity(UUID id) {
        Entity own = super.getEntity(id);
        return own != null || source == null ? own : source.getEntity(id);
    }
}
