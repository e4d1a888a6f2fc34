/*
 * Keeps every placed model for a level in one SavedData keyed by model UUID, alongside side tables
 * for 27-slot storage containers, jukebox records, door states, viewer counts and a bounded undo
 * history per acting player. put, delete, undo and retire change the model map and bump revision;
 * put, delete and undo then go through changed to drop side data the new function cannot hold. put
 * and delete append Edit entries, and undo pops them. Door changes bump runtimeRevision instead.
 * m_7176_ writes all tables into one tag, and load rebuilds them, skipping entries that no longer
 * match a model of the right kind.
 */
package com.drarevel.rewind.model;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved models with per-player edit history, model storage, jukebox records and door state. */
public final class ModelSavedData extends SavedData {
    /**
     * Each player keeps at most 64 edits, and at most 128 players have a history; record evicts
     * the oldest edit and the earliest-added player.
     */
    private static final int HISTORY_LIMIT = 64, PLAYERS_LIMIT = 128;
    /**
     * Insertion order means models() and the saved list follow placement order, so load's
     * MAX_MODELS cap keeps the earliest entries.
     */
    private final Map<UUID, ModelCuboid> models = new LinkedHashMap<>();
    private final Map<UUID, Deque<Edit>> histories = new LinkedHashMap<>();
    /**
     * Filled lazily by inventory, which refuses ids that are not current storage models.
     */
    private final Map<UUID, SimpleContainer> inventories = new HashMap<>();
    private final Map<UUID, ModelDoorState> doors = new LinkedHashMap<>();
    private final Map<UUID, ItemStack> records = new HashMap<>();
    /** Number of players currently viewing each storage model. */
    private final Map<UUID, Integer> viewers = new HashMap<>();
    /**
     * Counts only door-state changes and is never written by m_7176_, so it restarts at 0 on each
     * load.
     */
    private long runtimeRevision;
    /**
     * The last stamp handed out; load raises it to at least the highest loaded model stamp, so new
     * stamps keep rising past saved ones.
     */
    private long revision;

    /**
     * Ids nobody is viewing have no entry and report 0.
     */
    public int viewers(UUID id) { return viewers.getOrDefault(id, 0); }

    /** Converts a model whose function is no longer supported, moving recovered items into a chest. */
    public void retire(ModelCuboid old, List<ItemStack> recovered) {
        // Supported kinds are left untouched, and nothing is marked dirty.
        ModelFunction.Kind kind = old.function().kind();
        if (kind.supported()) return;
        // Drawers, furnaces and jukeboxes become chests so their items stay reachable; any other
        // unsupported kind becomes a NONE-function model.
        boolean storage = kind == ModelFunction.Kind.DRAWER || kind == ModelFunction.Kind.FURNACE
                || kind == ModelFunction.Kind.JUKEBOX;
        ModelCuboid next = old.behavior(ModelFunction.defaults(
                storage ? ModelFunction.Kind.CHEST : ModelFunction.Kind.NONE));
        // Rebuilt with a fresh revision stamp, the same way put stamps models.
        next = new ModelCuboid(next.id(), next.owner(), revision += 1, next.position(),
                next.rotation(), next.size(), next.material(), next.mesh(), next.collision(),
                next.function(), next.animation()); models.put(next.id(), next);
        // inventory(old.id()) does not throw here because the map already holds the chest version.
        // Each non-empty recovered stack is copied into the lowest free slot of the 27. When none
        // is free, an exception ends the method.
        if (storage) { SimpleContainer inv = inventory(old.id());
            for (ItemStack s : recovered) if (!s.m_41619_()) {
                int slot = 0; while (slot < 27 && !inv.m_8020_(slot).m_41619_()) slot++;
                if (slot >= 27) throw new IllegalStateException("Migration storage full");
                inv.m_6836_(slot, s.m_41777_());
            }
        }
        // Clearing the door through door() also bumps runtimeRevision.
        records.remove(old.id()); door(old.id(), null);
        // Every player's history loses its entries for this id, so no undo can bring back the
        // retired kind.
        for (Deque<Edit> history : histories.values()) history.removeIf(e -> e.id().equals(old.id()));
        m_77762_();
    }
    /**
     * before is null for a creation and after is null for a deletion, so id() reads whichever side
     * exists.
     */
    public record Edit(ModelCuboid before, ModelCuboid after) { public UUID id() { return after != null ? after.id() : before.id(); } }
    /**
     * Returns the level's single instance stored under this key, built empty through the
     * constructor when nothing is saved yet.
     */
    public static ModelSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(ModelSavedData::load, ModelSavedData::new, "blockecho_models_v1");
    }
    public long revision() { return revision; }
    public Collection<ModelCuboid> models() { return Collections.unmodifiableCollection(models.values()); }
    public ModelCuboid get(UUID id) { return models.get(id); }
    public long runtimeRevision() { return runtimeRevision; }
    public Map<UUID, ModelDoorState> doors() { return Collections.unmodifiableMap(doors); }
    /**
     * A null state removes the entry; either way runtimeRevision rises and the data is marked
     * dirty.
     */
    public void door(UUID id, ModelDoorState state) {
        if (state == null) doors.remove(id); else doors.put(id, state);
        runtimeRevision++; m_77762_();
    }
    /**
     * A stored door state replaces the model's own animation when computing the pose at this tick.
     */
    public ModelCuboid effective(ModelCuboid model, double tick) {
        ModelDoorState state = doors.get(model.id());
        return state == null ? model.animation().pose(model, tick) : state.pose(model, tick);
    }
    /**
     * Hands out a copy, so callers cannot change the stored stack; ids with no record yield a copy
     * of ItemStack.f_41583_.
     */
    public ItemStack record(UUID id) { return records.getOrDefault(id, ItemStack.f_41583_).m_41777_(); }
    /**
     * Stores a one-item copy; the trailing m_77762_ runs in both branches because the else covers
     * only the put.
     */
    public void record(UUID id, ItemStack stack) {
        if (stack.m_41619_()) records.remove(id);
        else records.put(id, stack.m_255036_(1)); m_77762_();
    }
    /** Whether the model holds stored items or a record. */
    public boolean hasContents(UUID id) {
        SimpleContainer inventory = inventories.get(id);
        // && binds tighter than ||, so this is true when an existing inventory is non-empty or a
        // record is stored.
        return inventory != null && !inventory.m_7983_() || !record(id).m_41619_();
    }
    /** Whether replacing the model with next keeps its stored items and record reachable. */
    public boolean canReplace(UUID id, ModelCuboid next) {
        SimpleContainer inv = inventories.get(id);
        // Both halves must hold: stored items need next to be a storage kind, and a record needs
        // next to be a jukebox. Example: a jukebox holding a record fails when replaced by a
        // chest, and deletion (next null) passes only when both are empty.
        return (inv == null || inv.m_7983_() || (next != null && next.function().kind().storage()))
                && (record(id).m_41619_() || next != null && next.function().kind() == ModelFunction.Kind.JUKEBOX);
    }
    public SimpleContainer inventory(UUID id) {
        ModelCuboid model = models.get(id);
        // Accepts only ids whose current model is a storage kind; each id then gets one container
        // that is reused until changed drops it.
        if (model == null || !model.function().kind().storage()) throw new IllegalStateException("Not model storage");
        return inventories.computeIfAbsent(id, ignored -> new SimpleContainer(27) {
            // Opening adds one viewer; closing subtracts one and removes the entry once the count
            // would fall to 0.
            @Override public void m_5856_(Player p) { super.m_5856_(p); viewers.merge(id, 1, Integer::sum); }
            @Override public void m_5785_(Player p) { super.m_5785_(p); viewers.computeIfPresent(id, (__, n) -> n <= 1 ? null : n - 1); }
            // Any content change in the container marks the whole saved data dirty.
            @Override public void m_6596_() { super.m_6596_(); ModelSavedData.this.m_77762_(); }
            // The container stays usable only while it is still the one held for this id by the
            // data of the player's level, the model is still storage, both player checks pass, and
            // the player's position lies inside the model bounds grown by ModelInteractions.REACH.
            @Override public boolean m_6542_(Player player) {
                ModelCuboid current = models.get(id);
                return player.m_9236_() instanceof ServerLevel level
                        && get(level) == ModelSavedData.this && inventories.get(id) == this
                        && current != null && current.function().kind().storage()
                        && !player.m_5833_() && player.m_6084_()
                        && current.bounds().m_82400_(ModelInteractions.REACH).m_82390_(player.m_20182_());
            }
        });
    }
    /**
     * put, delete and undo check canReplace first, so the container or record dropped here is
     * empty at that point; door state is cleared on every change.
     */
    private void changed(UUID id, ModelCuboid next) {
        if (next == null || !next.function().kind().storage()) inventories.remove(id);
        if (next == null || next.function().kind() != ModelFunction.Kind.JUKEBOX) records.remove(id);
        door(id, null);
    }
    /**
     * Newest edits sit at the tail.
     */
    public Edit undoEntry(UUID player) { Deque<Edit> h = histories.get(player); return h == null ? null : h.peekLast(); }
    /**
     * Replacing an existing id is allowed even at MAX_MODELS; only new ids hit the limit. The
     * stored copy gets the next revision stamp and becomes the edit's after value.
     */
    public ModelCuboid put(UUID actor, ModelCuboid model) {
        if (!model.valid() || model.id().equals(ModelCuboid.NONE)) throw new IllegalArgumentException("invalid");
        ModelCuboid before = models.get(model.id());
        if (!canReplace(model.id(), model)) throw new IllegalStateException("storage_not_empty");
        if (before == null && models.size() >= ModelCuboid.MAX_MODELS) throw new IllegalStateException("limit");
        ModelCuboid after = new ModelCuboid(model.id(), model.owner(), revision += 1, model.position(), model.rotation(),
                model.size(), model.material(), model.mesh(), model.collision(), model.function(), model.animation());
        // This record call is the private history overload, not the jukebox setter.
        models.put(after.id(), after); changed(after.id(), after); record(actor, new Edit(before, after)); m_77762_(); return after;
    }
    public void delete(UUID actor, UUID id) {
        if (!canReplace(id, null)) throw new IllegalStateException("storage_not_empty");
        // Unknown ids return before any history entry is made; the removed model keeps its old
        // stamp.
        ModelCuboid before = models.remove(id); if (before == null) return; changed(id, null); revision++;
        record(actor, new Edit(before, null)); m_77762_();
    }
    public boolean canUndo(UUID actor) {
        // A deletion's after is null, so undoing it is allowed only while the id is still absent;
        // otherwise the stored model must still equal after.
        Edit e = undoEntry(actor); return e != null && Objects.equals(models.get(e.id()), e.after);
    }
    public UUID undo(UUID actor) {
        Edit e = undoEntry(actor); if (e == null || !canUndo(actor)) return ModelCuboid.NONE;
        // Restoring a deleted model counts against MAX_MODELS; every refusal returns NONE and
        // leaves the history untouched.
        if (e.before != null && e.after == null && models.size() >= ModelCuboid.MAX_MODELS)
            return ModelCuboid.NONE;
        if (!canReplace(e.id(), e.before)) return ModelCuboid.NONE;
        // Undo records no new edit, so an undone change cannot be redone and the next undo reaches
        // the previous edit.
        if (e.before == null) models.remove(e.id()); else models.put(e.id(), e.before);
        changed(e.id(), e.before); histories.get(actor).removeLast();
        revision++; m_77762_(); return e.id();
    }
    private void record(UUID actor, Edit edit) {
        // A new actor beyond 128 histories evicts the first key in insertion order.
        if (!histories.containsKey(actor) && histories.size() >= PLAYERS_LIMIT)
            histories.remove(histories.keySet().iterator().next());
        Deque<Edit> history = histories.computeIfAbsent(actor, ignored -> new ArrayDeque<>());
        history.addLast(edit);
        while (history.size() > HISTORY_LIMIT) history.removeFirst();
    }
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("revision", revision); ListTag objects = new ListTag();
        models.values().forEach(m -> objects.add(m.save())); tag.m_128365_("models", objects);
        ListTag users = new ListTag(); histories.forEach((id, history) -> {
            CompoundTag user = new CompoundTag(); user.m_128362_("player", id); ListTag edits = new ListTag();
            for (Edit edit : history) { CompoundTag t = new CompoundTag(); if (edit.before != null) t.m_128365_("before", edit.before.save());
                if (edit.after != null) t.m_128365_("after", edit.after.save()); edits.add(t); }
            user.m_128365_("edits", edits); users.add(user);
        }); tag.m_128365_("history", users);
        ListTag storage = new ListTag(); inventories.forEach((id, inventory) -> {
            // Containers whose model has since been removed are skipped, while their items stay in
            // memory.
            if (!models.containsKey(id)) return;
            CompoundTag t = new CompoundTag(); t.m_128362_("id", id); ListTag items = new ListTag();
            for (int slot = 0; slot < 27; slot++) { ItemStack stack = inventory.m_8020_(slot);
                // Only non-empty slots are written, each tagged with its slot index so load can
                // put it back in place.
                if (!stack.m_41619_()) { CompoundTag item = stack.m_41739_(new CompoundTag()); item.m_128405_("slot", slot); items.add(item); } }
            t.m_128365_("items", items); storage.add(t);
        }); tag.m_128365_("storage", storage);
        ListTag discs = new ListTag(); records.forEach((id, stack) -> { CompoundTag t = stack.m_41739_(new CompoundTag());
            t.m_128362_("model", id); discs.add(t); }); tag.m_128365_("records", discs);
        ListTag runtime = new ListTag(); doors.forEach((id, state) -> { CompoundTag t = state.save(); t.m_128362_("id", id); runtime.add(t); }); tag.m_128365_("doors", runtime);
        return tag;
    }
    public static ModelSavedData load(CompoundTag tag) {
        // Each section is capped: MAX_MODELS models, 128 players, the last 64 edits each, and 512
        // stores, doors and records.
        ModelSavedData data = new ModelSavedData(); data.revision = Math.max(0L, tag.m_128454_("revision"));
        // 10 is the compound tag type id
        ListTag objects = tag.m_128437_("models", 10); int limit = Math.min(objects.size(), ModelCuboid.MAX_MODELS);
        for (int i = 0; i < limit; i++) { ModelCuboid m = ModelCuboid.load(objects.m_128728_(i));
            if (m != null) { data.models.put(m.id(), m); data.revision = Math.max(data.revision, m.stamp()); } }
        ListTag users = tag.m_128437_("history", 10); int users_n = Math.min(users.size(), PLAYERS_LIMIT);
        for (int i = 0; i < users_n; i++) { CompoundTag user = users.m_128728_(i);
            if (!user.m_128403_("player")) continue; ListTag edits = user.m_128437_("edits", 10);
            // Starting at size minus 64 keeps the newest edits, matching the in-memory limit.
            for (int j = Math.max(0, edits.size() - HISTORY_LIMIT); j < edits.size(); j++) {
                CompoundTag edit = edits.m_128728_(j); ModelCuboid before = ModelCuboid.load(edit.m_128469_("before"));
                ModelCuboid after = ModelCuboid.load(edit.m_128469_("after"));
                // An edit is kept only if each side present in the tag loads, at least one side
                // exists, and both sides share an id.
                if ((!edit.m_128441_("before") || before != null) && (!edit.m_128441_("after") || after != null)
                        && (before != null || after != null)
                        && (before == null || after == null || before.id().equals(after.id())))
                    data.record(user.m_128342_("player"), new Edit(before, after)); } }
        ListTag storage = tag.m_128437_("storage", 10); int stores = Math.min(storage.size(), 512);
        for (int i = 0; i < stores; i++) { CompoundTag t = storage.m_128728_(i); if (!t.m_128403_("id")) continue; UUID id = t.m_128342_("id");
            // A second storage entry for the same id is ignored; inventory() cannot throw here
            // because the model was just checked to be storage.
            ModelCuboid m = data.get(id); if (m == null || !m.function().kind().storage() || data.inventories.containsKey(id)) continue;
            SimpleContainer container = data.inventory(id); ListTag items = t.m_128437_("items", 10); int count = Math.min(items.size(), 27);
            for (int j = 0; j < count; j++) { CompoundTag item = items.m_128728_(j); int slot = item.m_128451_("slot");
                // Items go only into their recorded slot within 0..26 and only while it is free,
                // so of two items naming one slot the first wins.
                if (slot >= 0 && slot < 27 && container.m_8020_(slot).m_41619_()) container.m_6836_(slot, ItemStack.m_41712_(item)); } }
        ListTag runtime = tag.m_128437_("doors", 10); int doors_n = Math.min(runtime.size(), 512);
        for (int i = 0; i < doors_n; i++) { CompoundTag t = runtime.m_128728_(i); if (!t.m_128403_("id")) continue; UUID id = t.m_128342_("id");
            ModelCuboid m = data.get(id); ModelDoorState state = ModelDoorState.load(t);
            // Door state survives only for moving kinds with a state that loads.
            if (m != null && m.function().kind().moving() && state != null) data.doors.put(id, state); }
        ListTag discs = tag.m_128437_("records", 10); int disc_n = Math.min(discs.size(), 512);
        for (int i = 0; i < disc_n; i++) { CompoundTag t = discs.m_128728_(i); if (!t.m_128403_("model")) continue;
            UUID id = t.m_128342_("model"); ModelCuboid m = data.get(id); ItemStack stack = ItemStack.m_41712_(t);
            // Only jukebox models keep a record, and only a RecordItem; putIfAbsent keeps the
            // first entry per model.
            if (m != null && m.function().kind() == ModelFunction.Kind.JUKEBOX
                    && stack.m_41720_() instanceof RecordItem) data.records.putIfAbsent(id, stack.m_255036_(1)); }
        data.m_77760_(false); return data;
    }
}
