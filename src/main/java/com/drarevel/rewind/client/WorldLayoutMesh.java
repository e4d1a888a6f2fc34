/*
 * Turns a captured cell list into GPU vertex buffers, one per render type, with each block
 * expanded into a factor³ cube of copies. rebuild resets everything and prepares the expanded
 * cells. Repeated buildFrame calls then tessellate them in small, time-limited batches. When the
 * last cell is reached, each builder is uploaded to a static VertexBuffer and complete is set.
 * draw renders whatever meshes exist, and close frees them so rebuild can start over.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.drarevel.rewind.history.WorldLayoutTransform;
import com.drarevel.rewind.network.WorldLayoutStateS2C;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class WorldLayoutMesh implements AutoCloseable {
    /**
     * Builders are created lazily per render type during tessellation; the insertion order becomes
     * the draw order.
     */
    private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
    private final Map<RenderType, VertexBuffer> meshes = new LinkedHashMap<>();
    private List<WorldLayoutStateS2C.Cell> cells = List.of();
    private Set<BlockPos> positions = Set.of(), solid = Set.of();
    /**
     * cursor is the index of the next cell to tessellate and persists across frames.
     */
    private int cursor, scale = 1;
    private boolean complete;

    int scale() { return scale; }
    boolean complete() { return complete; }

    void rebuild(List<WorldLayoutStateS2C.Cell> captured, BlockPos min, int factor) {
        close(); scale = factor;
        List<WorldLayoutStateS2C.Cell> expanded = new ArrayList<>();
        Set<BlockPos> all = new HashSet<>(), cubes = new HashSet<>();
        for (WorldLayoutStateS2C.Cell cell : captured) {
            // Positions become relative to min, so the scaled copies start at the origin.
            BlockPos local = cell.pos().m_121996_(min);
            BlockState state = Block.m_49803_(cell.stateId());
            boolean cube = WorldLayoutTransform.scalable(state) && state.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            for (int x = 0; x < factor; x++) for (int y = 0; y < factor; y++) for (int z = 0; z < factor; z++) {
                // With factor 2, local (1,0,2) fills x 2–3, y 0–1, z 4–5.
                BlockPos p = new BlockPos(local.m_123341_() * factor + x, local.m_123342_() * factor + y, local.m_123343_() * factor + z);
                expanded.add(new WorldLayoutStateS2C.Cell(p, cell.stateId())); all.add(p); if (cube) cubes.add(p);
            }
        }
        // drop solid cubes that are fully enclosed by other solid cubes
        cells = expanded.stream().filter(c -> !cubes.contains(c.pos()) || Arrays.stream(Direction.values()).anyMatch(d -> !cubes.contains(c.pos().m_121945_(d)))).toList();
        // positions keeps every expanded cell, including culled ones, so the special renderer sees
        // the full neighbourhood.
        positions = all; solid = cubes;
    }

    void buildFrame() {
        if (complete) return;
        // spend at most ~3 ms per frame tessellating
        long deadline = System.nanoTime() + 3_000_000L;
        Minecraft mc = Minecraft.m_91087_(); PoseStack pose = new PoseStack();
        MultiBufferSource output = type -> builders.computeIfAbsent(type, t -> { BufferBuilder b = new BufferBuilder(4096); b.m_166779_(t.m_173186_(), t.m_110508_()); return b; });
        // At most 128 cells run per call. The first cell always runs even past the deadline, so
        // each frame makes progress.
        for (int processed = 0; cursor < cells.size() && processed++ < 128 && (processed == 1 || System.nanoTime() < deadline); ) {
            WorldLayoutStateS2C.Cell cell = cells.get(cursor++); BlockState state = Block.m_49803_(cell.stateId()); BlockPos p = cell.pos();
            // When the special renderer reports that it drew the cell, the default block rendering
            // is skipped.
            if (RewindSpecialBlockRenderer.render(state, p, positions, pose, output, 15728880, OverlayTexture.f_118083_, Vec3.f_82478_, 1.0F, 0.0F)) continue;
            pose.m_85836_(); pose.m_252880_(p.m_123341_(), p.m_123342_(), p.m_123343_());
            mc.m_91289_().m_110912_(state, pose, output, 15728880, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
        // Partial builders are kept until a later frame finishes the remaining cells.
        if (cursor < cells.size()) return;
        for (var entry : builders.entrySet()) {
            VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vbo.m_85921_(); vbo.m_231221_(entry.getValue().m_231175_()); meshes.put(entry.getKey(), vbo);
        }
        // Cell data is dropped once uploaded; only the meshes remain.
        VertexBuffer.m_85931_(); builders.clear(); cells = List.of(); positions = solid = Set.of(); complete = true;
    }

    void draw(Matrix4f pose, Matrix4f projection) {
        for (var entry : meshes.entrySet()) {
            // Each render type sets up its state around its own buffer's draw and clears it
            // afterwards.
            RenderType type = entry.getKey(); type.m_110185_(); entry.getValue().m_85921_();
            entry.getValue().m_253207_(pose, projection, RenderSystem.getShader());
            VertexBuffer.m_85931_(); type.m_110188_();
        }
    }

    @Override public void close() {
        meshes.values().forEach(VertexBuffer::close); meshes.clear();
        // Builders left mid-build by an interrupted rebuild are ended and their output released
        // before being discarded.
        for (BufferBuilder builder : builders.values()) if (builder.m_85732_()) builder.m_231175_().m_231200_();
        builders.clear(); cells = List.of(); positions = solid = Set.of(); cursor = 0; complete = false;
    }
}
