/*
 * Supplies the client renderer for ModelRestEntity: register, on the mod event bus, pairs
 * ModelRestEntity.TYPE with this class's constructor. The constructor zeroes f_114477_, and the
 * texture lookup returns one fixed location whatever entity is passed.
 */
package com.drarevel.rewind.client;

import com.drarevel.rewind.model.ModelRestEntity;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Renderer for ModelRestEntity that draws no model and casts no shadow. */
@Mod.EventBusSubscriber(modid = "rewind", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModelRestRenderer extends EntityRenderer<ModelRestEntity> {
    public ModelRestRenderer(EntityRendererProvider.Context context) {
        super(context);
        f_114477_ = 0;
    }

    @Override
    public ResourceLocation m_5478_(ModelRestEntity entity) {
        // The entity argument is not read, so every instance shares this location.
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // Runs during renderer registration; TYPE must already be registered so that get() can
        // resolve it.
        event.registerEntityRenderer(ModelRestEntity.TYPE.get(), ModelRestRenderer::new);
    }
}
