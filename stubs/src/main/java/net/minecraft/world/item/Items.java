// Stand-in for Minecraft's Items: one item per stand-in block plus the plain items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = registerBlock(Blocks.AIR, new Item.Properties());
    public static final Item STONE = registerBlock(Blocks.STONE, new Item.Properties());
    public static final Item GRASS_BLOCK = registerBlock(Blocks.GRASS_BLOCK, new Item.Properties());
    public static final Item DIRT = registerBlock(Blocks.DIRT, new Item.Properties());
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE, new Item.Properties());
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS, new Item.Properties());
    public static final Item SPRUCE_PLANKS = registerBlock(Blocks.SPRUCE_PLANKS, new Item.Properties());
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG, new Item.Properties());
    public static final Item GLASS = registerBlock(Blocks.GLASS, new Item.Properties());
    public static final Item WHITE_WOOL = registerBlock(Blocks.WHITE_WOOL, new Item.Properties());
    public static final Item RED_WOOL = registerBlock(Blocks.RED_WOOL, new Item.Properties());
    public static final Item BRICKS = registerBlock(Blocks.BRICKS, new Item.Properties());
    public static final Item BEDROCK = registerBlock(Blocks.BEDROCK, new Item.Properties());
    public static final Item OAK_SLAB = registerBlock(Blocks.OAK_SLAB, new Item.Properties());
    public static final Item SNOW = registerBlock(Blocks.SNOW, new Item.Properties());
    public static final Item TNT = registerBlock(Blocks.TNT, new Item.Properties());
    public static final Item REDSTONE_BLOCK = registerBlock(Blocks.REDSTONE_BLOCK, new Item.Properties());
    public static final Item REDSTONE = register("redstone", new BlockItem(Blocks.REDSTONE_WIRE, new Item.Properties()));
    public static final Item REDSTONE_TORCH = registerBlock(Blocks.REDSTONE_TORCH, new Item.Properties());
    public static final Item LEVER = registerBlock(Blocks.LEVER, new Item.Properties());
    public static final Item REPEATER = registerBlock(Blocks.REPEATER, new Item.Properties());
    public static final Item COMPARATOR = registerBlock(Blocks.COMPARATOR, new Item.Properties());
    public static final Item OBSERVER = registerBlock(Blocks.OBSERVER, new Item.Properties());
    public static final Item TRIPWIRE_HOOK = registerBlock(Blocks.TRIPWIRE_HOOK, new Item.Properties());
    public static final Item STONE_BUTTON = registerBlock(Blocks.STONE_BUTTON, new Item.Properties());
    public static final Item OAK_BUTTON = registerBlock(Blocks.OAK_BUTTON, new Item.Properties());
    public static final Item SPRUCE_BUTTON = registerBlock(Blocks.SPRUCE_BUTTON, new Item.Properties());
    public static final Item BIRCH_BUTTON = registerBlock(Blocks.BIRCH_BUTTON, new Item.Properties());
    public static final Item JUNGLE_BUTTON = registerBlock(Blocks.JUNGLE_BUTTON, new Item.Properties());
    public static final Item ACACIA_BUTTON = registerBlock(Blocks.ACACIA_BUTTON, new Item.Properties());
    public static final Item DARK_OAK_BUTTON = registerBlock(Blocks.DARK_OAK_BUTTON, new Item.Properties());
    public static final Item MANGROVE_BUTTON = registerBlock(Blocks.MANGROVE_BUTTON, new Item.Properties());
    public static final Item CRIMSON_BUTTON = registerBlock(Blocks.CRIMSON_BUTTON, new Item.Properties());
    public static final Item WARPED_BUTTON = registerBlock(Blocks.WARPED_BUTTON, new Item.Properties());
    public static final Item POLISHED_BLACKSTONE_BUTTON = registerBlock(Blocks.POLISHED_BLACKSTONE_BUTTON, new Item.Properties());
    /**
     * A plain BlockItem here, where the game uses its two-block-tall item class for doors.
     */
    public static final Item OAK_DOOR = registerBlock(Blocks.OAK_DOOR, new Item.Properties());
    /**
     * Also a plain BlockItem, where the game's bed has its own item class.
     */
    public static final Item RED_BED = registerBlock(Blocks.RED_BED, new Item.Properties().stacksTo(1));
    public static final Item CHEST = registerBlock(Blocks.CHEST, new Item.Properties());
    public static final Item SHULKER_BOX = registerBlock(Blocks.SHULKER_BOX, new Item.Properties().stacksTo(1));
    public static final Item CREEPER_HEAD = registerBlock(Blocks.CREEPER_HEAD, new Item.Properties());
    /**
     * A plain Item, so using it does nothing, unlike the game's fire charge, which lights fire.
     */
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    /**
     * A plain Item with a stack size of 1 and no damage limit, not a pickaxe, so it has none of
     * the game's tool behaviour or mining speed.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item registerBlock(Block block, Item.Properties properties) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(),
                block == Blocks.AIR ? new Item(properties) : new BlockItem(block, properties));
    }

    private static Item register(String name, Item item) {
        if (item instanceof BlockItem blockItem) blockItem.registerBlocks(Item.BY_BLOCK, item);
        return ((MappedRegistry<Item>) BuiltInRegistries.ITEM).register(ResourceLocation.withDefaultNamespace(name), item);
    }

    static {
        Item.BY_BLOCK.put(Blocks.AIR, AIR);
    }
}
