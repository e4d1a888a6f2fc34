// Host example: plays the game's part for the stand-in. It loads the mod as NeoForge would, runs one
// server and one client with a single player, and turns commands read from standard input into the
// actions a player takes, printing what the player would see.
package host;

import com.drarevel.rewind.Rewind;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public final class RewindHost {
    public static final String WORLDSHAPER = "create:handheld_worldshaper";
    public static final GameProfile PROFILE = new GameProfile(UUID.fromString("6f1c2a4e-3b1d-4c59-9a57-2d3e4f5a6b7c"), "Player");

    static {
        // The event bus logs through log4j-api; its simple logger keeps the console free of setup warnings.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(Rewind.MOD_ID);
    public final List<Class<?>> subscribers = new ArrayList<>();
    public final Minecraft minecraft = Minecraft.getInstance();
    public MinecraftServer server;
    public ServerPlayer player;
    /** What the last frame drew: HUD texts, screen texts and world vertices per render type. */
    public List<GuiGraphics.DrawnText> hudTexts = List.of();
    public List<GuiGraphics.DrawnText> screenTexts = List.of();
    public Map<String, Integer> drawn = Map.of();
    public boolean handHidden;
    private final PrintStream out;
    private boolean operator;

    /** Loads the mod as NeoForge would and starts the server with the player logged in. */
    public RewindHost(PrintStream out) {
        this.out = out;
        FMLEnvironment.dist = Dist.CLIENT;
        PayloadRegistrar.clearRegistrations();
        NeoForge.EVENT_BUS.start();
        // The stand-in worldshaper: Create's handheld tool, present as an item with Create "loaded".
        ModList.get().setLoaded("create", true);
        ResourceLocation shaper = ResourceLocation.parse(WORLDSHAPER);
        if (!BuiltInRegistries.ITEM.containsKey(shaper)) {
            ((MappedRegistry<Item>) BuiltInRegistries.ITEM).register(shaper, new Item(new Item.Properties().stacksTo(1)));
        }
        new Rewind(modBus, container);
        registerSubscribers();
        for (ModConfig config : container.getConfigs()) {
            ((ModConfigSpec) config.getSpec()).load();
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
        startServer(new LinkedHashMap<>(), null, Map.of());
    }

    /** Registers the mod's @EventBusSubscriber classes on the bus and side their annotation names. */
    private void registerSubscribers() {
        for (String name : modClassNames()) {
            try {
                Class<?> type = Class.forName(name, false, RewindHost.class.getClassLoader());
                EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
                if (annotation == null || !annotation.modid().equals(Rewind.MOD_ID)
                        || !List.of(annotation.value()).contains(FMLEnvironment.dist)) {
                    continue;
                }
                (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
                subscribers.add(type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The mod's compiled classes, found as NeoForge's scan finds them: in the mod's package folder. */
    private static List<String> modClassNames() {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> roots = RewindHost.class.getClassLoader().getResources("com/drarevel/rewind");
            while (roots.hasMoreElements()) {
                collect(new File(roots.nextElement().toURI()), "com.drarevel.rewind", names);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static void collect(File folder, String prefix, List<String> names) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) collect(file, prefix + "." + file.getName(), names);
            else if (file.getName().endsWith(".class")) names.add(prefix + "." + file.getName().replace(".class", ""));
        }
    }

    /** Starts a server from saved data (empty on the first start) and logs the player in on both sides. */
    private void startServer(Map<String, CompoundTag> savedData, CompoundTag world, Map<UUID, CompoundTag> players) {
        server = new MinecraftServer();
        ServerLevel level = server.overworld();
        level.getDataStorage().loadAll(savedData);
        if (world != null) {
            level.loadWorld(world);
        } else {
            for (int x = -32; x <= 32; x++) {
                for (int z = -32; z <= 32; z++) {
                    level.setBlock(new BlockPos(x, 64, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        server.getPlayerList().loadSavedPlayerData(players);
        if (operator) server.getPlayerList().op(PROFILE);
        login();
    }

    private void login() {
        ServerLevel level = server.overworld();
        player = new ServerPlayer(server, level, PROFILE);
        player.moveTo(0.5, 65, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        ClientLevel clientLevel = new ClientLevel(player.level().dimension());
        clientLevel.linkTo(player.level());
        LocalPlayer local = new LocalPlayer(clientLevel, PROFILE);
        clientLevel.addEntity(local);
        minecraft.level = clientLevel;
        minecraft.player = local;
        syncClientPlayer();
    }

    private void logout() {
        minecraft.setScreen(null);
        server.getPlayerList().remove(player);
        minecraft.player = null;
        minecraft.level = null;
        deliver();
        tick(1);
    }

    /** What the server tells the client about the player: position, game mode and permission level. */
    private void syncClientPlayer() {
        LocalPlayer local = minecraft.player;
        if (local == null) return;
        local.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setGameMode(player.gameMode.getGameModeForPlayer());
        local.setPermissionLevel(server.getProfilePermissions(PROFILE));
    }

    /** Hands every queued packet to its handler on the other side, as the connection would. */
    public void deliver() {
        while (true) {
            PacketDistributor.Outgoing packet;
            synchronized (PacketDistributor.QUEUE) {
                packet = PacketDistributor.QUEUE.poll();
            }
            if (packet == null) return;
            PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(packet.type());
            CustomPacketPayload payload = registration.decode(packet.bytes(), server.registryAccess());
            boolean toServer = packet.flow() == PacketFlow.SERVERBOUND;
            Player receiver = toServer ? player : minecraft.player;
            if (receiver == null || (!toServer && !player.getUUID().equals(packet.target()))) continue;
            registration.handle(payload, new IPayloadContext() {
                @Override
                public Player player() {
                    return receiver;
                }

                @Override
                public PacketFlow flow() {
                    return packet.flow();
                }
            });
        }
    }

    /** Game ticks: server, network both ways, client, then one rendered frame. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            deliver();
            server.tickServer(() -> true);
            deliver();
            syncClientPlayer();
            minecraft.runAllTasks();
            minecraft.tick();
            deliver();
            render();
        }
    }

    /** One frame: the world stage, the hand, the GUI layer, then the open screen. */
    public void render() {
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.clearDrawnVertexCounts();
        if (minecraft.player != null) {
            Camera camera = new Camera();
            camera.setPosition(minecraft.player.getEyePosition());
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 1024f);
            // The view turns with where the player looks, as the camera's rotation does (yaw, then pitch).
            Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(minecraft.player.getXRot()))
                    .rotateY((float) Math.toRadians(minecraft.player.getYRot() + 180f));
            Frustum frustum = new Frustum(view, projection);
            Vec3 eye = camera.getPosition();
            frustum.prepare(eye.x, eye.y, eye.z);
            // Posts only this one stage, where the game posts the event once for each stage of
            // every frame.
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    new PoseStack(), new Matrix4f(), projection, minecraft.player.level().getGameTime() > 0 ? (int) minecraft.player.level().getGameTime() : 0, camera, frustum));
            buffers.endBatch();
            handHidden = NeoForge.EVENT_BUS.post(new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), buffers,
                    0xF000F0, 0f, minecraft.player.getMainHandItem())).isCanceled();
        }
        drawn = Map.copyOf(buffers.drawnVertexCounts());
        GuiGraphics hud = new GuiGraphics(minecraft, buffers);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
        hudTexts = hud.texts();
        if (minecraft.screen != null) {
            GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
            minecraft.screen.render(graphics, -1, -1, 0f);
            screenTexts = graphics.texts();
        } else {
            screenTexts = List.of();
        }
    }

    /** Runs one command line and prints what the player would see. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "op" -> op(a[1].equals("on"));
                case "mode" -> mode(GameType.byName(a[1], GameType.SURVIVAL));
                case "where" -> out.println("At " + player.getX() + " " + player.getY() + " " + player.getZ() + " in " + player.level().dimension().location()
                        + ", game mode " + player.gameMode.getGameModeForPlayer().getName());
                case "give" -> give(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
                case "inv" -> printInventory();
                case "items" -> printGroundItems();
                case "place" -> place(pos(a, 1), a[4]);
                case "break" -> breakBlock(pos(a, 1));
                case "explode" -> explode(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Float.parseFloat(a[4]), a.length > 5 ? a[5] : "");
                case "shape" -> shape(pos(a, 1), pos(a, 4), a[7]);
                case "api" -> api(a[1], pos(a, 2), pos(a, 5), a[8]);
                case "block" -> out.println("Block " + a[1] + " " + a[2] + " " + a[3] + ": " + player.level().getBlockState(pos(a, 1)));
                case "tp" -> tp(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), a.length > 4 ? a[4] : "minecraft:overworld");
                case "look" -> look(new Vec3(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
                case "relog" -> relog();
                case "restart" -> restart();
                case "config" -> config(a[1], line.trim().substring(line.trim().indexOf(a[1]) + a[1].length()).trim());
                case "key" -> key(a[1]);
                case "press" -> press(a[1], List.of(a).contains("ctrl"), List.of(a).contains("shift"));
                case "type" -> type(line.trim().substring(4).trim());
                case "click" -> click(line.trim().substring(5).trim());
                case "drag" -> drag(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                case "scroll" -> scroll(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                case "pause" -> pause();
                case "modlist" -> modList();
                case "screen" -> printScreen();
                case "hud" -> printTexts("HUD", hud());
                case "drawn" -> {
                    out.println("World frame: " + (drawn.isEmpty() ? "nothing drawn" : drawn));
                    out.println("Hand: " + (handHidden ? "hidden" : "drawn"));
                }
                default -> out.println("Unknown command: " + a[0]);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            out.println("Cannot parse: " + line.trim());
        }
    }

    public void op(boolean on) {
        operator = on;
        if (on) server.getPlayerList().op(PROFILE); else server.getPlayerList().deop(PROFILE);
        syncClientPlayer();
        out.println("Operator: " + (on ? "on" : "off"));
    }

    public void mode(GameType type) {
        player.setGameMode(type);
        syncClientPlayer();
        out.println("Game mode: " + player.gameMode.getGameModeForPlayer().getName());
    }

    public void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (BuiltInRegistries.ITEM.getKey(item).equals(BuiltInRegistries.ITEM.getDefaultKey())) {
            out.println("Unknown item: " + id);
            return;
        }
        player.getInventory().add(new ItemStack(item, count));
        out.println("Given " + count + " " + id);
    }

    public void tp(double x, double y, double z) {
        tp(x, y, z, "minecraft:overworld");
    }

    /** tp X Y Z [DIMENSION]: a dimension is created on first use, and the client's world follows the player there. */
    public void tp(double x, double y, double z, String dimension) {
        // Any dimension name is created on demand, where the game has only the dimensions its
        // registries define.
        ServerLevel level = server.createLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, ResourceLocation.parse(dimension)));
        boolean moved = level != player.level();
        player.teleportTo(level, x, y, z, player.getYRot(), player.getXRot());
        if (moved && minecraft.player != null) {
            ClientLevel clientLevel = new ClientLevel(level.dimension());
            clientLevel.linkTo(level);
            clientLevel.addEntity(minecraft.player);
            minecraft.level = clientLevel;
        }
        syncClientPlayer();
        out.println("Teleported to " + x + " " + y + " " + z + (moved ? " in " + dimension : ""));
    }

    public void relog() {
        logout();
        login();
        out.println("Logged in again");
    }

    /** Presses a key mapping by its name; the game acts on it at the next client tick. */
    public void key(String name) {
        out.println(KeyMapping.press(name) ? "Pressed " + name : "No key mapping " + name);
    }

    public void type(String text) {
        if (minecraft.screen == null) {
            out.println("No screen open");
            return;
        }
        for (char c : text.toCharArray()) minecraft.screen.charTyped(c, 0);
        afterInput();
    }

    public void scroll(double x, double y, double amount) {
        if (minecraft.screen == null) {
            out.println("No screen open");
            return;
        }
        minecraft.screen.mouseScrolled(x, y, 0, amount);
        afterInput();
    }

    /**
     * The HUD as a player sees it a moment after the last tick: the mod's notifications slide in
     * over real time (220 ms), so the frame is drawn again after a quarter of a second.
     */
    public List<GuiGraphics.DrawnText> hud() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        render();
        return hudTexts;
    }

    /** Opens the pause menu, as Esc in game does. */
    public void pause() {
        minecraft.setScreen(new PauseScreen(true));
        render();
    }

    /** Opens the mod's config screen, as the mod list's Config button does. */
    public void modList() {
        Optional<IConfigScreenFactory> factory = container.getExtensionPoint(IConfigScreenFactory.class);
        if (factory.isEmpty()) {
            out.println("The mod has no config screen");
            return;
        }
        minecraft.setScreen(factory.get().createScreen(container, minecraft.screen));
        render();
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** items: the item entities lying in the player's world, as the player would see them on the ground. */
    private void printGroundItems() {
        List<String> items = new ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : player.level().getAllEntities()) {
            if (entity instanceof net.minecraft.world.entity.item.ItemEntity item && !item.isRemoved()) {
                items.add(item.getItem().getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem()) + " at " + item.blockPosition().getX() + " " + item.blockPosition().getY() + " " + item.blockPosition().getZ());
            }
        }
        out.println("Items on the ground: " + (items.isEmpty() ? "none" : String.join(", ", items)));
    }

    private void printInventory() {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) stacks.add(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        out.println("Inventory: " + (stacks.isEmpty() ? "empty" : String.join(", ", stacks)));
    }

    /** The game posts this before an attack or use reaches the world; a cancelled one does nothing. */
    private boolean interactionCancelled(KeyMapping mapping, int button) {
        InputEvent.InteractionKeyMappingTriggered event = new InputEvent.InteractionKeyMappingTriggered(button, mapping, InteractionHand.MAIN_HAND);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            out.println("Cancelled: " + mapping.getName());
            return true;
        }
        return false;
    }

    /**
     * Places a block as BlockItem does: the states go in (both halves of a door or a bed), then the
     * place event (a multi-place event for two parts) is posted and a cancelled one is rolled back.
     */
    public void place(BlockPos pos, String id) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == Blocks.AIR) {
            out.println("Unknown block: " + id);
            return;
        }
        if (interactionCancelled(minecraft.options.keyUse, 1)) return;
        if (player.isSpectator()) {
            out.println("Spectators cannot place blocks");
            return;
        }
        ItemStack cost = new ItemStack(block.asItem());
        int slot = findSlot(cost.getItem());
        if (!player.isCreative() && slot < 0) {
            out.println("You have no " + id);
            return;
        }
        ServerLevel level = player.serverLevel();
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        BlockState state = block.defaultBlockState();
        if (block instanceof DoorBlock) {
            states.put(pos, state.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
            states.put(pos.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        } else if (block instanceof BedBlock) {
            states.put(pos, state.setValue(BedBlock.PART, BedPart.FOOT));
            // The head goes toward the block's default facing, where BedBlock turns the bed to the
            // player's horizontal look.
            states.put(pos.relative(state.getValue(BedBlock.FACING)), state.setValue(BedBlock.PART, BedPart.HEAD));
        } else {
            states.put(pos, state);
        }
        List<BlockSnapshot> snapshots = new ArrayList<>();
        for (BlockPos at : states.keySet()) snapshots.add(BlockSnapshot.create(level.dimension(), level, at));
        // Taken from the block below, where BlockItem uses the block the player clicked against.
        BlockState against = level.getBlockState(pos.below());
        // Overwrites whatever is there, where BlockItem first checks that the target can be
        // replaced and the new state can survive.
        states.forEach((at, placed) -> level.setBlock(at, placed, Block.UPDATE_ALL));
        BlockEvent.EntityPlaceEvent event = snapshots.size() > 1
                ? new BlockEvent.EntityMultiPlaceEvent(snapshots, against, player)
                : new BlockEvent.EntityPlaceEvent(snapshots.get(0), against, player);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            for (int i = snapshots.size() - 1; i >= 0; i--) snapshots.get(i).restore(Block.UPDATE_ALL);
            out.println("Placement cancelled");
            return;
        }
        if (!player.isCreative()) player.getInventory().removeItem(slot, 1);
        out.println("Placed " + id + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    private int findSlot(Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(item)) return slot;
        }
        return -1;
    }

    public void breakBlock(BlockPos pos) {
        if (interactionCancelled(minecraft.options.keyAttack, 0)) return;
        BlockState before = player.level().getBlockState(pos);
        if (before.isAir()) {
            out.println("Nothing to break at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
            return;
        }
        // Breaks at once in any game mode, where survival mining takes time set by the block's
        // hardness.
        boolean broken = player.gameMode.destroyBlock(pos);
        out.println(broken ? "Broke " + BuiltInRegistries.BLOCK.getKey(before.getBlock()) + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ()
                : "The block was not broken");
    }

    /** explode X Y Z R [tnt|creeper]: a blast with a primed TNT or a creeper as its direct source. */
    public void explode(double x, double y, double z, float radius, String source) {
        ServerLevel level = player.serverLevel();
        if (source.equals("creeper")) {
            Creeper creeper = new Creeper(level);
            creeper.setPos(x, y, z);
            level.addFreshEntity(creeper);
            creeper.explodeCreeper();
        } else if (source.equals("tnt")) {
            // Lighting a TNT block takes the block away as the primed TNT appears, as TntBlock does.
            BlockPos lit = BlockPos.containing(x, y, z);
            if (level.getBlockState(lit).is(Blocks.TNT)) level.setBlock(lit, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            PrimedTnt tnt = new PrimedTnt(level, x, y, z, player);
            level.addFreshEntity(tnt);
            // Discarded and exploded at once with the given radius, where primed TNT waits out an
            // 80-tick fuse before a radius 4 blast.
            tnt.discard();
            level.explode(tnt, x, y, z, radius, Level.ExplosionInteraction.TNT);
        } else {
            level.explode(null, x, y, z, radius, Level.ExplosionInteraction.BLOCK);
        }
        out.println("Explosion at " + x + " " + y + " " + z);
    }

    /**
     * shape X1 Y1 Z1 X2 Y2 Z2 BLOCK: fills the box the way Create's worldshaper does, straight into
     * the world with no block events (the stand-in for the tool's server-side fill).
     */
    public void shape(BlockPos from, BlockPos to, String id) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == Blocks.AIR && !id.endsWith("air")) {
            out.println("Unknown block: " + id);
            return;
        }
        int count = 0;
        for (BlockPos at : BlockPos.betweenClosed(from, to)) {
            if (player.level().setBlock(at.immutable(), block.defaultBlockState(), Block.UPDATE_ALL)) count++;
        }
        boolean holding = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString().equals(WORLDSHAPER);
        out.println("Shaped " + count + " blocks" + (holding ? " with the worldshaper" : " (no worldshaper in hand)"));
    }

    /**
     * api NAME X1 Y1 Z1 X2 Y2 Z2 BLOCK: what another mod does through the public API: beginCapture over
     * the box, fill it straight into the world, then commitCapture under the display name NAME.
     */
    public boolean api(String name, BlockPos from, BlockPos to, String id) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        if (block == Blocks.AIR && !id.endsWith("air")) {
            out.println("Unknown block: " + id);
            return false;
        }
        List<BlockPos> box = new ArrayList<>();
        for (BlockPos at : BlockPos.betweenClosed(from, to)) box.add(at.immutable());
        com.drarevel.rewind.api.BlockEchoApi.Capture capture = com.drarevel.rewind.api.BlockEchoApi.beginCapture(player, box);
        for (BlockPos at : box) player.level().setBlock(at, block.defaultBlockState(), Block.UPDATE_ALL);
        boolean committed = com.drarevel.rewind.api.BlockEchoApi.commitCapture(player, capture, name);
        out.println("API " + name + ": captured " + capture.size() + " positions, " + (committed ? "committed" : "nothing committed"));
        return committed;
    }

    public void look(Vec3 target) {
        Vec3 eye = player.getEyePosition();
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        player.setYRot(yaw);
        player.setXRot(pitch);
        syncClientPlayer();
        out.println("Looking at " + target.x + " " + target.y + " " + target.z);
    }

    /** Stops the server, keeps what its saved data, world and player files wrote, and starts again. */
    public void restart() {
        minecraft.setScreen(null);
        server.stopServer();
        minecraft.player = null;
        minecraft.level = null;
        deliver();
        Map<String, CompoundTag> savedData = server.overworld().getDataStorage().saveAll();
        CompoundTag world = server.overworld().saveWorld();
        Map<UUID, CompoundTag> players = server.getPlayerList().getSavedPlayerData();
        minecraft.tick();
        startServer(savedData, world, players);
        out.println("Server restarted");
    }

    /** config PATH VALUE: edits a server or client config value as an admin editing the file would. */
    public void config(String path, String value) {
        for (ModConfig config : container.getConfigs()) {
            ModConfigSpec.ConfigValue<?> entry = ((ModConfigSpec) config.getSpec()).getValues().get(path);
            if (entry != null) {
                boolean accepted = entry.acceptText(value);
                out.println((accepted ? "Set " : "Invalid value, reset ") + path + " = " + entry.get());
                return;
            }
        }
        out.println("No config value " + path);
    }

    /** press KEY [ctrl] [shift]: a raw key into the open screen, or into the game when none is open. */
    public void press(String name, boolean ctrl, boolean shift) {
        int key = glfwKey(name);
        if (key < 0) {
            out.println("Unknown key: " + name);
            return;
        }
        int modifiers = (shift ? GLFW.GLFW_MOD_SHIFT : 0) | (ctrl ? GLFW.GLFW_MOD_CONTROL : 0);
        InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_CONTROL, ctrl);
        InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_SHIFT, shift);
        try {
            if (minecraft.screen != null) {
                Screen screen = minecraft.screen;
                screen.keyPressed(key, 0, modifiers);
                screen.keyReleased(key, 0, modifiers);
            } else {
                KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(key));
            }
        } finally {
            InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_CONTROL, false);
            InputConstants.setHeld(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }
        afterInput();
    }

    private static int glfwKey(String name) {
        // By the game's key name ("PAGE_UP" is key.keyboard.page.up): reading GLFW's fields would load its native library.
        try {
            return InputConstants.getKey("key.keyboard." + name.toLowerCase(java.util.Locale.ROOT).replace('_', '.')).getValue();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /** click LABEL (a text drawn in the last frame) or click X Y (GUI pixels). */
    public void click(String label) {
        if (minecraft.screen == null) {
            out.println("No screen open");
            return;
        }
        String[] a = label.split("\\s+");
        double x, y;
        if (a.length == 2 && a[0].matches("-?\\d+") && a[1].matches("-?\\d+")) {
            x = Integer.parseInt(a[0]);
            y = Integer.parseInt(a[1]);
        } else {
            GuiGraphics.DrawnText text = findText(label);
            if (text == null) {
                out.println("Nothing labelled " + label + " on the screen");
                return;
            }
            x = text.x() + text.width() / 2.0;
            y = text.y() + 4;
        }
        Screen screen = minecraft.screen;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        afterInput();
    }

    private GuiGraphics.DrawnText findText(String label) {
        for (GuiGraphics.DrawnText text : screenTexts) if (text.visible() && text.text().equals(label)) return text;
        for (GuiGraphics.DrawnText text : screenTexts) if (text.visible() && text.text().contains(label)) return text;
        return null;
    }

    public void drag(double x1, double y1, double x2, double y2) {
        if (minecraft.screen == null) {
            out.println("No screen open");
            return;
        }
        Screen screen = minecraft.screen;
        screen.mouseClicked(x1, y1, 0);
        double lastX = x1, lastY = y1;
        for (int step = 1; step <= 8; step++) {
            double x = x1 + (x2 - x1) * step / 8, y = y1 + (y2 - y1) * step / 8;
            screen.mouseDragged(x, y, 0, x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
        screen.mouseReleased(x2, y2, 0);
        afterInput();
    }

    /** Input is followed by the tasks it queued and a fresh frame, as the game's next frame would show. */
    private void afterInput() {
        minecraft.runAllTasks();
        deliver();
        render();
    }

    /**
     * The screen as a player sees it a moment later: frames drawn 20 ms apart for 0.4 s of real
     * time, so animations that run on the clock (smooth scrolling) settle as they would.
     */
    public void settle() {
        for (int frame = 0; frame < 20; frame++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            render();
        }
    }

    private void printScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            out.println("No screen open");
            return;
        }
        settle();
        out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        printTexts("Text", screenTexts);
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) {
                out.println("  widget " + widget.getClass().getSimpleName() + " \"" + widget.getMessage().getString() + "\" at "
                        + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight() + (widget.active ? "" : " inactive"));
            }
        }
    }

    private void printTexts(String heading, List<GuiGraphics.DrawnText> texts) {
        List<String> shown = new ArrayList<>();
        for (GuiGraphics.DrawnText text : texts) if (text.visible() && !text.text().isBlank()) shown.add(text.text() + " @" + text.x() + "," + text.y());
        out.println(heading + ": " + (shown.isEmpty() ? "nothing" : ""));
        for (String text : shown) out.println("  " + text);
    }

    /** Reads commands, one a line, until quit or the end of input. */
    public static void main(String[] args) throws Exception {
        RewindHost host = new RewindHost(System.out);
        host.tick(1);
        System.out.println("Rewind host ready. Type commands, one a line (quit to stop).");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            host.run(line);
        }
        host.server.stopServer();
        System.out.println("Bye");
    }
}
