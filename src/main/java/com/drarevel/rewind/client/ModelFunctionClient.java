/*
 * Keeps client-side door states sent by the server and uses them to pose models for rendering and
 * collision, and to find the functional model the player is looking at so a use-key press sends a
 * use packet for it. Each entry point that reads the cache first calls world(), so states from an
 * earlier level are never applied to a new one. The held flag limits sending to one packet per
 * press; it is cleared at the end of a client tick once the checked key mapping is no longer down.
 */
package com.drarevel.rewind.client;

import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelDoorState;
import com.drarevel.rewind.model.ModelFunction;
import com.drarevel.rewind.network.ModelRuntimeS2C;
import com.drarevel.rewind.network.ModelUseC2S;
import com.drarevel.rewind.network.RewindNetwork;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "rewind", value = Dist.CLIENT)
public final class ModelFunctionClient {
    private static ClientLevel level;
    private static final Map<UUID, ModelDoorState> DOORS = new HashMap<>();
    /**
     * True after a use packet has been sent for the current press.
     */
    private static boolean held;

    private ModelFunctionClient() {
    }

    // Drops cached door states whenever the client level changes.
    private static void world() {
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            level = current;
            DOORS.clear();
            held = false;
        }
    }

    public static void receive(ModelRuntimeS2C packet) {
        world();
        // Packets for a dimension other than the current level's are ignored. The map is replaced
        // rather than merged, so doors missing from the packet fall back to their own animation.
        if (level == null || !packet.dimension().equals(level.m_46472_().m_135782_().toString())) {
            return;
        }
        DOORS.clear();
        DOORS.putAll(packet.doors());
    }

    /**
     * With no level the model is returned unposed. A door state from the server takes precedence
     * over the model's own animation, and both are sampled at the level time plus the partial
     * tick.
     */
    public static ModelCuboid pose(ModelCuboid model, float partial) {
        world();
        ModelDoorState state = DOORS.get(model.id());
        return level == null ? model
                : state == null ? model.animation().pose(model, level.m_46467_() + partial)
                : state.pose(model, level.m_46467_() + partial);
    }

    /**
     * Poses at partial 0 so collision sees whole-tick positions.
     */
    public static Collection<ModelCuboid> collisionModels() {
        return ModelClient.models().stream().map(model -> pose(model, 0f)).toList();
    }

    /**
     * Returns null when the client has no level or player, when any other checked client condition
     * holds, or while world layout mode is active.
     */
    public static ModelCuboid target() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91074_.m_5833_() || WorldLayoutClient.active()) {
            return null;
        }
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 direction = mc.f_91074_.m_20154_();
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(direction.m_82490_(5.0)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.f_91074_));
        // A block hit shortens the search distance, so models behind a solid block are never
        // picked; with no block hit the 5-block reach is used.
        double distance = hit.m_6662_() == HitResult.Type.BLOCK ? eye.m_82554_(hit.m_82450_()) : 5.0;
        ModelCuboid found = null;
        for (ModelCuboid model : ModelClient.models()) {
            // Models whose block position fails the level check are skipped.
            if (!mc.f_91073_.m_46805_(BlockPos.m_274446_(model.position()))) {
                continue;
            }
            ModelCuboid visual = pose(model, 0f);
            // The inflated bounds are first tested against the box spanned by the ray, as a cheap
            // filter before the exact intersection.
            if (visual.bounds().m_82400_(0.01).m_82381_(new AABB(eye, eye.m_82549_(direction.m_82490_(distance))))) {
                double d = visual.intersect(eye, direction);
                // Keeps the nearest model hit. For example, with a block at 3.2, model A hit at
                // 2.0 and model B hit at 1.5, B is found.
                if (d < distance) {
                    distance = d;
                    found = model;
                }
            }
        }
        // The nearest model wins even if its function kind is NONE, and in that case it hides any
        // functional model behind it.
        return found == null || found.function().kind() == ModelFunction.Kind.NONE ? null : found;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        world();
        Minecraft mc = Minecraft.m_91087_();
        if (!mc.f_91066_.f_92095_.m_90857_()) {
            held = false;
        }
    }

    /**
     * Runs at high priority so it can cancel item use. While a functional model is targeted, every
     * trigger is cancelled and the hand does not swing, but only the first trigger of a press
     * sends a packet.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void interact(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem()) {
            return;
        }
        ModelCuboid model = target();
        if (model == null) {
            return;
        }
        event.setCanceled(true);
        event.setSwingHand(false);
        if (!held) {
            held = true;
            RewindNetwork.sendToServer(new ModelUseC2S(model.id()));
        }
    }
}
