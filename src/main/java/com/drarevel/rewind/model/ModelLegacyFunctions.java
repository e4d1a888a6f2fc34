package com.drarevel.rewind.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Retires model objects whose function is no longer supported once their anchor
 * is loaded, recovering their storage and removing their owned core blocks.
 */
@Mod.EventBusSubscriber(modid = "rewind")
public final class ModelLegacyFunctions {
    private ModelLegacyFunctions() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs at most once per 20 ticks, and only in the END phase.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0)
            return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            // Physical inventory teardown is a block edit; recovery/deletion is
            // deferred while any player in the level keeps a container open.
            if (level.m_6907_().stream().anyMatch(player ->
                    player.f_36096_ != player.f_36095_))
                continue;
            ModelSavedData data = ModelSavedData.get(level);
            // Iterates a copy because retire changes the model list during the loop.
            for (ModelCuboid model : List.copyOf(data.models())) {
                if (model.function().kind().supported()
                        || !level.m_46805_(ModelAnchors.position(model))
                        || ModelInteractions.occupied(level, model.id()))
                    continue;
                List<ItemStack> recovered = new ArrayList<>();
                if (model.function().kind() == ModelFunction.Kind.FURNACE) {
                    // Only a furnace core owned by this model is emptied; otherwise
                    // the model is skipped for now.
                    if (!ModelAnchors.owns(level, model)
                            || !(level.m_7702_(ModelAnchors.position(model)) instanceof ModelBlocks.FurnaceEntity furnace))
                        continue;
                    // The three furnace slots are collected before the furnace is cleared and
                    // marked changed.
                    for (int slot = 0; slot < 3; slot++)
                        recovered.add(furnace.m_8020_(slot).m_41777_());
                    furnace.m_6211_();
                    furnace.m_6596_();
                }
                if (model.function().kind() == ModelFunction.Kind.JUKEBOX) {
                    recovered.add(data.record(model.id()));
                    ModelInteractions.changed(level, model);
                }
                // The core block is removed only after its storage was collected above, and only
                // when this model owns it.
                if (model.function().kind().core() && ModelAnchors.owns(level, model))
                    level.m_7471_(ModelAnchors.position(model), false);
                // For kinds other than furnace and jukebox, the recovered list is empty.
                data.retire(model, recovered);
            }
        }
    }
}
