/*
 * Registers an entity type named rewind:model_rest with a 0.01 by 0.01 size and defines that
 * entity, which carries one synced flag telling whether riders lie instead of sit. The type is
 * added to the event bus through register(bus). The entity writes nothing to saved data, and its
 * spawn packet comes from NetworkHooks.
 */
package com.drarevel.rewind.model;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModelRestEntity extends Entity {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "rewind");
    public static final RegistryObject<EntityType<ModelRestEntity>> TYPE = TYPES.register("model_rest", () -> EntityType.Builder
            .<ModelRestEntity>m_20704_(ModelRestEntity::new, MobCategory.MISC)
            .m_20699_(0.01F, 0.01F).m_20702_(10).m_20717_(1).m_20716_().m_20712_("rewind:model_rest"));
    /**
     * Synced flag read by lying() and shouldRiderSit(); it defaults to false in the data setup
     * override.
     */
    private static final EntityDataAccessor<Boolean> LYING =
            SynchedEntityData.m_135353_(ModelRestEntity.class, EntityDataSerializers.f_135035_);

    public static void register(IEventBus bus) { TYPES.register(bus); }

    public ModelRestEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Sets flags on the entity when it is built, before any data is read.
        this.f_19794_ = true;
        m_20242_(true);
        m_20331_(true);
    }

    @Override protected void m_8097_() { this.f_19804_.m_135372_(LYING, false); }
    public boolean lying() { return this.f_19804_.m_135370_(LYING); }
    public void lying(boolean value) { this.f_19804_.m_135381_(LYING, value); }
    /**
     * Riders sit unless the flag is set.
     */
    @Override public boolean shouldRiderSit() { return !lying(); }

    @Override public double m_6048_() { return 0D; }
    /**
     * The save and load hooks are empty, so the lying flag is not kept in saved data.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_20223_(CompoundTag tag) { return false; }
    @Override public boolean m_20086_(CompoundTag tag) { return false; }

    /**
     * Forge spawn packet for this entity.
     */
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
