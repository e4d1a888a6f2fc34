package com.drarevel.rewind.history;

import com.drarevel.rewind.config.RewindConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The server's modpack protection: blocks a rewind must never remove or place, taken from the
 * protection lists of the server config. Clients cannot change these lists, so every preview and
 * every apply goes through this filter.
 */
public final class RewindProtectionRules {
    private RewindProtectionRules() {
    }

    /**
     * Splits the transaction's changes into allowed and blocked ones. A change is blocked when the
     * block at its position, or the block it would write there, is protected. The position is
     * tested even when its state does not change, so an unchanged protected block is blocked too.
     * An unloaded position is judged by the state the change expects there, so the check never
     * loads a chunk. With all three lists empty every change is allowed.
     */
    public static Result filter(RewindTransaction transaction, ServerLevel level, boolean undo) {
        Rules rules = Rules.fromConfig();
        if (rules.isEmpty()) {
            return new Result(false, 0, transaction.changes(), null);
        }
        List<BlockChange> allowed = new ArrayList<>();
        Violation firstViolation = null;
        int blocked = 0;
        for (BlockChange change : transaction.changes()) {
            BlockPos pos = change.pos();
            BlockState current = level.hasChunkAt(pos) ? level.getBlockState(pos) : change.expectedState(undo);
            Violation violation = rules.check(pos, current);
            if (violation == null) {
                violation = rules.check(pos, change.targetState(undo));
            }
            if (violation == null) {
                allowed.add(change);
                continue;
            }
            blocked++;
            if (firstViolation == null) {
                firstViolation = violation;
            }
        }
        return new Result(blocked > 0 && allowed.isEmpty(), blocked, List.copyOf(allowed), firstViolation);
    }

    /**
     * allowed keeps the permitted changes in their original order. firstViolation is the first
     * blocked change, or null when nothing was blocked; it is always set when allBlocked is true.
     */
    public record Result(boolean allBlocked, int blockedCount, List<BlockChange> allowed, Violation firstViolation) {
    }

    /**
     * The protected block found at pos: its registry id, its state id for the client's display,
     * and the rule that protects it, such as "block minecraft:bedrock", "tag #minecraft:logs" or
     * "mod create".
     */
    public record Violation(String blockId, BlockPos pos, int stateId, String rule) {
    }

    /**
     * The config lists, parsed once per filter call. Entries that do not parse are ignored; the
     * config validators already reject them.
     */
    private record Rules(Set<ResourceLocation> blocks, List<TagKey<Block>> tags, Set<String> mods) {
        private static Rules fromConfig() {
            Set<ResourceLocation> blocks = new HashSet<>();
            for (String entry : RewindConfig.EXCLUDED_BLOCKS.get()) {
                ResourceLocation id = ResourceLocation.tryParse(entry.strip());
                if (id != null) blocks.add(id);
            }
            List<TagKey<Block>> tags = new ArrayList<>();
            for (String entry : RewindConfig.EXCLUDED_BLOCK_TAGS.get()) {
                String text = entry.strip();
                // "#minecraft:logs" and "minecraft:logs" name the same tag.
                ResourceLocation id = ResourceLocation.tryParse(text.startsWith("#") ? text.substring(1) : text);
                if (id != null) tags.add(TagKey.create(Registries.BLOCK, id));
            }
            Set<String> mods = new HashSet<>();
            for (String entry : RewindConfig.EXCLUDED_MODS.get()) {
                if (!entry.isBlank()) mods.add(entry.strip());
            }
            return new Rules(blocks, tags, mods);
        }

        private boolean isEmpty() {
            return blocks.isEmpty() && tags.isEmpty() && mods.isEmpty();
        }

        /**
         * The rule protecting this state, or null. Air is never protected: it is the absence of a
         * block, and a rule for the minecraft namespace would otherwise block every placement into
         * air and every removal of a modded block.
         */
        private Violation check(BlockPos pos, BlockState state) {
            if (state.isAir()) {
                return null;
            }
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            String rule = null;
            if (blocks.contains(id)) {
                rule = "block " + id;
            } else if (mods.contains(id.getNamespace())) {
                rule = "mod " + id.getNamespace();
            } else {
                for (TagKey<Block> tag : tags) {
                    if (state.is(tag)) {
                        rule = "tag #" + tag.location();
                        break;
                    }
                }
            }
            return rule == null ? null : new Violation(id.toString(), pos.immutable(), Block.getId(state), rule);
        }
    }
}
