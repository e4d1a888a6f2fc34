// Stand-in for Minecraft's ServerPlayer: the server's player, with game mode, permissions (from the op list), teleport and item drop.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO.above(65), 0.0F, gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        gameMode.setGameModeForPlayer(server.getDefaultGameType(), null);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** The player's permission level: the op level when on the op list, 4 for the singleplayer owner. */
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    @Override
    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    @Override
    public boolean isCreative() {
        return gameMode.isCreative();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /** False when the player already had that mode. */
    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    /** Moves the player, into the other level first when it differs. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel current = serverLevel();
        if (level != current) {
            current.removePlayerImmediately(this);
            setLevel(level);
            level.addDuringTeleport(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    /** The dropped item is added to the world at once. */
    @Override
    // nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        ItemEntity item = super.drop(stack, throwRandomly, retainOwnership);
        if (item == null) return null;
        return level().addFreshEntity(item) ? item : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
        tag.putString("Dimension", level().dimension().location().toString());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType", 99)) {
            gameMode.setGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")), null);
        }
    }

    /** The dimension a saved player tag names, the overworld when it names none. */
    public static ResourceKey<Level> savedDimension(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Dimension"));
        return id == null || tag.getString("Dimension").isEmpty() ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, id);
    }
}
