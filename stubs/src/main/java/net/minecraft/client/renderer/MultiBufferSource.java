// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type; BufferSource counts what each batch draws.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        /** Vertices added since their render type's batch was last ended, by render type name. */
        private final Map<String, Integer> pending = new LinkedHashMap<>();
        /** Vertices drawn by ended batches, by render type name, until the host clears them. */
        private final Map<String, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            pending.putIfAbsent(renderType.name, 0);
            return new CountingConsumer(renderType.name);
        }

        /** Draws every pending batch. */
        public void endBatch() {
            for (String name : pending.keySet()) {
                flush(name);
            }
            pending.clear();
        }

        /** Draws the pending batch of one render type. */
        public void endBatch(RenderType renderType) {
            flush(renderType.name);
            pending.remove(renderType.name);
        }

        private void flush(String name) {
            int count = pending.getOrDefault(name, 0);
            if (count > 0) {
                drawn.merge(name, count, Integer::sum);
            }
        }

        /** Host plumbing: vertices drawn per render type name since the last clear. */
        public Map<String, Integer> drawnVertexCounts() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(drawn));
        }

        /** Host plumbing: starts a new frame's counts; batches never ended are dropped. */
        public void clearDrawnVertexCounts() {
            drawn.clear();
            pending.clear();
        }

        private final class CountingConsumer implements VertexConsumer {
            private final String name;

            private CountingConsumer(String name) {
                this.name = name;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                pending.merge(name, 1, Integer::sum);
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        }
    }
}
