/*
 * Registers an anchor block and a furnace block under the "rewind" namespace, each with its own
 * block entity type, plus the state properties the anchor uses. Both blocks render nothing
 * themselves and start from the same properties() chain. Their block entities implement Owned, so
 * code holding a ModelCuboid can link itself to either one through model(). register must receive
 * the event bus so both deferred registers run. The entity-type suppliers call ANCHOR.get() and
 * FURNACE.get(), so they resolve only after the blocks exist.
 */
package com.drarevel.rewind.model;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModelBlocks {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "rewind");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "rewind");
    public static final RegistryObject<AnchorBlock> ANCHOR = BLOCKS.register("model_anchor", AnchorBlock::new);
    public static final RegistryObject<FurnaceBlock> FURNACE = BLOCKS.register("model_furnace", FurnaceBlock::new);
    public static final RegistryObject<BlockEntityType<AnchorEntity>> ANCHOR_ENTITY = ENTITIES.register("model_anchor", () -> BlockEntityType.Builder.m_155273_(AnchorEntity::new, ANCHOR.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<FurnaceEntity>> FURNACE_ENTITY = ENTITIES.register("model_furnace", () -> BlockEntityType.Builder.m_155273_(FurnaceEntity::new, FURNACE.get()).m_58966_(null));
    /**
     * MODE selects the anchor's behaviour: 0 is bed-like, 1 feeds the light lambda, and 2 and 3
     * give signal output, with 2 also cleared on tick.
     */
    public static final IntegerProperty MODE = IntegerProperty.m_61631_("mode", 0, 3);
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");
    public static final BooleanProperty OCCUPIED = BlockStateProperties.f_61445_;
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ENTITIES.register(bus);
    }

    /**
     * Each call starts a new builder, so the light setting that AnchorBlock adds does not carry
     * over to FurnaceBlock.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.m_284310_()
                .m_60913_(-1F, 3_600_000F)
                .m_60910_()
                .m_60955_()
                .m_222994_();
    }

    /**
     * Invisible marker block whose behaviour depends on MODE. In mode 0 it is a bed and respawn
     * point facing FACING. In mode 1 it lights while ACTIVE. In modes 2 and 3 it outputs power
     * while ACTIVE.
     */
    public static final class AnchorBlock extends BaseEntityBlock {
        AnchorBlock() {
            // Example: mode 1 with ACTIVE gives light 15; mode 1 inactive or mode 2 active gives
            // 0.
            super(properties().m_60953_(state -> state.m_61143_(MODE) == 1 && state.m_61143_(ACTIVE) ? 15 : 0));
            this.m_49959_(this.f_49792_.m_61090_()
                    .m_61124_(MODE, 0)
                    .m_61124_(ACTIVE, false)
                    .m_61124_(OCCUPIED, false)
                    .m_61124_(FACING, Direction.SOUTH));
        }

        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(MODE, ACTIVE, OCCUPIED, FACING); }

        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); }

        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new AnchorEntity(pos, state); }

        @Override public boolean m_7899_(BlockState state) { return state.m_61143_(MODE) >= 2; }

        /**
         * Returns 15 only for mode 2 or 3 with ACTIVE set, and the same value on every side; mode
         * 3 inactive gives 0. The direct variant below returns this same value.
         */
        @Override public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return this.m_7899_(state) && state.m_61143_(ACTIVE) ? 15 : 0; }

        @Override public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return this.m_6378_(state, level, pos, direction); }

        /**
         * In mode 2 a tick clears ACTIVE, so output in that mode lasts only until this block next
         * ticks; mode 3 keeps its state.
         */
        @Override public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            if (state.m_61143_(MODE) == 2 && state.m_61143_(ACTIVE)) {
                level.m_7731_(pos, state.m_61124_(ACTIVE, false), 3);
            }
        }

        @Override public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, Entity sleeper) {
            return state.m_61143_(MODE) == 0;
        }

        @Override public Direction getBedDirection(BlockState state, LevelReader level, BlockPos pos) {
            return state.m_61143_(FACING);
        }

        /**
         * Flag 3 makes the write reach both neighbours and clients; outside mode 0 OCCUPIED is
         * never written.
         */
        @Override public void setBedOccupied(BlockState state, Level level, BlockPos pos, LivingEntity sleeper, boolean occupied) {
            if (state.m_61143_(MODE) == 0) level.m_7731_(pos, state.m_61124_(OCCUPIED, occupied), 3);
        }

        /**
         * A respawn spot is offered only in mode 0, on a server level, and when the dimension flag
         * read here is set; every failed check yields empty.
         */
        @Override public Optional<Vec3> getRespawnPosition(BlockState state, EntityType<?> type, LevelReader level, BlockPos pos, float yaw, LivingEntity entity) {
            return state.m_61143_(MODE) == 0 && level instanceof ServerLevel server && server.m_6042_().f_63858_()
                    ? ModelAnchors.safeStand(server, pos, type)
                    : Optional.empty();
        }
    }

    public static final class FurnaceBlock extends AbstractFurnaceBlock {
        FurnaceBlock() { super(properties()); }

        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); }

        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new FurnaceEntity(pos, state); }

        /**
         * The menu opens only when the entity at pos is a FurnaceEntity; otherwise the interaction
         * does nothing.
         */
        @Override protected void m_7137_(Level level, BlockPos pos, Player player) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof FurnaceEntity furnace) player.m_5893_(furnace);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
            return m_151987_(level, type, FURNACE_ENTITY.get());
        }

        /**
         * Drops the block entity only when the block itself is replaced, so a state-only change
         * keeps the entity and its inventory; super is not called.
         */
        @Override public void m_6810_(BlockState old, Level level, BlockPos pos, BlockState next, boolean moving) {
            if (!old.m_60713_(next.m_60734_())) level.m_46747_(pos);
        }
    }

    /**
     * model() records the cuboid's id and owner() reports it, which is NONE until a model is
     * assigned.
     */
    public interface Owned {
        UUID owner();
        void model(ModelCuboid model);
    }

    public static final class AnchorEntity extends BlockEntity implements Owned {
        private UUID owner = ModelCuboid.NONE;
        private Vec3 point = Vec3.f_82478_;

        public AnchorEntity(BlockPos pos, BlockState state) { super(ANCHOR_ENTITY.get(), pos, state); }

        @Override public UUID owner() { return owner; }

        public Vec3 point() { return point; }

        /**
         * Each call overwrites both owner and point. Example: an anchor that maps to world (10.5,
         * 64.0, 3.5) gives point (10.5, 64.125, 3.5). The block update, sent with identical
         * states, runs only once the entity is in a level and pushes the new point to clients
         * through the packet below.
         */
        @Override
        public void model(ModelCuboid source) {
            this.owner = source.id();
            this.point = source.world(source.function().anchor()).m_82520_(0D, 0.125D, 0D);
            this.m_6596_();
            if (this.f_58857_ != null) {
                this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
            }
        }

        @Override
        protected void m_183515_(CompoundTag tag) {
            super.m_183515_(tag);
            tag.m_128362_("model", owner);
            tag.m_128347_("px", point.f_82479_);
            tag.m_128347_("py", point.f_82480_);
            tag.m_128347_("pz", point.f_82481_);
        }

        @Override
        public void m_142466_(CompoundTag tag) {
            super.m_142466_(tag);
            // Without "model" the owner falls back to NONE; missing coordinates read as 0, giving
            // point (0, 0, 0).
            owner = tag.m_128403_("model") ? tag.m_128342_("model") : ModelCuboid.NONE;
            point = new Vec3(tag.m_128459_("px"), tag.m_128459_("py"), tag.m_128459_("pz"));
        }

        /**
         * The update tag is the save output without metadata, so clients receive owner and point
         * in their stored form.
         */
        @Override public CompoundTag m_5995_() { return m_187482_(); }

        public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.m_195640_(this); }

        @Override public Packet<ClientGamePacketListener> m_58483_() { return getUpdatePacket(); }
    }

    public static final class FurnaceEntity extends AbstractFurnaceBlockEntity implements Owned {
        private UUID owner = ModelCuboid.NONE;

        public FurnaceEntity(BlockPos pos, BlockState state) { super(FURNACE_ENTITY.get(), pos, state, RecipeType.f_44108_); }

        @Override public UUID owner() { return owner; }

        /**
         * Stores only the owner and marks the entity changed; unlike the anchor, it sends no block
         * update.
         */
        @Override
        public void model(ModelCuboid source) {
            owner = source.id();
            this.m_6596_();
        }

        @Override protected Component m_6820_() { return Component.m_237115_("model.function.furnace"); }

        /**
         * The menu is bound to this entity both as its container and as its data source.
         */
        @Override protected AbstractContainerMenu m_6555_(int id, Inventory inventory) {
            return new FurnaceMenu(id, inventory, this, this.f_58311_);
        }

        @Override
        protected void m_183515_(CompoundTag tag) {
            super.m_183515_(tag);
            tag.m_128362_("model", owner);
        }

        @Override
        public void m_142466_(CompoundTag tag) {
            super.m_142466_(tag);
            owner = tag.m_128403_("model") ? tag.m_128342_("model") : ModelCuboid.NONE;
        }
    }
}
