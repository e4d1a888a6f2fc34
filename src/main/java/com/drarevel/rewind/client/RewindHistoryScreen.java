/*
 * Shows the rewind history the server sends as a scrollable, filterable and searchable list, with
 * a side panel of settings, and sends the player's actions back as network requests. init sizes
 * the fixed panel and asks for history; the static receive hook swaps in each HistoryDataS2C
 * packet and rebuilds every widget through buildWidgets. buildWidgets is also rerun whenever the
 * filter, rename state or settings visibility changes, while render eases the scroll, repositions
 * each row's buttons and draws everything under one UI-to-GUI scale. Settings edits go into the
 * config at once but reach the server only through sendServerSettings on close, preview or layout,
 * except world protection, which sends straight away.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.drarevel.rewind.config.RewindClientConfig;
import com.drarevel.rewind.config.RewindConfig;
import com.drarevel.rewind.history.RewindTransaction;
import com.drarevel.rewind.network.HistoryClearRequestC2S;
import com.drarevel.rewind.network.HistoryDataS2C;
import com.drarevel.rewind.network.HistoryDeleteRequestC2S;
import com.drarevel.rewind.network.HistoryMetadataRequestC2S;
import com.drarevel.rewind.network.HistoryPreviewRequestC2S;
import com.drarevel.rewind.network.HistoryRequestC2S;
import com.drarevel.rewind.network.RewindNetwork;
import com.drarevel.rewind.network.ServerSettingsC2S;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.lwjgl.glfw.GLFW;

/**
 * History browser: a fixed 920x520 panel laid out in logical UI units, drawn under a pose scale of
 * ui.uiToGui(). All mouse input is mapped back into those units through ui.pointer().
 */
public final class RewindHistoryScreen extends Screen {
    /**
     * Panel size in logical UI units. init passes it to fitCrisp, and every layout coordinate
     * below is measured in these units, not in GUI pixels.
     */
    private static final int PANEL_WIDTH = 920;
    private static final int PANEL_HEIGHT = 520;
    private static final int ACCENT = 0xFFFFFFFF;
    private static final int ACCENT_DARK = 0xFF888888;
    private static final int TEXT = 0xFFF3F7F8;
    private static final int MUTED = 0xFFCCCCCC;
    private static final int PANEL = 0x70000000;
    private static final int PANEL_BORDER = 0x80777777;
    private static final int CARD = 0x30000000;
    private static final int CARD_HOVER = 0x50303030;
    private static final int CARD_BORDER = 0x60666666;
    private static final int CONTROL = 0xFF06080B;
    private static final int CONTROL_HOVER = 0xFF171A1D;
    private static final int CONTROL_BORDER = 0xFF555C62;
    private static final int DISABLED_TEXT = 0xFF74797D;
    /**
     * ROW_PITCH is 66 + 6 = 72, the distance between the tops of two rows; rowY,
     * maximumScrollPixels and the wheel step all use it.
     */
    private static final int ROW_HEIGHT = 66;
    private static final int ROW_GAP = 6;
    private static final int ROW_PITCH = ROW_HEIGHT + ROW_GAP;
    private final Screen parent;
    /**
     * Transaction ids ticked for deletion. The linked set keeps them in click order, and that
     * order is copied into the delete request; receive drops any id that is no longer deletable.
     */
    private final Set<UUID> selectedEntries = new LinkedHashSet<>();
    /**
     * One set of row buttons per entry, keyed by transaction id and rebuilt with every
     * buildWidgets, including rows the current filter hides.
     */
    private final Map<UUID, RowControls> rowControls = new LinkedHashMap<>();
    private List<HistoryDataS2C.Entry> entries = List.of();
    private Filter filter = Filter.ALL;
    /**
     * scrollPixels is the offset drawn this frame and targetScrollPixels is where the wheel asked
     * to go; animateScroll moves the first toward the second, and both stay within zero and
     * maximumScrollPixels.
     */
    private double scrollPixels;
    private double targetScrollPixels;
    /**
     * Time of the previous frame, used to size the easing step in animateScroll.
     */
    private long lastRenderNanos;
    /**
     * Cached layout edges, all in logical units, recomputed by init and calculateLayout.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int contentTop;
    private int listLeft;
    private int listRight;
    private int settingsLeft;
    private int settingsWidth;
    private RewindUiMetrics ui;
    private FlatButton deleteButton;
    private FlatButton clearAllButton;
    private FlatButton historyKeyButton;
    /**
     * Non-null only while waiting for the player to press a new history key; keyPressed takes the
     * next key for it.
     */
    private KeyMapping listeningForKey;
    /**
     * Two-click confirmation flags for deleting the selection and clearing everything; most other
     * actions reset them.
     */
    private boolean deleteArmed;
    private boolean clearAllArmed;
    private boolean settingsVisible = true;
    private boolean serverConfigLoaded;
    private boolean canEditServer;
    private EditBox searchBox;
    private EditBox renameBox;
    /**
     * Id of the entry being renamed. While set, the rename field and its buttons replace the
     * filter tabs and search box.
     */
    private UUID renameTarget;
    /**
     * Kept outside the search box because buildWidgets creates a new box each time and restores
     * its text from here.
     */
    private String searchQuery = "";

    public RewindHistoryScreen(Screen parent) {
        super(Component.translatable("screen.rewind.history"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // fitCrisp works from the physical window size and GUI scale; the width and height it
        // reports are in logical units, so the panel can be centred in them.
        Window window = this.minecraft.getWindow();
        ui = RewindUiMetrics.fitCrisp(window.getWidth(), window.getHeight(),
                window.getGuiScale(), PANEL_WIDTH, PANEL_HEIGHT);
        panelWidth = PANEL_WIDTH;
        panelHeight = PANEL_HEIGHT;
        panelLeft = (ui.width() - panelWidth) / 2;
        panelTop = (ui.height() - panelHeight) / 2;
        // Server settings are editable only when the server config spec is loaded and the player
        // is in singleplayer or has permission level 2.
        serverConfigLoaded = RewindConfig.SPEC.isLoaded();
        canEditServer = serverConfigLoaded && minecraft != null
                && (minecraft.hasSingleplayerServer()
                        || (minecraft.player != null && minecraft.player.hasPermissions(2)));
        // Starts the frame clock here so the first animateScroll step measures from screen open.
        lastRenderNanos = System.nanoTime();
        calculateLayout();
        buildWidgets();
        // The list stays empty until the server answers and receive fills it.
        RewindNetwork.sendToServer(new HistoryRequestC2S());
    }

    /**
     * With the settings panel shown and the panel at left L, settingsLeft is L + 920 - 24 - 232 =
     * L + 664 and listRight is L + 650; hidden, the list runs to L + 896.
     */
    private void calculateLayout() {
        contentTop = panelTop + 120;
        listLeft = panelLeft + 24;
        settingsWidth = settingsVisible ? 232 : 0;
        settingsLeft = panelLeft + panelWidth - 24 - settingsWidth;
        listRight = settingsVisible ? settingsLeft - 14 : panelLeft + panelWidth - 24;
    }

    /**
     * Static packet handler: it changes state only if this screen is open, otherwise the packet is
     * ignored here.
     */
    public static void receive(HistoryDataS2C packet) {
        if (Minecraft.getInstance().screen instanceof RewindHistoryScreen screen) {
            screen.entries = List.copyOf(packet.entries());
            // Selections are kept only for entries the new packet still marks deletable, so
            // vanished or locked entries drop out.
            Set<UUID> allowed = packet.entries().stream()
                    .filter(HistoryDataS2C.Entry::deletable)
                    .map(HistoryDataS2C.Entry::transactionId)
                    .collect(Collectors.toSet());
            screen.selectedEntries.retainAll(allowed);
            // A confirmation armed against the old list is cancelled, since the counts it showed
            // may no longer hold.
            screen.deleteArmed = false;
            screen.clearAllArmed = false;
            // The list may have shrunk, so both offsets are clamped against the new maximum before
            // the rows are rebuilt.
            screen.targetScrollPixels = Mth.clamp(screen.targetScrollPixels,
                    0.0, screen.maximumScrollPixels());
            screen.scrollPixels = Mth.clamp(screen.scrollPixels,
                    0.0, screen.maximumScrollPixels());
            screen.buildWidgets();
        }
    }

    /**
     * Removes every widget and row control and creates them again, so widget references taken
     * before a call are stale afterwards. Layout is recomputed first because settingsVisible may
     * have changed.
     */
    private void buildWidgets() {
        clearWidgets();
        rowControls.clear();
        calculateLayout();

        // Right inner edge of the panel, 24 units in from its border.
        int right = panelLeft + panelWidth - 24;
        addRenderableWidget(new FlatButton(right - 98, panelTop + 24, 98, 30,
                Component.translatable("gui.done"), button -> onClose(), true));
        int settingsButtonX = RewindWidgets.modern() ? right - 270 : panelLeft + 80;
        addRenderableWidget(new FlatButton(settingsButtonX, panelTop + 24, 160, 30,
                Component.translatable("screen.rewind.history.settings"),
                button -> {
                    settingsVisible = !settingsVisible;
                    targetScrollPixels = 0.0;
                    scrollPixels = 0.0;
                    buildWidgets();
                }, settingsVisible));

        int tabX = panelLeft + 24;
        // If the entry being renamed is no longer in the list, for example after receive, rename
        // mode ends and the tabs come back.
        if (renameTarget != null) {
            HistoryDataS2C.Entry editing = entryById(renameTarget);
            if (editing == null) {
                renameTarget = null;
            } else {
                int fieldX = tabX + 112;
                // Field width is kept between 180 and 360: with panelLeft 0, fieldX is 136 and 896
                // - 136 - 188 = 572, so the field is 360 wide.
                int fieldWidth = Math.min(360, Math.max(180, right - fieldX - 188));
                renameBox = new EditBox(font, fieldX, panelTop + 77, fieldWidth, 25,
                        Component.translatable("screen.rewind.history.rename_hint"));
                renameBox.setMaxLength(48);
                renameBox.setValue(editing.customName());
                addRenderableWidget(renameBox);
                int saveX = fieldX + fieldWidth + 8;
                addRenderableWidget(new FlatButton(saveX, panelTop + 76, 82, 27,
                        Component.translatable("screen.rewind.history.rename_save"),
                        button -> saveRename(editing), true));
                addRenderableWidget(new FlatButton(saveX + 90, panelTop + 76, 82, 27,
                        Component.translatable("gui.cancel"), button -> {
                            renameTarget = null;
                            buildWidgets();
                        }, false));
                // Focuses the field with the cursor at the end and the highlight reaching back to
                // 0, so the whole current name is selected.
                setInitialFocus(renameBox);
                renameBox.setCursorPosition(renameBox.getValue().length());
                renameBox.setHighlightPos(0);
            }
        }

        if (renameTarget == null) {
            // Five 78-wide tabs at an 84-unit pitch move tabX from panelLeft + 24 to panelLeft +
            // 444; the search box fills the rest, at least 120 wide.
            for (Filter candidate : Filter.values()) {
            addRenderableWidget(new FilterButton(tabX, panelTop + 76, 78, 27, candidate));
            tabX += 84;
        }

            searchBox = new EditBox(font, tabX + 8, panelTop + 76, Math.max(120, right - tabX - 8), 27,
                Component.translatable("screen.rewind.history.search"));
            searchBox.setMaxLength(64);
            searchBox.setValue(searchQuery);
            // Runs on every edit. It only repositions rows instead of rebuilding, so the box keeps
            // its focus and cursor while typing.
            searchBox.setResponder(value -> {
                searchQuery = value;
                targetScrollPixels = 0.0;
                scrollPixels = 0.0;
                updateRowPositions();
            });
            addRenderableWidget(searchBox);
        }

        if (settingsVisible) {
            buildSettingsWidgets();
        }

        // Every entry gets its controls whether or not it passes the filter; they are made at 0,0
        // and placed by updateRowPositions. The active flags match the guards inside each handler:
        // pin and rename need deletable, layout and preview need active and no conflict.
        for (HistoryDataS2C.Entry entry : entries) {
            SelectionButton selector = addRenderableWidget(new SelectionButton(0, 0, entry));
            FlatButton pin = addRenderableWidget(new FlatButton(0, 0, 28, 25,
                    Component.literal(entry.pinned() ? "★" : "☆"),
                    button -> togglePinned(entry), false));
            pin.active = entry.deletable();
            FlatButton rename = addRenderableWidget(new FlatButton(0, 0, 62, 25,
                    Component.translatable("screen.rewind.history.rename"),
                    button -> beginRename(entry), false));
            rename.active = entry.deletable();
            FlatButton layout = addRenderableWidget(new FlatButton(0, 0, 96, 25,
                    Component.translatable("screen.rewind.history.edit_layout"),
                    button -> editLayout(entry), false));
            layout.active = entry.active() && !entry.conflict();
            FlatButton preview = addRenderableWidget(new FlatButton(0, 0, 128, 25,
                    Component.translatable(entry.active() ? "screen.rewind.history.preview"
                            : "screen.rewind.history.rewound"),
                    button -> preview(entry), true));
            preview.active = entry.active() && !entry.conflict();
            rowControls.put(entry.transactionId(), new RowControls(selector, pin, rename, layout, preview));
        }
        updateRowPositions();
    }

    /**
     * Linear search over the current entries; null when the id is gone.
     */
    private HistoryDataS2C.Entry entryById(UUID id) {
        return entries.stream().filter(entry -> entry.transactionId().equals(id))
                .findFirst().orElse(null);
    }

    /**
     * Sends the current name with the pin flipped. The star label comes from the entry, so it
     * changes only once a new packet rebuilds the rows.
     */
    private void togglePinned(HistoryDataS2C.Entry entry) {
        if (!entry.deletable()) {
            return;
        }
        RewindNetwork.sendToServer(new HistoryMetadataRequestC2S(
                entry.transactionId(), entry.customName(), !entry.pinned()));
    }

    private void beginRename(HistoryDataS2C.Entry entry) {
        if (!entry.deletable()) {
            return;
        }
        renameTarget = entry.transactionId();
        buildWidgets();
    }

    /**
     * Uses the existing name if no field exists, and resends the current pin state so only the
     * name changes. Leaving rename mode and rebuilding brings the tabs and search back.
     */
    private void saveRename(HistoryDataS2C.Entry entry) {
        String name = renameBox == null ? entry.customName() : renameBox.getValue();
        RewindNetwork.sendToServer(new HistoryMetadataRequestC2S(
                entry.transactionId(), name, entry.pinned()));
        renameTarget = null;
        buildWidgets();
    }

    /**
     * Stacks the settings from contentTop + 40, 38 units apart for sliders and 30 for toggles and
     * buttons. Server-backed controls are disabled without canEditServer; the key, delete, clear
     * and refresh buttons stay usable.
     */
    private void buildSettingsWidgets() {
        int innerX = settingsLeft + 16;
        int innerWidth = settingsWidth - 32;
        int y = contentTop + 40;
        // Sliders and toggles write straight into the config values. Apart from world protection,
        // the server only hears about them in onClose, or when a row's preview or layout leaves it.
        HistorySlider maxHistory = new HistorySlider(innerX, y, innerWidth,
                "screen.rewind.history.max_history", 1, 1000,
                serverInt(RewindConfig.MAX_HISTORY),
                value -> RewindConfig.MAX_HISTORY.set((int) Math.round(value)),
                value -> Integer.toString((int) Math.round(value)));
        maxHistory.active = canEditServer;
        addRenderableWidget(maxHistory);
        y += 38;
        // One slider drives both server block limits and the client preview limit. It starts at
        // the larger of the two, on a logarithmic scale from 64 to 1,000,000.
        int currentMaxBlocks = Math.max(serverInt(RewindConfig.MAX_RECORDING_BLOCKS),
                serverInt(RewindConfig.MAX_EXPLOSION_BLOCKS));
        HistorySlider maxBlocks = new HistorySlider(innerX, y, innerWidth,
                "screen.rewind.history.max_blocks", 64, 1_000_000, currentMaxBlocks,
            value -> {
                int blocks = (int) Math.round(value);
                RewindConfig.MAX_RECORDING_BLOCKS.set(blocks);
                RewindConfig.MAX_EXPLOSION_BLOCKS.set(blocks);
                RewindClientConfig.MAX_PREVIEW_BLOCKS.set(blocks);
            },
            value -> String.format(Locale.ROOT, "%,d", (int) Math.round(value)), true);
        maxBlocks.active = canEditServer;
        addRenderableWidget(maxBlocks);
        y += 38;
        HistorySlider groupDelay = new HistorySlider(innerX, y, innerWidth,
                "option.rewind.break_group", 0.25, 10.0,
                serverDouble(RewindConfig.BREAK_GROUP_SECONDS),
                RewindConfig.BREAK_GROUP_SECONDS::set,
                value -> String.format(Locale.ROOT, "%.2f s", value));
        groupDelay.active = canEditServer;
        addRenderableWidget(groupDelay);
        y += 38;
        HistoryToggle explosions = new HistoryToggle(innerX, y, innerWidth, 26,
                Component.translatable("option.rewind.explosions"),
                serverBoolean(RewindConfig.RECORD_EXPLOSIONS), RewindConfig.RECORD_EXPLOSIONS::set);
        explosions.active = canEditServer;
        addRenderableWidget(explosions);
        y += 30;
        // Unlike the other settings, this one is sent to the server at once, and the history is
        // requested again so the list reflects the change.
        HistoryToggle worldProtection = new HistoryToggle(innerX, y, innerWidth, 26,
                Component.translatable("option.rewind.world_change_protection"),
                serverBoolean(RewindConfig.WORLD_CHANGE_PROTECTION), value -> {
                    RewindConfig.WORLD_CHANGE_PROTECTION.set(value);
                    sendServerSettings();
                    RewindNetwork.sendToServer(new HistoryRequestC2S());
                });
        worldProtection.active = canEditServer;
        addRenderableWidget(worldProtection);
        y += 30;
        // Arms key capture and relabels this button; keyPressed restores the label once a key
        // arrives.
        historyKeyButton = addRenderableWidget(new FlatButton(innerX, y, innerWidth, 27,
                historyKeyMessage(), button -> {
                    listeningForKey = RewindClientEvents.HISTORY;
                    button.setMessage(Component.translatable("option.rewind.press_key"));
                }, false));
        y += 30;
        // Label and active state come from updateDeleteButton and updateClearAllButton, called
        // right after each button is made.
        deleteButton = addRenderableWidget(new FlatButton(innerX, y, innerWidth, 27,
                Component.empty(), button -> deleteSelected(), false));
        updateDeleteButton();
        y += 30;
        clearAllButton = addRenderableWidget(new FlatButton(innerX, y, innerWidth, 27,
                Component.empty(), button -> clearAllHistory(), false));
        updateClearAllButton();
        y += 30;
        // Refresh cancels both confirmations and asks the server for the list again.
        addRenderableWidget(new FlatButton(innerX, y, innerWidth, 27,
                Component.translatable("screen.rewind.history.refresh"), button -> {
            deleteArmed = false;
            clearAllArmed = false;
            RewindNetwork.sendToServer(new HistoryRequestC2S());
        }, false));
    }

    /**
     * Label showing the key currently bound to the history screen.
     */
    private Component historyKeyMessage() {
        return Component.translatable("option.rewind.history_key",
                RewindClientEvents.HISTORY.getTranslatedKeyMessage());
    }

    /**
     * Guard matches the button's active state. Closing to no screen leaves the player in the
     * world, not in the parent screen.
     */
    private void preview(HistoryDataS2C.Entry entry) {
        if (!entry.active() || entry.conflict()) {
            return;
        }
        // This close skips onClose, so the changed settings are sent here, before the preview.
        // Edit layout does the same, as its editor can close straight to the world.
        sendServerSettings();
        RewindNetwork.sendToServer(new HistoryPreviewRequestC2S(entry.transactionId()));
        minecraft.setScreen(null);
    }

    /**
     * Same guard as preview; the settings are sent before the layout request.
     */
    private void editLayout(HistoryDataS2C.Entry entry) {
        if (!entry.active() || entry.conflict()) {
            return;
        }
        sendServerSettings();
        RewindPreview.requestLayout(entry);
    }

    /**
     * add returns false when the id is already present, so the second branch turns a click on a
     * selected row into a deselect. Any change cancels both confirmations.
     */
    private void toggleSelected(HistoryDataS2C.Entry entry) {
        if (!entry.deletable()) {
            return;
        }
        if (!selectedEntries.add(entry.transactionId())) {
            selectedEntries.remove(entry.transactionId());
        }
        deleteArmed = false;
        clearAllArmed = false;
        updateDeleteButton();
        updateClearAllButton();
    }

    /**
     * The first click only arms and relabels; the second sends the ids. The local selection is
     * cleared at once, and the list itself changes when the server answers.
     */
    private void deleteSelected() {
        if (selectedEntries.isEmpty()) {
            return;
        }
        if (!deleteArmed) {
            deleteArmed = true;
            updateDeleteButton();
            return;
        }
        RewindNetwork.sendToServer(new HistoryDeleteRequestC2S(List.copyOf(selectedEntries)));
        selectedEntries.clear();
        deleteArmed = false;
        updateDeleteButton();
    }

    /**
     * Null until the settings panel has been built. The label key takes the selection size as its
     * argument.
     */
    private void updateDeleteButton() {
        if (deleteButton == null) {
            return;
        }
        deleteButton.active = !selectedEntries.isEmpty();
        String key = deleteArmed
                ? "screen.rewind.history.delete_confirm"
                : "screen.rewind.history.delete_selected";
        deleteButton.setMessage(Component.translatable(key, selectedEntries.size()));
    }

    /**
     * Works on the full list, not the filtered one; with no entries nothing happens. Arming
     * clear-all cancels an armed delete, so only one confirmation is pending at a time.
     */
    private void clearAllHistory() {
        if (entries.isEmpty()) {
            return;
        }
        if (!clearAllArmed) {
            clearAllArmed = true;
            deleteArmed = false;
            updateDeleteButton();
            updateClearAllButton();
            return;
        }
        RewindNetwork.sendToServer(new HistoryClearRequestC2S());
        selectedEntries.clear();
        clearAllArmed = false;
        deleteArmed = false;
        updateDeleteButton();
        updateClearAllButton();
    }

    private void updateClearAllButton() {
        if (clearAllButton == null) {
            return;
        }
        clearAllButton.active = !entries.isEmpty();
        clearAllButton.setMessage(Component.translatable(clearAllArmed
                ? "screen.rewind.history.clear_all_confirm"
                : "screen.rewind.history.clear_all"));
    }

    /**
     * Applies the tab filter, then the stripped, lowercased query as a substring match on name,
     * dimension path, "x y z" centre, block count, source title and item names. It recomputes on
     * every call. For example, "minecraft:the_nether" is searched as "the_nether", and a centre of
     * 10 64 -3 matches "64 -3".
     */
    private List<HistoryDataS2C.Entry> filteredEntries() {
        String query = searchQuery.strip().toLowerCase(Locale.ROOT);
        return entries.stream()
                .filter(filter::matches)
                .filter(entry -> {
                    if (query.isEmpty()) return true;
                    String dimension = entry.dimension().substring(entry.dimension().lastIndexOf(':') + 1);
                    if (entry.customName().toLowerCase(Locale.ROOT).contains(query)
                            || dimension.toLowerCase(Locale.ROOT).contains(query)
                            || (entry.center().getX() + " " + entry.center().getY() + " " + entry.center().getZ()).contains(query)
                            || Integer.toString(entry.blockCount()).contains(query)
                            || sourceTitle(entry).getString().toLowerCase(Locale.ROOT).contains(query)) return true;
                    for (HistoryDataS2C.ItemCount item : entry.items()) {
                        // Item names are resolved from the numeric registry id in the packet.
                        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.byId(item.itemId()));
                        if (stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)) return true;
                    }
                    return false;
                }).toList();
    }

    /**
     * The viewport runs from contentTop + 22 to 20 units above the panel bottom, so it is 520 -
     * 142 - 20 = 358 units tall.
     */
    private int viewportTop() {
        return contentTop + 22;
    }
    private int viewportBottom() {
        return panelTop + panelHeight - 20;
    }

    /**
     * Ten rows take 10 * 72 - 6 = 714 units, giving a maximum of 714 - 358 = 356; four rows take
     * 282, which fits, so the maximum is 0.
     */
    private double maximumScrollPixels() {
        int contentHeight = Math.max(0, filteredEntries().size() * ROW_PITCH - ROW_GAP);
        return Math.max(0, contentHeight - (viewportBottom() - viewportTop()));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While capturing, Escape unbinds the key by setting it to UNKNOWN instead of closing.
        // resetMapping rebuilds the key lookup and the options are saved before the label is
        // restored.
        if (listeningForKey != null) {
            InputConstants.Key key = keyCode == GLFW.GLFW_KEY_ESCAPE
                    ? InputConstants.UNKNOWN
                    : InputConstants.getKey(keyCode, scanCode);
            listeningForKey.setKey(key);
            KeyMapping.resetMapping();
            if (minecraft != null) {
                minecraft.options.save();
            }
            listeningForKey = null;
            if (historyKeyButton != null) {
                historyKeyButton.setMessage(historyKeyMessage());
            }
            return true;
        }
        // Enter saves the rename and Escape cancels it without closing the screen. If the entry
        // has vanished, Enter is still consumed.
        if (renameTarget != null && keyCode == GLFW.GLFW_KEY_ENTER) {
            HistoryDataS2C.Entry editing = entryById(renameTarget);
            if (editing != null) saveRename(editing);
            return true;
        }
        if (renameTarget != null && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            renameTarget = null;
            buildWidgets();
            return true;
        }
        // Other keys, including Escape outside rename and key capture, go to the default Screen
        // handling, where Escape reaches onClose.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets live in logical units, so the GUI position is mapped through ui.pointer before
        // any hit test.
        boolean handled = super.mouseClicked(ui.pointer(mouseX), ui.pointer(mouseY), button);
        // A click that rebuilt the widgets (Rename) was focused after its press: the field takes it back.
        if (renameTarget != null && !children().contains(getFocused())) setFocused(renameBox);
        return handled;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(ui.pointer(mouseX), ui.pointer(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        // The drag deltas are scaled too, so sliders follow the pointer at the right speed.
        return super.mouseDragged(ui.pointer(mouseX), ui.pointer(mouseY), button,
                ui.pointer(dragX), ui.pointer(dragY));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double logicalX = ui.pointer(mouseX);
        double logicalY = ui.pointer(mouseY);
        // Only scrolls while the pointer is inside the list viewport; elsewhere the event goes to
        // the widgets as usual.
        if (logicalX < listLeft || logicalX >= listRight
                || logicalY < viewportTop() || logicalY >= viewportBottom()) {
            return super.mouseScrolled(logicalX, logicalY, scrollX, scrollY);
        }
        // One notch moves 72 * 0.72 = 51.84 units, and a positive scrollY (wheel up) lowers the
        // target. Only the target changes here; animateScroll eases toward it.
        targetScrollPixels = Mth.clamp(targetScrollPixels - scrollY * ROW_PITCH * 0.72,
                0.0, maximumScrollPixels());
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(ui.pointer(mouseX), ui.pointer(mouseY));
    }

    @Override
    public void onClose() {
        // Settings are pushed to the server here, not on every change. Escape and the Done button
        // both pass through this; a row's preview and layout send them themselves.
        sendServerSettings();
        // The parent screen passed in the constructor is restored.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    /**
     * Does nothing without a player or edit rights. It also sends survival-block and freecam
     * values, which this screen does not edit, and one block limit taken as the larger of the two
     * recording limits.
     */
    private void sendServerSettings() {
        if (minecraft == null || minecraft.player == null || !canEditServer) {
            return;
        }
        RewindNetwork.sendToServer(new ServerSettingsC2S(
            RewindConfig.RECORD_EXPLOSIONS.get(),
            RewindConfig.REQUIRE_SURVIVAL_BLOCKS.get(),
            RewindConfig.WORLD_CHANGE_PROTECTION.get(),
            RewindConfig.ALLOW_FREECAM.get(),
            RewindConfig.BREAK_GROUP_SECONDS.get(),
            RewindConfig.MAX_HISTORY.get(),
            Math.max(RewindConfig.MAX_RECORDING_BLOCKS.get(),
                RewindConfig.MAX_EXPLOSION_BLOCKS.get())
        ));
    }

    /**
     * Overrides the whole frame: scroll is eased and rows placed first, so buttons match this
     * frame. Everything after the pose push is drawn in logical units, and widgets are rendered by
     * hand with the logical mouse position.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        animateScroll();
        updateRowPositions();
        // Drawn before the scale, so it covers the whole screen in GUI units.
        graphics.fill(0, 0, width, height, 0x58000000);
        int logicalMouseX = (int) ui.pointer(mouseX);
        int logicalMouseY = (int) ui.pointer(mouseY);

        graphics.pose().pushPose();
        graphics.pose().scale((float) ui.uiToGui(), (float) ui.uiToGui(), 1.0F);
        drawOutlinedBox(graphics, panelLeft, panelTop, panelWidth, panelHeight,
                RewindWidgets.panelBorder(PANEL_BORDER), RewindWidgets.panelFill(PANEL));

        graphics.fill(panelLeft, panelTop + 108, panelLeft + panelWidth,
                panelTop + 109, RewindWidgets.divider(PANEL_BORDER));
        if (RewindWidgets.modern()) {
            drawCenteredScaled(graphics, Component.literal("BLOCKECHO"),
                    panelLeft + panelWidth / 2, panelTop + 15, 1.0F, TEXT);
            graphics.drawCenteredString(font, title, panelLeft + panelWidth / 2,
                    panelTop + 37, MUTED);
        } else {
            graphics.drawCenteredString(font, title, panelLeft + panelWidth / 2,
                    panelTop + 31, TEXT);
        }
        if (renameTarget != null) {
            drawRenameHeader(graphics);
        }

        // The same filtered list drives the count, the empty message and the rows, so they always
        // agree.
        List<HistoryDataS2C.Entry> visible = filteredEntries();
        graphics.drawString(font,
                Component.translatable("screen.rewind.history.entry_count", visible.size()),
                listLeft + 1, contentTop + 3, MUTED, false);
        if (settingsVisible) {
            drawSettingsPanel(graphics);
        }
        if (visible.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable("screen.rewind.history.empty"),
                    listLeft + (listRight - listLeft) / 2,
                    viewportTop() + 90, MUTED);
        }

        // The clip is 4 units wider than the list on each side. Rows wholly outside the viewport
        // are skipped; partly visible ones are drawn and clipped.
        enableLogicalScissor(graphics, listLeft - 4, viewportTop(),
                listRight + 4, viewportBottom());
        for (int index = 0; index < visible.size(); index++) {
            int y = rowY(index);
            if (y + ROW_HEIGHT <= viewportTop() || y >= viewportBottom()) {
                continue;
            }
            drawEntry(graphics, visible.get(index), y, logicalMouseX, logicalMouseY);
        }
        graphics.disableScissor();

        drawScrollBar(graphics);
        // Widgets are drawn after the scissor is removed, so they are not clipped; row buttons of
        // partly visible rows are hidden by updateRowPositions instead.
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, logicalMouseX, logicalMouseY, partialTick);
        }
        graphics.pose().popPose();
    }
    /**
     * Without edit rights it shows a red notice, locked or unavailable depending on the config
     * load. With edit rights, more than 250 history entries or 32768 recording blocks shows an
     * orange warning; at most two wrapped lines are drawn.
     */
    private void drawSettingsPanel(GuiGraphics graphics) {
        int bottom = panelTop + panelHeight - 20;
        drawOutlinedBox(graphics, settingsLeft, contentTop, settingsWidth,
                bottom - contentTop, RewindWidgets.panelBorder(CARD_BORDER),
                RewindWidgets.modern() ? 0xD9181C20 : 0xA0101010);
        graphics.drawString(font, Component.translatable("screen.rewind.history.settings"),
                settingsLeft + 16, contentTop + 14, TEXT, false);
        graphics.fill(settingsLeft + 16, contentTop + 29,
                settingsLeft + settingsWidth - 16, contentTop + 30, CARD_BORDER);

        Component notice = null;
        int noticeColor = 0xFFFFB76B;
        if (!canEditServer) {
            notice = Component.translatable(serverConfigLoaded
                    ? "screen.rewind.server_locked"
                    : "screen.rewind.server_unavailable");
            noticeColor = 0xFFFF9B85;
        } else if (RewindConfig.MAX_HISTORY.get() > 250
                || RewindConfig.MAX_RECORDING_BLOCKS.get() > 32768) {
            notice = Component.translatable("screen.rewind.history.performance_warning");
        }
        if (notice != null) {
            List<FormattedCharSequence> lines = font.split(notice, settingsWidth - 32);
            int lineY = contentTop + 338;
            for (int index = 0; index < Math.min(2, lines.size()); index++) {
                graphics.drawString(font, lines.get(index), settingsLeft + 16, lineY,
                        noticeColor, false);
                lineY += font.lineHeight;
            }
        }
    }

    /**
     * Backdrop behind the rename field, at most 662 units wide.
     */
    private void drawRenameHeader(GuiGraphics graphics) {
        int x = panelLeft + 24;
        int y = panelTop + 68;
        int right = panelLeft + panelWidth - 24;
        int width = Math.min(662, right - x);
        drawOutlinedBox(graphics, x, y, width, 38, RewindWidgets.panelBorder(CARD_BORDER),
                RewindWidgets.panelFill(0x90000000));
        graphics.drawString(font, Component.translatable("screen.rewind.history.rename_label"),
                x + 10, y + 14, RewindWidgets.modern() ? RewindWidgets.accent() : TEXT, false);
    }

    /**
     * Thumb height is track squared over track plus maximum, at least 24: with track 358 and
     * maximum 356, 128164 / 714 rounds to 180. At scrollPixels 178 the thumb sits (358 - 180) *
     * 0.5 = 89 units down.
     */
    private void drawScrollBar(GuiGraphics graphics) {
        if (maximumScrollPixels() <= 0) {
            return;
        }
        int trackTop = viewportTop();
        int trackHeight = viewportBottom() - viewportTop();
        int thumbHeight = Math.max(24, (int) Math.round(trackHeight * (double) trackHeight
                / (trackHeight + maximumScrollPixels())));
        int thumbY = trackTop + (int) Math.round((trackHeight - thumbHeight)
                * (scrollPixels / maximumScrollPixels()));
        drawOutlinedBox(graphics, listRight - 5, trackTop, 5, trackHeight,
                CONTROL_BORDER, 0xFF050709);
        graphics.fill(listRight - 4, thumbY, listRight - 1, thumbY + thumbHeight,
                RewindWidgets.modern() ? 0xFF8E9499 : 0xFFB0B0B0);
    }

    /**
     * Frame-rate-independent exponential easing with the step capped at 50 ms. At 16.7 ms the
     * blend is about 0.26; at the cap it is about 0.59. Within 0.05 of the target it snaps, so
     * scrolling ends exactly on the target.
     */
    private void animateScroll() {
        long now = System.nanoTime();
        double seconds = Math.min(0.050, Math.max(0.0, (now - lastRenderNanos) / 1_000_000_000.0));
        lastRenderNanos = now;
        double blend = 1.0 - Math.exp(-18.0 * seconds);
        scrollPixels += (targetScrollPixels - scrollPixels) * blend;
        if (Math.abs(targetScrollPixels - scrollPixels) < 0.05) {
            scrollPixels = targetScrollPixels;
        }
    }

    /**
     * Index 3 at scrollPixels 100 sits round(216 - 100) = 116 units below viewportTop.
     */
    private int rowY(int index) {
        return viewportTop() + (int) Math.round(index * ROW_PITCH - scrollPixels);
    }

    /**
     * Hides every row's buttons first, so rows the filter removed don't keep stale ones, then
     * places the filtered rows. Buttons show only when their whole row is inside the viewport.
     * They are positioned from listRight, so they track the settings panel.
     */
    private void updateRowPositions() {
        rowControls.values().forEach(row -> {
            row.selector.visible = false;
            row.pin.visible = false;
            row.rename.visible = false;
            row.layout.visible = false;
            row.preview.visible = false;
        });
        List<HistoryDataS2C.Entry> visible = filteredEntries();
        for (int index = 0; index < visible.size(); index++) {
            RowControls row = rowControls.get(visible.get(index).transactionId());
            if (row == null) {
                continue;
            }
            int y = rowY(index);
            boolean fullyVisible = y >= viewportTop()
                    && y + ROW_HEIGHT <= viewportBottom();
            row.selector.setPosition(listLeft + 10, y + 22);
            row.selector.visible = fullyVisible;
            row.pin.setPosition(listRight - 334, y + 20);
            row.pin.visible = fullyVisible;
            row.rename.setPosition(listRight - 300, y + 20);
            row.rename.visible = fullyVisible;
            row.layout.setPosition(listRight - 232, y + 20);
            row.layout.visible = fullyVisible;
            row.preview.setPosition(listRight - 130, y + 20);
            row.preview.visible = fullyVisible;
        }
    }

    /**
     * Hover is tested against the logical mouse position. Conflict colours win over hover, and the
     * selection border replaces the normal one except on conflicting rows.
     */
    private void drawEntry(GuiGraphics graphics, HistoryDataS2C.Entry entry,
                           int y, int mouseX, int mouseY) {
        boolean hovered = mouseX >= listLeft && mouseX < listRight
                && mouseY >= y && mouseY < y + ROW_HEIGHT;
        boolean modern = RewindWidgets.modern();
        int background = entry.conflict() ? modern ? 0x8A35191B : 0x8A3A1515
                : hovered ? (modern ? 0xE024292D : 0xB0222222)
                : (modern ? 0xCE171B1F : 0xA0101010);
        int border = entry.conflict()
                ? 0xFF7B3C42
                : (hovered ? (modern ? 0xFF737A80 : 0xFFE0E0E0)
                        : (modern ? 0xFF4E555B : 0xFF686868));
        if (selectedEntries.contains(entry.transactionId()) && !entry.conflict()) {
            border = modern ? RewindWidgets.accent() : 0xFFF0F0F0;
        }
        drawOutlinedBox(graphics, listLeft, y, listRight - listLeft, ROW_HEIGHT, border, background);

        drawSourceIcon(graphics, entry, listLeft + 42, y + 19);
        int textX = listLeft + 78;
        Component source = sourceTitle(entry);
        Component heading = entry.customName().isBlank() ? source
                : Component.literal(entry.customName());
        Component status = Component.translatable(entry.conflict()
                ? "screen.rewind.history.conflict"
                : entry.active() ? "screen.rewind.history.ready"
                : "screen.rewind.history.rewound");
        // The status ends 345 units left of listRight, just clear of the pin button at listRight -
        // 334.
        int statusX = listRight - 345 - font.width(status);
        // The heading shrinks to fit before the status, never below 40 units of width.
        drawFittedText(graphics, heading, textX, y + 7,
                Math.max(40, statusX - textX - 8), TEXT);
        graphics.drawString(font, status, statusX, y + 7, entry.conflict()
                ? 0xFFFFA0A8
                : entry.active() ? RewindWidgets.success() : MUTED, false);
        String dimension = entry.dimension()
                .substring(entry.dimension().lastIndexOf(':') + 1);
        Component detail = Component.translatable("screen.rewind.history.details",
                entry.blockCount(), entry.center().getX(), entry.center().getY(),
                entry.center().getZ(), dimension);
        // With a custom name the heading shows the name, so the source title is moved to the start
        // of the detail line.
        if (!entry.customName().isBlank()) {
            detail = source.copy().append(" · ").append(detail);
        }
        drawFittedText(graphics, detail, textX, y + 21, Math.max(70, listRight - 345 - textX), MUTED);
        int iconX = textX;
        int iconLimitX = listRight - 345;
        // Item icons are 47 units apart; the loop stops once the next icon would come within 45
        // units of iconLimitX, so extra items are not shown.
        for (HistoryDataS2C.ItemCount item : entry.items()) {
            if (iconX + 45 >= iconLimitX) {
                break;
            }
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.byId(item.itemId()));
            graphics.renderItem(stack, iconX, y + 40);
            graphics.drawString(font, "×" + item.count(), iconX + 17, y + 46, TEXT, false);
            iconX += 47;
        }
    }
    /**
     * Edited layouts, recordings and other explosions get shapes drawn from fills and return
     * early. Every other origin shows an item at 1.5 scale, with extra marks for build groups,
     * broken blocks and single places.
     */
    private void drawSourceIcon(GuiGraphics graphics, HistoryDataS2C.Entry entry,
                                int x, int y) {
        if (entry.origin() == RewindTransaction.Origin.EDITED_LAYOUT) {
            int blueprint = 0xFF25282B;
            int gridLine = 0xFF9DA2A6;
            graphics.fill(x, y, x + 29, y + 25, blueprint);
            for (int line = 5; line < 28; line += 7) {
                graphics.fill(x + line, y + 1, x + line + 1, y + 24, gridLine);
            }
            for (int line = 5; line < 24; line += 6) {
                graphics.fill(x + 1, y + line, x + 28, y + line + 1, gridLine);
            }
            graphics.fill(x + 18, y + 16, x + 33, y + 20, 0xFFFFC56E);
            graphics.fill(x + 29, y + 15, x + 34, y + 21, 0xFFD98D3B);
            return;
        }
        if (entry.origin() == RewindTransaction.Origin.RECORDING) {
            int body = 0xFF292C2F;
            int top = 0xFF35383B;
            int eye = 0xFF62676B;
            graphics.fill(x, y + 4, x + 28, y + 23, body);
            graphics.fill(x + 5, y, x + 18, y + 5, top);
            graphics.fill(x + 9, y + 9, x + 20, y + 20, 0xFF05080A);
            graphics.fill(x + 12, y + 12, x + 17, y + 17, eye);
            graphics.fill(x + 3, y + 7, x + 7, y + 11, 0xFFFF4655);
            graphics.fill(x + 28, y + 8, x + 33, y + 20, 0xFF3D4144);
            return;
        }
        if (entry.origin() == RewindTransaction.Origin.OTHER_EXPLOSION) {
            int orange = 0xFFFF8A3D;
            int yellow = 0xFFFFD064;
            graphics.fill(x + 13, y, x + 18, y + 29, orange);
            graphics.fill(x, y + 12, x + 31, y + 17, orange);
            graphics.fill(x + 5, y + 4, x + 27, y + 26, orange);
            graphics.fill(x + 9, y + 8, x + 23, y + 22, yellow);
            graphics.fill(x + 13, y + 12, x + 19, y + 18, 0xFFFFFFFF);
            return;
        }

        ItemStack stack = switch (entry.origin()) {
            case TNT -> new ItemStack(Items.TNT);
            case CREEPER -> new ItemStack(Items.CREEPER_HEAD);
            case OTHER_EXPLOSION -> new ItemStack(Items.FIRE_CHARGE);
            case BROKEN_BLOCKS -> entry.items().isEmpty()
                    ? new ItemStack(Items.COBBLESTONE)
                    : new ItemStack(BuiltInRegistries.ITEM.byId(entry.items().get(0).itemId()));
            case SINGLE_PLACE, BUILD_GROUP -> entry.items().isEmpty()
                    ? new ItemStack(Items.BRICKS)
                    : new ItemStack(BuiltInRegistries.ITEM.byId(entry.items().get(0).itemId()));
            // Looks the item up by a fixed registry id; when the lookup yields an empty or air
            // stack, a nether star is shown instead.
            case CREATE_WORLDSHAPER -> {
                ItemStack worldshaper = new ItemStack(BuiltInRegistries.ITEM.get(
                        ResourceLocation.fromNamespaceAndPath("create", "handheld_worldshaper")));
                yield worldshaper.isEmpty() || worldshaper.is(Items.AIR)
                        ? new ItemStack(Items.NETHER_STAR) : worldshaper;
            }
            case EXTERNAL_MOD -> new ItemStack(Items.COMPARATOR);
            // Listed so the switch expression covers every origin; both return above before
            // reaching it.
            case RECORDING, EDITED_LAYOUT -> ItemStack.EMPTY;
        };
        renderLargeItem(graphics, stack, x, y);
        // Build groups get a second copy of the item, offset up and right at a higher depth so it
        // draws on top.
        if (entry.origin() == RewindTransaction.Origin.BUILD_GROUP) {
            graphics.pose().pushPose();
            graphics.pose().translate(x + 11.0F, y - 5.0F, 24.0F);
            graphics.renderItem(stack, 0, 0);
            graphics.pose().popPose();
        }
        if (entry.origin() == RewindTransaction.Origin.BROKEN_BLOCKS) {
            graphics.pose().pushPose();
            graphics.pose().translate(x + 17.0F, y + 15.0F, 30.0F);
            graphics.pose().scale(0.75F, 0.75F, 1.0F);
            graphics.renderItem(new ItemStack(Items.IRON_PICKAXE), 0, 0);
            graphics.pose().popPose();
        } else if (entry.origin() == RewindTransaction.Origin.SINGLE_PLACE
                || entry.origin() == RewindTransaction.Origin.BUILD_GROUP) {
            graphics.drawString(font, "+", x + 24, y + 19, 0xFFFFFFFF, true);
        }
    }

    /**
     * Origins with their own key use it; every other origin falls back to the transaction type, so
     * a BREAK entry uses "screen.rewind.history.type.break". Search uses the same title.
     */
    private Component sourceTitle(HistoryDataS2C.Entry entry) {
        String key = switch (entry.origin()) {
            case TNT -> "screen.rewind.history.source.tnt";
            case CREEPER -> "screen.rewind.history.source.creeper";
            case OTHER_EXPLOSION -> "screen.rewind.history.source.explosion";
            case CREATE_WORLDSHAPER -> "screen.rewind.history.source.create_worldshaper";
            case EXTERNAL_MOD -> "screen.rewind.history.source.external_mod";
            case EDITED_LAYOUT -> "screen.rewind.history.source.edited_layout";
            default -> "screen.rewind.history.type."
                    + entry.type().name().toLowerCase(Locale.ROOT);
        };
        return Component.translatable(key);
    }
    /**
     * A 16-unit item at 1.5 scale covers 24 units from x, y.
     */
    private void renderLargeItem(GuiGraphics graphics, ItemStack stack, int x, int y) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(1.5F, 1.5F, 1.0F);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();
    }
    /**
     * Translates before scaling, so the half-width offset is scaled too and the text stays centred
     * at centerX.
     */
    private void drawCenteredScaled(GuiGraphics graphics, Component text, int centerX,
                                    int y, float scale, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, -font.width(text) / 2, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Only shrinks, never enlarges. Text 200 wide in 150 units scales to 0.75 and moves down by
     * 0.25 * lineHeight / 2 to stay vertically centred on the line.
     */
    private void drawFittedText(GuiGraphics graphics, Component text, int x,
                                int y, int available, int color) {
        float scale = Math.min(1.0F, (float) available / Math.max(1, font.width(text)));
        graphics.pose().pushPose();
        graphics.pose().translate(x, y + (1.0F - scale) * font.lineHeight / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Same fitting as drawFittedText, centred on centerX.
     */
    private void drawCenteredFittedText(GuiGraphics graphics, Component text,
                                        int centerX, int y, int available, int color) {
        float scale = Math.min(1.0F, (float) available / Math.max(1, font.width(text)));
        graphics.pose().pushPose();
        graphics.pose().translate(centerX, y + (1.0F - scale) * font.lineHeight / 2.0F, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, -font.width(text) / 2, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Takes the clip rectangle in logical units, like the rest of render.
     */
    private void enableLogicalScissor(GuiGraphics graphics, int left, int top,
                                      int right, int bottom) {
        double scale = ui.uiToGui();
        // Applies the same uiToGui factor as the pose. Rounding floor on the near edges and ceil
        // on the far edges keeps the clip area from losing a partial pixel.
        graphics.enableScissor((int) Math.floor(left * scale),
                (int) Math.floor(top * scale), (int) Math.ceil(right * scale),
                (int) Math.ceil(bottom * scale));
    }
    /**
     * When the server config spec is not loaded these return the spec defaults, so the disabled
     * controls still show a value.
     */
    private static boolean serverBoolean(ModConfigSpec.BooleanValue value) {
        return RewindConfig.SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    private static double serverDouble(ModConfigSpec.DoubleValue value) {
        return RewindConfig.SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    private static int serverInt(ModConfigSpec.IntValue value) {
        return RewindConfig.SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * BUILD also matches recordings, and PINNED ignores the type.
     */
    private enum Filter {
        ALL("screen.rewind.history.tab_all"),
        BUILD("screen.rewind.history.tab_builds"),
        BROKEN("screen.rewind.history.tab_broken"),
        EXPLOSION("screen.rewind.history.tab_explosions"),
        PINNED("screen.rewind.history.tab_pinned");

        private final String translationKey;

        Filter(String translationKey) {
            this.translationKey = translationKey;
        }

        /**
         * The switch covers every filter, so each tab has exactly one rule.
         */
        private boolean matches(HistoryDataS2C.Entry entry) {
            return switch (this) {
                case ALL -> true;
                case BUILD -> entry.type() == RewindTransaction.Type.PLACE
                        || entry.type() == RewindTransaction.Type.MULTI_PLACE
                        || entry.type() == RewindTransaction.Type.RECORDING;
                case BROKEN -> entry.type() == RewindTransaction.Type.BREAK;
                case EXPLOSION -> entry.type() == RewindTransaction.Type.EXPLOSION;
                case PINNED -> entry.pinned();
            };
        }
    }

    /**
     * Buttons of a single row, kept together so updateRowPositions can place and hide them as one.
     */
    private record RowControls(SelectionButton selector, FlatButton pin, FlatButton rename,
                               FlatButton layout, FlatButton preview) {}

    /**
     * The action receives the button itself, which is how the history key button relabels itself.
     */
    private final class FlatButton extends AbstractButton {
        private final Consumer<FlatButton> action;
        private final boolean primary;

        private FlatButton(int x, int y, int width, int height, Component message,
                           Consumer<FlatButton> action, boolean primary) {
            super(x, y, width, height, message);
            this.action = action;
            this.primary = primary;
        }

        @Override
        public void onPress() {
            action.accept(this);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.button(graphics, getX(), getY(), width, height, getMessage(), active, isHoveredOrFocused());
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * 22 by 22 tick box that reads selectedEntries on each draw, so a toggle shows without a
     * rebuild; inactive for entries that are not deletable.
     */
    private final class SelectionButton extends AbstractButton {
        private final HistoryDataS2C.Entry entry;
        private SelectionButton(int x, int y, HistoryDataS2C.Entry entry) {
            super(x, y, 22, 22, Component.empty());
            this.entry = entry;
            this.active = entry.deletable();
        }
        @Override
        public void onPress() {
            toggleSelected(entry);
        }
        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.button(graphics, getX(), getY(), width, height,
                    Component.literal(selectedEntries.contains(entry.transactionId()) ? "x" : ""), active, isHoveredOrFocused());
        }
        @Override
        protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * Drawn highlighted while its filter is the current one. A press resets the scroll, cancels an
     * armed delete and rebuilds the widgets.
     */
    private final class FilterButton extends AbstractButton {
        private final Filter target;
        private FilterButton(int x, int y, int width, int height, Filter target) {
            super(x, y, width, height, Component.translatable(target.translationKey));
            this.target = target;
        }
        @Override
        public void onPress() {
            filter = target;
            targetScrollPixels = 0.0;
            scrollPixels = 0.0;
            deleteArmed = false;
            buildWidgets();
        }
        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.button(graphics, getX(), getY(), width, height, getMessage(), active,
                filter == target || isHoveredOrFocused());
        }
        @Override
        protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * Keeps its own copy of the value: a press flips it and hands it to the setter, and the config
     * is not read back.
     */
    private final class HistoryToggle extends AbstractButton {
        private boolean value;
        private final java.util.function.Consumer<Boolean> setter;
        private HistoryToggle(int x, int y, int width, int height, Component message,
                              boolean value, java.util.function.Consumer<Boolean> setter) {
            super(x, y, width, height, message);
            this.value = value;
            this.setter = setter;
        }
        @Override
        public void onPress() {
            value = !value;
            setter.accept(value);
        }
        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RewindWidgets.toggle(graphics, getX(), getY(), width, height, getMessage(), value, active, isHoveredOrFocused());
        }
        @Override
        protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * The base slider keeps a 0 to 1 position; this maps it onto minimum to maximum either
     * linearly or on a logarithmic scale.
     */
    private final class HistorySlider extends AbstractSliderButton {
        private final String key;
        private final double minimum;
        private final double maximum;
        private final DoubleConsumer setter;
        private final Function<Double, String> formatter;
        private final boolean logarithmic;
        private HistorySlider(int x, int y, int width, String key, double minimum,
                              double maximum, double current, DoubleConsumer setter,
                              Function<Double, String> formatter) {
            this(x, y, width, key, minimum, maximum, current, setter, formatter, false);
        }
        private HistorySlider(int x, int y, int width, String key, double minimum,
                              double maximum, double current, DoubleConsumer setter,
                              Function<Double, String> formatter,
                              boolean logarithmic) {
            // Every slider is 37 units tall; the starting position is derived from current before
            // the fields are set.
            super(x, y, width, 37, Component.empty(), initialValue(minimum, maximum, current, logarithmic));
            this.key = key;
            this.minimum = minimum;
            this.maximum = maximum;
            this.setter = setter;
            this.formatter = formatter;
            this.logarithmic = logarithmic;
            // Called after the fields are assigned, because the formatter and range are needed to
            // build the label.
            updateMessage();
        }
        /**
         * Logarithmic with 64 to 1,000,000 and current 32768: ln(512) / ln(15625) is about 0.646.
         * Linear with 1 to 1000 and current 250: 249 / 999 is about 0.249. Out-of-range values are
         * clamped first.
         */
        private static double initialValue(double minimum, double maximum,
                                           double current, boolean logarithmic) {
            double clamped = Mth.clamp(current, minimum, maximum);
            return logarithmic
                    ? Math.log(clamped / minimum) / Math.log(maximum / minimum)
                    : (clamped - minimum) / (maximum - minimum);
        }
        /**
         * Inverse of initialValue: the logarithmic scale gives 64 * 15625^value, so position 0.646
         * returns about 32768.
         */
        private double actualValue() {
            return logarithmic
                    ? minimum * Math.pow(maximum / minimum, this.value)
                    : minimum + this.value * (maximum - minimum);
        }
        @Override
        protected void updateMessage() {
            setMessage(Component.literal(formatter.apply(actualValue())));
        }
        /**
         * The setter receives the raw double as the slider moves; integer settings round it in
         * their own lambdas.
         */
        @Override
        protected void applyValue() {
            setter.accept(actualValue());
        }
        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The translated setting name and the formatted value are drawn together on one
            // control.
            RewindWidgets.slider(graphics, getX(), getY(), width, height,
                    Component.translatable(key), getMessage(), value, active, isHoveredOrFocused());
        }
    }

    /**
     * Panel drawing goes through RewindWidgets, which applies the current style.
     */
    private static void drawOutlinedBox(GuiGraphics graphics, int x, int y,
                                        int width, int height, int border, int inside) {
        RewindWidgets.panel(graphics, x, y, width, height, border, inside);
    }
}
