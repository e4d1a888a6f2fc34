/*
 * Carries a client's model edit request (sync, create, update, delete or undo) to the server, with
 * the target model's UUID, position, rotation, size, material, mesh, collision flag, function and
 * animation. The shorter constructors fill the trailing fields with defaults. encode and decode
 * move every field through the buffer in one fixed order. handle gives the decoded packet and its
 * sending player to ModelManager on the server thread.
 */
package com.drarevel.rewind.network;

import com.drarevel.rewind.model.ModelAnimation;
import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelFunction;
import com.drarevel.rewind.model.ModelManager;
import com.drarevel.rewind.model.ModelMesh;
import com.drarevel.rewind.model.ModelPrimitives;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record ModelRequestC2S(
        Action action,
        int request,
        long revision,
        UUID id,
        Vec3 position,
        Vec3 rotation,
        Vec3 size,
        int material,
        ModelMesh mesh,
        boolean collision,
        ModelFunction function,
        ModelAnimation animation
) {
    /**
     * Sets animation to ModelAnimation.NONE, so callers can stop after the function argument.
     */
    public ModelRequestC2S(Action action, int request, long revision, UUID id, Vec3 position, Vec3 rotation, Vec3 size, int material, ModelMesh mesh, boolean collision, ModelFunction function) {
        this(action, request, revision, id, position, rotation, size, material, mesh, collision, function, ModelAnimation.NONE);
    }

    /**
     * The shortest form builds the mesh with ModelPrimitives.cube from the same material and turns
     * collision off. It then chains through the ten-argument constructor, which adds
     * ModelFunction.NONE, and through the eleven-argument one, which adds ModelAnimation.NONE.
     */
    public ModelRequestC2S(Action action, int request, long revision, UUID id, Vec3 position, Vec3 rotation, Vec3 size, int material) {
        this(action, request, revision, id, position, rotation, size, material, ModelPrimitives.cube(material), false);
    }

    public ModelRequestC2S(Action action, int request, long revision, UUID id, Vec3 position, Vec3 rotation, Vec3 size, int material, ModelMesh mesh, boolean collision) {
        this(action, request, revision, id, position, rotation, size, material, mesh, collision, ModelFunction.NONE);
    }

    /**
     * Both sides must share this enum exactly, because encode and decode pass it through the
     * buffer.
     */
    public enum Action {SYNC, CREATE, UPDATE, DELETE, UNDO}

    /**
     * The write order here must match decode field for field. mesh, function and animation must be
     * non-null, because their own write methods are called on them.
     */
    public static void encode(ModelRequestC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.action);
        buffer.m_130130_(packet.request);
        buffer.writeLong(packet.revision);
        buffer.m_130077_(packet.id);
        ModelCuboid.writeVector(buffer, packet.position);
        ModelCuboid.writeVector(buffer, packet.rotation);
        ModelCuboid.writeVector(buffer, packet.size);
        buffer.m_130130_(packet.material);
        packet.mesh.write(buffer);
        buffer.writeBoolean(packet.collision);
        packet.function.write(buffer);
        packet.animation.write(buffer);
    }

    /**
     * Java evaluates the arguments left to right, so each read takes the next field in the order
     * encode wrote it; request and material are read at the same positions where they were
     * written.
     */
    public static ModelRequestC2S decode(FriendlyByteBuf buffer) {
        return new ModelRequestC2S(buffer.m_130066_(Action.class), buffer.m_130242_(), buffer.readLong(),
                buffer.m_130259_(), ModelCuboid.readVector(buffer), ModelCuboid.readVector(buffer),
                ModelCuboid.readVector(buffer), buffer.m_130242_(), ModelMesh.read(buffer),
                buffer.readBoolean(), ModelFunction.read(buffer), ModelAnimation.read(buffer));
    }

    /**
     * ModelManager.handle runs later on the server's main thread through enqueueWork. A packet
     * with no sending player is dropped but still marked handled.
     */
    public static void handle(ModelRequestC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) context.enqueueWork(() -> ModelManager.handle(player, packet));
        context.setPacketHandled(true);
    }
}
