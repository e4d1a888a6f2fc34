/*
 * Asks a player to confirm destroying their held stack at a trash model and destroys it only when
 * a matching reply arrives. ask records the model, dimension, the inventory's f_35977_ slot, a
 * copy of the stack and an expiry 1,200 past the level's m_46467_ value under a fresh random
 * token, then sends the token and stack to the client. confirm consumes the pending entry and
 * re-checks every recorded value before clearing the slot. Pending requests live in one static map
 * keyed by player UUID, which logout and server stop clear.
 */
package com.drarevel.rewind.model;

import com.drarevel.rewind.network.ModelTrashS2C;
import com.drarevel.rewind.network.RewindNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Token-bound confirmation for destroying the held item in a trash model. */
@Mod.EventBusSubscriber(modid = "rewind")
public final class ModelTrash {
    /**
     * One entry per player: a second ask replaces the first, so the earlier token stops matching.
     */
    private record Pending(UUID token, UUID model, String dimension, int slot, ItemStack stack, long expires) {}
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    public static void ask(ServerPlayer p, ModelCuboid m) {
        ItemStack stack = p.m_21205_(); if (stack.m_41619_())
        { p.m_5661_(Component.m_237115_("model.trash_empty"), true); return; }
        UUID token = UUID.randomUUID(); PENDING.put(p.m_20148_(), new Pending(token, m.id(),
                p.m_9236_().m_46472_().m_135782_().toString(), p.m_150109_().f_35977_,
                stack.m_41777_(), p.m_284548_().m_46467_() + 1_200L));
        RewindNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p),
                new ModelTrashS2C(token, stack.m_41777_()));
    }
    public static void confirm(ServerPlayer p, UUID token, boolean accepted) {
        // A reply with a different token is ignored and leaves the entry in place; a matching one
        // removes it before accepted is read, so each token works once and a refusal also cancels.
        Pending pending = PENDING.get(p.m_20148_()); if (pending == null || !pending.token.equals(token)) return;
        PENDING.remove(p.m_20148_()); if (!accepted) return;
        ModelCuboid m = ModelSavedData.get(p.m_284548_()).get(pending.model);
        // Refuses when the request has expired, the player changed dimension, the model is gone or
        // no longer trash, ModelInteractions.usable rejects, the slot index moved, or the held
        // stack no longer matches the snapshot under ItemStack.m_41728_.
        if (p.m_284548_().m_46467_() > pending.expires
                || !p.m_9236_().m_46472_().m_135782_().toString().equals(pending.dimension)
                || m == null || m.function().kind() != ModelFunction.Kind.TRASH
                || !ModelInteractions.usable(p, m.id()) || p.m_150109_().f_35977_ != pending.slot
                || !ItemStack.m_41728_(pending.stack, p.m_21205_()))
        { p.m_5661_(Component.m_237115_("model.trash_changed"), true); return; }
        // Clears the recorded slot, which the checks above tie to the same held stack.
        p.m_150109_().m_6836_(pending.slot, ItemStack.f_41583_); p.m_150109_().m_6596_();
        p.f_36096_.m_38946_(); p.m_5661_(Component.m_237115_("model.trash_done"), true);
    }
    /**
     * Removing entries here keeps a token from outliving the player's session.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { PENDING.remove(e.getEntity().m_20148_()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { PENDING.clear(); }
}
