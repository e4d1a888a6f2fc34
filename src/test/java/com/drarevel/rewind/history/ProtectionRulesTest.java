/*
 * Checks the three server protection lists (block ids, block tags and mod namespaces), both
 * through real undo key presses and by calling RewindProtectionRules.filter directly. A test block
 * is registered under the create namespace so the mod rule has a non-vanilla block to match. Every
 * list is emptied before each test and between cases, and the config is changed through the host.
 */
package com.drarevel.rewind.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarevel.rewind.config.RewindConfig;

import host.RewindHost;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server's protection lists: what an undo may not touch, by block id, block tag or mod namespace. */
class ProtectionRulesTest {
    private static RewindHost host;
    private static Block shaft;

    @BeforeAll
    static void start() {
        host = new RewindHost(new PrintStream(OutputStream.nullOutputStream()));
        // Registers create:shaft directly in the block registry so the mod namespace rule can be
        // checked against it.
        shaft = ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).register(ResourceLocation.parse("create:shaft"),
                new Block(BlockBehaviour.Properties.of()));
        host.tick(1);
        host.op(true);
        host.mode(GameType.CREATIVE);
    }

    @BeforeEach
    void emptyLists() {
        // Empties all three lists; the test body also calls this between rule kinds.
        List.of("excludedBlocks", "excludedBlockTags", "excludedMods").forEach(l -> host.config("protection." + l, "[]"));
    }

    /** The visible HUD text once its slide-in (wall-clock) has run. */
    private static String hud() {
        return host.hud().stream().filter(t -> t.visible()).map(t -> t.text()).collect(Collectors.joining(" "));
    }

    /**
     * Without confirm, the HUD shows the preview or a refusal after 2 ticks; with confirm, 20 more
     * ticks let the rewind finish.
     */
    private static String undo(boolean confirm) throws InterruptedException {
        host.key("key.rewind.undo");
        host.tick(2);
        if (!confirm) return hud();
        host.key("key.rewind.confirm");
        host.tick(20);
        return hud();
    }

    private static BlockState at(int x) {
        return host.player.level().getBlockState(new BlockPos(x, 65, 2));
    }

    @Test
    void undoSkipsProtectedBlocksRefusesWhenAllAreAndAnEmptyListProtectsNothing() throws Exception {
        host.place(new BlockPos(2, 65, 2), "minecraft:oak_log");
        host.place(new BlockPos(3, 65, 2), "minecraft:stone");
        host.tick(40);
        // The tag protects the oak log, so undoing the two placements rewinds only the stone.
        host.config("protection.excludedBlockTags", "[#minecraft:logs]");
        assertTrue(undo(true).contains("Rewound 1 blocks (Air) · skipped 1 protected"), host.hudTexts.toString());
        assertTrue(at(2).is(Blocks.OAK_LOG) && at(3).isAir());

        host.place(new BlockPos(4, 65, 2), "minecraft:bedrock");
        host.tick(40);
        host.config("protection.excludedBlocks", "[\"minecraft:bedrock\"]");
        // When every block is protected, undo refuses before any confirm and names the block, its
        // position and the rule.
        assertEquals("minecraft:bedrock at 4, 65, 2 is protected by a server rule", undo(false));
        host.config("protection.excludedBlocks", "[]");
        // With the list empty again, the same entry undoes.
        assertTrue(undo(true).contains("Rewound"));
        assertTrue(at(4).isAir());
    }

    private static BlockChange change(int x, Block before, Block after) {
        return new BlockChange(new BlockPos(x, 65, 10), before.defaultBlockState(), null, after.defaultBlockState(), null);
    }

    /** Filters an undo of these changes, with each one's after-state set in the world first. */
    private static RewindProtectionRules.Result filter(BlockChange... changes) {
        ServerLevel level = host.server.overworld();
        // Writing each after-state first puts the block the filter inspects into the world.
        for (BlockChange c : changes) level.setBlock(c.pos(), c.afterState(), Block.UPDATE_ALL);
        return RewindProtectionRules.filter(
                RewindTransaction.create(level, RewindTransaction.Type.MULTI_PLACE, List.of(changes), BlockPos.ZERO), level, true);
    }

    /** The x of each change the filter left out. */
    private static List<Integer> blocked(RewindProtectionRules.Result result, BlockChange... changes) {
        List<Integer> blocked = new ArrayList<>();
        // A change counts as blocked when it is missing from the allowed list.
        for (BlockChange c : changes) if (!result.allowed().contains(c)) blocked.add(c.pos().getX());
        return blocked;
    }

    @Test
    void eachRuleKindProtectsTheBlockThereOrTheOneAnUndoWouldWriteBack() {
        // bedrock sits in the world, brokenBedrock would be written back, wool would be written
        // back over stone, and unloaded lies far out at x 9000.
        BlockChange bedrock = change(0, Blocks.AIR, Blocks.BEDROCK), brokenBedrock = change(1, Blocks.BEDROCK, Blocks.AIR),
                log = change(2, Blocks.AIR, Blocks.OAK_LOG), wool = change(3, Blocks.RED_WOOL, Blocks.STONE),
                createShaft = change(4, Blocks.AIR, shaft), stone = change(5, Blocks.AIR, Blocks.STONE),
                unloaded = new BlockChange(new BlockPos(9000, 65, 0), Blocks.AIR.defaultBlockState(), null,
                        Blocks.BEDROCK.defaultBlockState(), null);
        BlockChange[] all = {bedrock, brokenBedrock, log, wool, createShaft, stone, unloaded};
        // Empty lists block nothing and keep every change.
        RewindProtectionRules.Result none = filter(all);
        assertEquals(List.of(all), none.allowed());
        assertEquals(0, none.blockedCount());

        host.config("protection.excludedBlocks", "[minecraft:bedrock]");
        RewindProtectionRules.Result result = filter(all);
        // Bedrock is matched by the block at x 0, by the restored before-state at x 1, and at x
        // 9000.
        assertEquals(List.of(0, 1, 9000), blocked(result, all), "bedrock there, written back, or expected in an unloaded chunk");
        // The first violation carries the block id, position, state id and rule text.
        assertEquals(new RewindProtectionRules.Violation("minecraft:bedrock", bedrock.pos(), Block.getId(Blocks.BEDROCK.defaultBlockState()),
                "block minecraft:bedrock"), result.firstViolation());
        assertEquals(List.of(log, wool, createShaft, stone), result.allowed(), "order is kept");

        emptyLists();
        host.config("protection.excludedBlockTags", "[minecraft:logs, minecraft:wool]");
        // The logs tag matches the oak log at x 2, and the wool tag matches the red wool undo
        // would restore at x 3.
        assertEquals(List.of(2, 3), blocked(result = filter(all), all));
        // The log comes first in input order, so the first violation reports the tag rule, written
        // with its hash.
        assertEquals("tag #minecraft:logs", result.firstViolation().rule());

        emptyLists();
        host.config("protection.excludedMods", "[create]");
        assertEquals(List.of(4), blocked(result = filter(all), all));
        assertEquals("mod create", result.firstViolation().rule());
        // The minecraft namespace covers bedrock, log and stone, so all three are blocked.
        host.config("protection.excludedMods", "[minecraft]");
        RewindProtectionRules.Result allVanilla = filter(bedrock, log, stone);
        assertTrue(allVanilla.allBlocked() && allVanilla.allowed().isEmpty());
        assertEquals(3, allVanilla.blockedCount());
        // The shaft's before-state is air, which stays allowed even with minecraft excluded.
        assertFalse(filter(createShaft).allBlocked(), "air written back is never protected");
    }

    @Test
    void aLeadingHashNamesTheSameTagButIsNoBlockId() {
        BlockChange log = change(2, Blocks.AIR, Blocks.OAK_LOG);
        // A quoted tag with a leading hash is kept as given and still matches logs.
        host.config("protection.excludedBlockTags", "['#minecraft:logs']");
        assertEquals(List.of("#minecraft:logs"), RewindConfig.EXCLUDED_BLOCK_TAGS.get());
        assertTrue(filter(log).allBlocked());
        host.config("protection.excludedBlocks", "[#minecraft:oak_log]");
        // The config removes a block id that starts with a hash.
        assertEquals(List.of(), RewindConfig.EXCLUDED_BLOCKS.get(), "the config corrects a '#' block id");
        host.config("protection.excludedMods", "[Create]");
        // An uppercase namespace is removed from the mod list.
        assertEquals(List.of(), RewindConfig.EXCLUDED_MODS.get());
    }
}
