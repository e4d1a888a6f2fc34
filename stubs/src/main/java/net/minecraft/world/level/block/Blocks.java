// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and the host name, registered in the block registry.
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollission()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", withProperties(BlockBehaviour.Properties.of().strength(0.6F), BlockStateProperties.SNOWY));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final Block OAK_LOG = register("oak_log", withProperties(BlockBehaviour.Properties.of().strength(2.0F), BlockStateProperties.AXIS));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(BlockBehaviour.Properties.of().strength(0.8F)));
    public static final Block RED_WOOL = register("red_wool", new Block(BlockBehaviour.Properties.of().strength(0.8F)));
    public static final Block BRICKS = register("bricks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block OAK_SLAB = register("oak_slab", withProperties(BlockBehaviour.Properties.of().strength(2.0F, 3.0F),
            BlockStateProperties.SLAB_TYPE, BlockStateProperties.WATERLOGGED));
    public static final Block SNOW = register("snow", withProperties(BlockBehaviour.Properties.of().strength(0.1F), BlockStateProperties.LAYERS));
    public static final Block TNT = register("tnt", withProperties(BlockBehaviour.Properties.of().instabreak(), BlockStateProperties.UNSTABLE));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
    /**
     * The wire carries only POWER. The game's wire also has a connection property for each of its
     * four sides.
     */
    public static final Block REDSTONE_WIRE = register("redstone_wire", withProperties(BlockBehaviour.Properties.of().noCollission().instabreak(),
            BlockStateProperties.POWER));
    public static final Block REDSTONE_TORCH = register("redstone_torch", withProperties(BlockBehaviour.Properties.of().noCollission().instabreak(),
            BlockStateProperties.LIT));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", withProperties(BlockBehaviour.Properties.of().noCollission().instabreak(),
            BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT));
    /**
     * The lever and the buttons below lack the game's FACE property (floor, wall or ceiling).
     */
    public static final Block LEVER = register("lever", withProperties(BlockBehaviour.Properties.of().noCollission().strength(0.5F),
            BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED));
    public static final Block REPEATER = register("repeater", withProperties(BlockBehaviour.Properties.of().instabreak(),
            BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.DELAY, BlockStateProperties.LOCKED, BlockStateProperties.POWERED));
    /**
     * The comparator lacks the game's MODE property (compare or subtract).
     */
    public static final Block COMPARATOR = register("comparator", withProperties(BlockBehaviour.Properties.of().instabreak(),
            BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED));
    /**
     * No facing is set here, so it is left to the state definition. The game's observer faces
     * south by default.
     */
    public static final Block OBSERVER = register("observer", withProperties(BlockBehaviour.Properties.of().strength(3.0F),
            BlockStateProperties.FACING, BlockStateProperties.POWERED));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", withProperties(BlockBehaviour.Properties.of().noCollission().strength(0.5F),
            BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED, BlockStateProperties.ATTACHED));
    public static final Block STONE_BUTTON = button("stone_button");
    public static final Block OAK_BUTTON = button("oak_button");
    public static final Block SPRUCE_BUTTON = button("spruce_button");
    public static final Block BIRCH_BUTTON = button("birch_button");
    public static final Block JUNGLE_BUTTON = button("jungle_button");
    public static final Block ACACIA_BUTTON = button("acacia_button");
    public static final Block DARK_OAK_BUTTON = button("dark_oak_button");
    public static final Block MANGROVE_BUTTON = button("mangrove_button");
    public static final Block CRIMSON_BUTTON = button("crimson_button");
    public static final Block WARPED_BUTTON = button("warped_button");
    public static final Block POLISHED_BLACKSTONE_BUTTON = button("polished_blackstone_button");
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
    public static final Block RED_BED = register("red_bed", new BedBlock(DyeColor.RED, BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion()));
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(null, BlockBehaviour.Properties.of().strength(2.0F).noOcclusion()));
    /**
     * This is a plain block, without the rotation property or block entity of the game's skull
     * block.
     */
    public static final Block CREEPER_HEAD = register("creeper_head", new Block(BlockBehaviour.Properties.of().strength(1.0F).noOcclusion()));

    static {
        // Each tag holds only the blocks named below, far fewer than the game's tags contain.
        MappedRegistry<Block> registry = (MappedRegistry<Block>) BuiltInRegistries.BLOCK;
        registry.bindTag(BlockTags.LOGS, OAK_LOG);
        registry.bindTag(BlockTags.PLANKS, OAK_PLANKS, SPRUCE_PLANKS);
        registry.bindTag(BlockTags.WOOL, WHITE_WOOL, RED_WOOL);
        registry.bindTag(BlockTags.WOODEN_DOORS, OAK_DOOR);
        registry.bindTag(BlockTags.DOORS, OAK_DOOR);
        registry.bindTag(BlockTags.BEDS, RED_BED);
        registry.bindTag(BlockTags.SHULKER_BOXES, SHULKER_BOX);
        registry.bindTag(BlockTags.SLABS, OAK_SLAB);
        registry.bindTag(BlockTags.WOODEN_BUTTONS, OAK_BUTTON, SPRUCE_BUTTON, BIRCH_BUTTON, JUNGLE_BUTTON, ACACIA_BUTTON,
                DARK_OAK_BUTTON, MANGROVE_BUTTON, CRIMSON_BUTTON, WARPED_BUTTON);
        registry.bindTag(BlockTags.BUTTONS, STONE_BUTTON, POLISHED_BLACKSTONE_BUTTON, OAK_BUTTON, SPRUCE_BUTTON, BIRCH_BUTTON,
                JUNGLE_BUTTON, ACACIA_BUTTON, DARK_OAK_BUTTON, MANGROVE_BUTTON, CRIMSON_BUTTON, WARPED_BUTTON);
    }

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).register(ResourceLocation.withDefaultNamespace(name), block);
    }

    private static Block button(String name) {
        return register(name, withProperties(BlockBehaviour.Properties.of().noCollission().strength(0.5F),
                BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED));
    }

    /**
     * A plain block whose states carry the given properties (the game has one class per such
     * block). Its default state is the game's usual one: flags off (but lit torches), vertical
     * logs, bottom slabs, the lowest number and the first facing.
     */
    private static Block withProperties(BlockBehaviour.Properties properties, Property<?>... stateProperties) {
        Block block = new Block(properties) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(stateProperties);
            }

            {
                BlockState state = defaultBlockState();
                for (Property<?> property : stateProperties) {
                    if (property instanceof BooleanProperty flag) state = state.setValue(flag, flag == BlockStateProperties.LIT);
                }
                if (state.hasProperty(BlockStateProperties.AXIS)) state = state.setValue(BlockStateProperties.AXIS, Direction.Axis.Y);
                if (state.hasProperty(BlockStateProperties.SLAB_TYPE)) state = state.setValue(BlockStateProperties.SLAB_TYPE, SlabType.BOTTOM);
                registerDefaultState(state);
            }
        };
        return block;
    }
}
