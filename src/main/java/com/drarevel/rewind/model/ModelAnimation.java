/*
 * Keyframed animation for a model cuboid. The record holds up to eight clips, the index of the
 * active clip, an autoplay flag, a playback speed and a start tick. Each clip has nine channels of
 * keys, sorted by frame. `pose` turns a world tick into a clip frame using the epoch, the speed
 * and the repeat mode, then samples every channel and applies it to the model around the clip's
 * pivot. `save`/`load` use NBT and `write`/`read` use a network buffer, and both loaders finish
 * with `valid()`. Editing methods return new records rather than mutating.
 */
package com.drarevel.rewind.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record ModelAnimation(List<Clip> clips, int active, boolean autoplay, double speed, long epoch) {
    /**
     * `MAX_KEYS` caps the total keys of one clip across all nine channels. `MAX_FRAME` caps a
     * clip's duration. `FPS` sets the length of a new empty clip (3 × 20 = 60 frames).
     */
    public static final int FPS = 20, MAX_FRAME = 6000, MAX_CLIPS = 8, MAX_KEYS = 512, WORLD_KEYS = 8192;

    /**
     * With no clips, active 0, autoplay off, speed 1 and epoch 0, this value passes `valid()`.
     */
    public static final ModelAnimation NONE = new ModelAnimation(List.of(), 0, false, 1, 0);

    public enum Repeat { ONCE, LOOP, PING_PONG }

    public enum Interpolation { LINEAR, SMOOTH, STEP, BEZIER }

    /**
     * The copy keeps later changes to the caller's list out of the record, and `List.copyOf`
     * rejects null clips.
     */
    public ModelAnimation { clips = List.copyOf(clips); }

    // Channels 0-2 are position offsets, 3-5 rotation offsets, 6-8 scale factors.
    private static double limit(int c) { return c < 3 ? 64 : c < 6 ? 36000 : 640; }

    public boolean valid() {
        // An empty animation must have active 0 and autoplay off. Otherwise active must index an
        // existing clip. Speed must be finite and within 0.05 to 4.
        return clips.size() <= MAX_CLIPS && active >= 0 && (clips.isEmpty() ? active == 0 && !autoplay : active < clips.size())
                && Double.isFinite(speed) && speed >= 0.05 && speed <= 4 && epoch >= -120000 && clips.stream().allMatch(Clip::valid);
    }

    /**
     * Returns null when there are no clips, so callers must check before use.
     */
    public Clip selected() { return clips.isEmpty() ? null : clips.get(active); }

    /**
     * Total number of keys over every channel of every clip.
     */
    public int keys() { return clips.stream().flatMap(c -> c.channels.stream()).mapToInt(List::size).sum(); }

    /**
     * With no clips, the clip is added as the first one and active stays 0, so it becomes the
     * selected clip. Otherwise the active slot is overwritten.
     */
    public ModelAnimation replace(Clip clip) {
        var copy = new ArrayList<>(clips);
        if (copy.isEmpty()) copy.add(clip); else copy.set(active, clip);
        return new ModelAnimation(copy, active, autoplay, speed, epoch);
    }

    /**
     * Poses only when autoplay is on, a clip exists, the model is not a collision model and its
     * function kind is NONE; otherwise the model comes back unchanged. Example: tick 130, epoch
     * 100, speed 2 gives 60 frames elapsed, which a 60-frame LOOP clip maps to frame 0.
     */
    public ModelCuboid pose(ModelCuboid model, double tick) {
        var clip = selected();
        return autoplay && clip != null && !model.collision() && model.function().kind() == ModelFunction.Kind.NONE
                ? clip.pose(model, clip.frame((tick - epoch) * speed)) : model;
    }

    /**
     * Enum values are stored by name so `load` can restore them with `valueOf`. Channels are
     * stored in order because a channel's index is its meaning.
     */
    public CompoundTag save() {
        var out = new CompoundTag();
        out.m_128405_("active", active); out.m_128379_("autoplay", autoplay);
        out.m_128347_("speed", speed); out.m_128356_("epoch", epoch);
        var list = new ListTag();
        for (var clip : clips) {
            var tag = new CompoundTag();
            tag.m_128359_("name", clip.name); tag.m_128405_("duration", clip.duration);
            tag.m_128359_("repeat", clip.repeat.name());
            tag.m_128347_("px", clip.pivot.f_82479_); tag.m_128347_("py", clip.pivot.f_82480_); tag.m_128347_("pz", clip.pivot.f_82481_);
            var channels = new ListTag();
            for (var channel : clip.channels) {
                var keys = new ListTag();
                for (var key : channel) {
                    var k = new CompoundTag(); k.m_128405_("frame", key.frame); k.m_128347_("value", key.value);
                    k.m_128359_("curve", key.interpolation.name()); k.m_128347_("in", key.incoming); k.m_128347_("out", key.outgoing); keys.add(k);
                }
                var channel_tag = new CompoundTag(); channel_tag.m_128365_("keys", keys); channels.add(channel_tag);
            }
            tag.m_128365_("channels", channels); list.add(tag);
        }
        out.m_128365_("clips", list); return out;
    }

    public static ModelAnimation load(CompoundTag tag) {
        // An empty tag means no animation was saved.
        if (tag.m_128456_()) return NONE;
        try {
            // Type 10 selects compound entries.
            var list = tag.m_128437_("clips", 10);
            if (list.size() > MAX_CLIPS) return NONE;
            var clips = new ArrayList<Clip>();
            for (int i = 0; i < list.size(); i++) {
                var t = list.m_128728_(i); var channels = t.m_128437_("channels", 10);
                // Anything other than exactly nine channels is rejected.
                if (channels.size() != 9) return NONE;
                var result = new ArrayList<List<Key>>(); int keyCount = 0;
                for (int c = 0; c < 9; c++) {
                    var keys = channels.m_128728_(c).m_128437_("keys", 10);
                    // The running count covers every channel of this clip, so loading stops as
                    // soon as the total passes `MAX_KEYS`.
                    if ((keyCount += keys.size()) > MAX_KEYS) return NONE;
                    var items = new ArrayList<Key>();
                    for (int j = 0; j < keys.size(); j++) {
                        var k = keys.m_128728_(j);
                        // `valueOf` throws `IllegalArgumentException` for an unknown curve name,
                        // and the catch below turns that into NONE.
                        items.add(new Key(k.m_128451_("frame"), k.m_128459_("value"), Interpolation.valueOf(k.m_128461_("curve")), k.m_128459_("in"), k.m_128459_("out")));
                    }
                    result.add(items);
                }
                clips.add(new Clip(t.m_128461_("name"), t.m_128451_("duration"), Repeat.valueOf(t.m_128461_("repeat")), new Vec3(t.m_128459_("px"), t.m_128459_("py"), t.m_128459_("pz")), result));
            }
            var result = new ModelAnimation(clips, tag.m_128451_("active"), tag.m_128471_("autoplay"), tag.m_128459_("speed"), tag.m_128454_("epoch"));
            // The final check covers ranges and key order, which the parsing above does not check.
            return result.valid() ? result : NONE;
        } catch (IllegalArgumentException error) { return NONE; }
    }

    /**
     * The field order must match `read` exactly: header fields, then for each clip its name (at
     * most 32 chars), duration, repeat, pivot and nine size-prefixed channels.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130130_(clips.size()); buf.m_130130_(active); buf.writeBoolean(autoplay);
        buf.writeDouble(speed); buf.writeLong(epoch);
        for (var clip : clips) {
            buf.m_130072_(clip.name, 32); buf.m_130130_(clip.duration); buf.m_130068_(clip.repeat);
            ModelCuboid.writeVector(buf, clip.pivot);
            for (var channel : clip.channels) {
                buf.m_130130_(channel.size());
                for (var key : channel) { buf.m_130130_(key.frame); buf.writeDouble(key.value); buf.m_130068_(key.interpolation); buf.writeDouble(key.incoming); buf.writeDouble(key.outgoing); }
            }
        }
    }

    public static ModelAnimation read(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // The count is bounded before any clip is read, so a bad count cannot start a long loop.
        if (count < 0 || count > MAX_CLIPS) throw new IllegalArgumentException("Animation clip budget");
        int active = buf.m_130242_(); boolean autoplay = buf.readBoolean(); double speed = buf.readDouble(); long epoch = buf.readLong();
        var clips = new ArrayList<Clip>();
        for (int i = 0; i < count; i++) {
            var name = buf.m_130136_(32); int duration = buf.m_130242_(); var repeat = buf.m_130066_(Repeat.class);
            var pivot = ModelCuboid.readVector(buf); var channels = new ArrayList<List<Key>>(); int keys = 0;
            for (int c = 0; c < 9; c++) {
                // The key total is checked before any key of this channel is read. Negative sizes
                // are also rejected.
                int size = buf.m_130242_(); if ((keys += size) > MAX_KEYS || size < 0) throw new IllegalArgumentException("Animation key budget");
                var channel = new ArrayList<Key>();
                for (int j = 0; j < size; j++) channel.add(new Key(buf.m_130242_(), buf.readDouble(), buf.m_130066_(Interpolation.class), buf.readDouble(), buf.readDouble()));
                channels.add(channel);
            }
            clips.add(new Clip(name, duration, repeat, pivot, channels));
        }
        var result = new ModelAnimation(clips, active, autoplay, speed, epoch);
        // Unlike `load`, which falls back to NONE, invalid network data raises an exception.
        if (!result.valid()) throw new IllegalArgumentException("Invalid animation");
        return result;
    }

    /**
     * One keyframe. Its interpolation shapes the segment up to the next key, and the incoming and
     * outgoing tangents are used only by BEZIER segments.
     */
    public record Key(int frame, double value, Interpolation interpolation, double incoming, double outgoing) {
        public boolean valid(int channel, int duration) {
            // Scale channels (6 and up) need a value of at least 0.001, so a sampled scale never
            // reaches zero or goes negative. Tangents share the channel's magnitude limit.
            return frame >= 0 && frame <= duration && Double.isFinite(value) && Math.abs(value) <= limit(channel)
                    && (channel < 6 || value >= 0.001) && interpolation != null && Double.isFinite(incoming) && Double.isFinite(outgoing)
                    && Math.abs(incoming) <= limit(channel) && Math.abs(outgoing) <= limit(channel);
        }
    }

    public record Clip(String name, int duration, Repeat repeat, Vec3 pivot, List<List<Key>> channels) {
        /**
         * Each channel is copied, so edits to the caller's lists cannot change the clip.
         */
        public Clip { channels = channels.stream().map(List::copyOf).toList(); }

        public static Clip empty(String name) {
            // Nine empty channels sample as zero offsets and scale 1.
            return new Clip(name, FPS * 3, Repeat.LOOP, Vec3.f_82478_, IntStream.range(0, 9).mapToObj(i -> List.<Key>of()).toList());
        }

        /**
         * Besides the field bounds, each channel's frames must rise strictly, and the clip's total
         * key count must stay within `MAX_KEYS`.
         */
        public boolean valid() {
            if (name == null || name.isBlank() || name.length() > 32 || name.chars().anyMatch(Character::isISOControl) || duration < 1 || duration > MAX_FRAME || repeat == null
                    || pivot == null || !ModelCuboid.finite(pivot) || pivot.m_82556_() > 256 || channels.size() != 9) return false;
            int count = 0;
            for (int c = 0; c < 9; c++) {
                // Starting at -1 lets the first key sit on frame 0.
                int frame = -1;
                for (var key : channels.get(c)) {
                    if (!key.valid(c, duration) || key.frame <= frame || (++count) > MAX_KEYS) return false;
                    frame = key.frame;
                }
            }
            return true;
        }

        /**
         * Any key on the same frame is replaced, and the list is re-sorted to keep the strict
         * order `valid()` needs. Example: keys at 0 and 20 plus a key at 10 give 0, 10, 20; adding
         * another key at 20 replaces the old one.
         */
        public Clip with(int channel, Key key) {
            var rows = new ArrayList<>(channels); var list = new ArrayList<>(rows.get(channel));
            list.removeIf(item -> item.frame == key.frame); list.add(key); list.sort(Comparator.comparingInt(Key::frame));
            rows.set(channel, List.copyOf(list)); return new Clip(name, duration, repeat, pivot, rows);
        }

        /**
         * Removes keys whose frames are in the set and keeps the order of the rest.
         */
        public Clip without(int channel, Set<Integer> frames) {
            var rows = new ArrayList<>(channels);
            rows.set(channel, rows.get(channel).stream().filter(key -> !frames.contains(key.frame)).toList());
            return new Clip(name, duration, repeat, pivot, rows);
        }

        /**
         * Nothing is rechecked here. Shortening the duration below existing key frames makes
         * `valid()` fail.
         */
        public Clip settings(String clipName, int clipDuration, Repeat repeatMode, Vec3 clipPivot) {
            return new Clip(clipName, clipDuration, repeatMode, clipPivot, channels);
        }

        public boolean keyed() { return channels.stream().anyMatch(channel -> !channel.isEmpty()); }

        /**
         * Bounds the values a channel can reach, starting from its neutral value. For a BEZIER
         * segment the two inner Bézier control points (value ± span × tangent / 3) are included,
         * because the cubic stays inside its control points' hull. The result is clamped to the
         * channel limits.
         */
        private double[] range(int channel) {
            double base = channel < 6 ? 0 : 1;
            var keys = channels.get(channel);
            double lo = base, hi = base;
            for (int i = 0; i < keys.size(); i++) {
                var key = keys.get(i); lo = Math.min(lo, key.value); hi = Math.max(hi, key.value);
                if (i + 1 < keys.size() && key.interpolation == Interpolation.BEZIER) {
                    var next = keys.get(i + 1); double control1 = key.value + (next.frame - key.frame) * key.outgoing / 3;
                    double control2 = next.value - (next.frame - key.frame) * next.incoming / 3;
                    lo = Math.min(lo, Math.min(control1, control2)); hi = Math.max(hi, Math.max(control1, control2));
                }
            }
            return new double[] {Math.max(channel < 6 ? -limit(channel) : 0.001, lo), Math.min(limit(channel), hi)};
        }

        public AABB sweptBounds(ModelCuboid base) {
            // Uses the largest reachable scale on each axis. The radius is the farthest scaled
            // vertex from the pivot, which covers any rotation about the pivot, and the box grows
            // by the reachable position offsets.
            var scale = new Vec3(size(base, 0, range(6)[1]), size(base, 1, range(7)[1]), size(base, 2, range(8)[1]));
            double radius = 0;
            for (var vertex : base.mesh().vertices()) radius = Math.max(radius, vertex.m_82546_(pivot).m_82559_(scale).m_82553_());
            var anchor = base.world(pivot);
            var x = range(0); var y = range(1); var z = range(2);
            return new AABB(anchor.f_82479_ + x[0] - radius, anchor.f_82480_ + y[0] - radius, anchor.f_82481_ + z[0] - radius,
                    anchor.f_82479_ + x[1] + radius, anchor.f_82480_ + y[1] + radius, anchor.f_82481_ + z[1] + radius);
        }

        /**
         * Turns a scale factor into a size, clamped to `MIN_SIZE`, `MAX_SIZE` and `MAX_SIZE`
         * divided by the largest vertex coordinate on that axis (0.5 when there are no vertices).
         * Example: original size 2 and scale 1.5 give 3 when within the limits.
         */
        private static double size(ModelCuboid base, int axis, double scale) {
            double authored = base.mesh().vertices().stream().mapToDouble(vertex -> Math.abs(axis == 0 ? vertex.f_82479_ : axis == 1 ? vertex.f_82480_ : vertex.f_82481_)).max().orElse(.5);
            double original = axis == 0 ? base.size().f_82479_ : axis == 1 ? base.size().f_82480_ : base.size().f_82481_;
            return Math.max(ModelCuboid.MIN_SIZE, Math.min(Math.min(ModelCuboid.MAX_SIZE, ModelCuboid.MAX_SIZE / Math.max(.001, authored)), original * scale));
        }

        public double value(int channel, double current) {
            var keys = channels.get(channel);
            // With no keys the channel rests at its neutral value: offset 0 or scale 1.
            if (keys.isEmpty()) return channel < 6 ? 0 : 1;
            // Before the first key the first value holds, and after the last key the last value
            // holds.
            if (current <= keys.get(0).frame) return keys.get(0).value;
            for (int i = 1; i < keys.size(); i++) {
                var a = keys.get(i - 1); var b = keys.get(i);
                if (current > b.frame) continue;
                // Strictly rising frames keep the span above zero.
                double span = b.frame - a.frame, t = (current - a.frame) / span;
                if (current == b.frame) return b.value;
                // The earlier key's curve decides the segment. Example: keys (0, 0) and (20, 10)
                // at frame 5 give t = 0.25, which yields 2.5 for LINEAR and 1.5625 for SMOOTH,
                // since smoothstep maps 0.25 to 0.15625.
                double value = switch (a.interpolation) {
                    case STEP -> a.value; case SMOOTH -> { t = t * t * (3 - 2 * t); yield a.value + (b.value - a.value) * t; }
                    case BEZIER -> {
                        // Cubic Hermite curve using the keys' outgoing and incoming tangents.
                        double square = t * t, cube = square * t;
                        yield (2 * cube - 3 * square + 1) * a.value + (cube - 2 * square + t) * span * a.outgoing + (-2 * cube + 3 * square) * b.value + (cube - square) * span * b.incoming;
                    } default -> a.value + (b.value - a.value) * t;
                };
                // Curves can overshoot their keys, so the result is clamped to the channel's
                // range.
                return Math.max(channel < 6 ? -limit(channel) : 0.001, Math.min(limit(channel), value));
            }
            return keys.get(keys.size() - 1).value;
        }

        /**
         * Ticks before the epoch count as 0. Example with duration 60: ONCE clamps to 0 to 60;
         * LOOP maps 130 to 10; PING_PONG maps 90 to 120 - 90 = 30.
         */
        public double frame(double tick) {
            return switch (repeat) {
                case ONCE -> Math.min(duration, Math.max(0, tick));
                case LOOP -> Math.max(0, tick) % duration;
                case PING_PONG -> { double cycle = Math.max(0, tick) % (duration * 2); yield cycle <= duration ? cycle : duration * 2 - cycle; }
            };
        }

        /**
         * Offsets add to the base position and rotation, and scale factors become clamped sizes.
         */
        public ModelCuboid pose(ModelCuboid base, double current) {
            var position = base.position().m_82520_(value(0, current), value(1, current), value(2, current));
            var rotation = base.rotation().m_82520_(value(3, current), value(4, current), value(5, current));
            var scale = new Vec3(size(base, 0, value(6, current)), size(base, 1, value(7, current)), size(base, 2, value(8, current)));
            var posed = base.transform(position, rotation, scale);
            // Target: where the unposed pivot lands after only the position offset.
            var target = base.world(pivot).m_82549_(position.m_82546_(base.position()));
            // The second transform shifts the posed model so its pivot reaches the target, which
            // makes rotation and scale act about the pivot.
            return posed.transform(posed.position().m_82549_(target.m_82546_(posed.world(pivot))), rotation, scale);
        }
    }
}
