/*
 * Turns a model's mesh, scaled by its size, into one static vertex buffer per surface and draws
 * them with a shader registered at shader-registration time. prepare builds the buffers on first
 * use and caches them by mesh and size, evicting the least recently used entry once the cache
 * grows past 512 entries. draw fetches those buffers and, for each one, picks a texture: a
 * caller-supplied location or the block atlas. It also sets the shader's Untextured and SpriteRect
 * uniforms before drawing. invalidate closes and drops every cached buffer.
 */
package com.drarevel.rewind.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.drarevel.rewind.model.ModelCuboid;
import com.drarevel.rewind.model.ModelMesh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "rewind", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModelSurfaceRenderer {
    /**
     * Set by the callback passed in shaders(); until then it is null and draw returns without
     * drawing.
     */
    private static ShaderInstance shader;
    private record Key(ModelMesh mesh, Vec3 size) {}
    private record Part(VertexBuffer buffer, ModelMesh.Surface surface) {}

    /**
     * Access order is on, so each get moves its entry to the end and the first entry is the least
     * recently used one, which prepare evicts.
     */
    private static final Map<Key, List<Part>> CACHE = new LinkedHashMap<>(32, 0.75f, true);

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("rewind", "model_surface"), DefaultVertexFormat.f_85811_),
                value -> shader = value);
    }

    /**
     * The cache owns every buffer, so each one is closed before the map drops it.
     */
    public static void invalidate() { CACHE.values().forEach(parts -> parts.forEach(part -> part.buffer.close())); CACHE.clear(); }

    /**
     * Scales about the tile centre 0.5. With size 3, unit 0 gives (0 - 0.5) * 3 + 0.5 = -1 and
     * unit 1 gives 2.
     */
    public static double tileCoordinate(double unitCoordinate, double size) { return (unitCoordinate - 0.5) * size + 0.5; }

    public static TextureAtlasSprite sprite(ModelMesh.Surface surface) {
        Minecraft mc = Minecraft.m_91087_();
        Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.m_135820_(surface.block()));
        BlockState state = block.m_49966_();
        BakedModel model = mc.m_91289_().m_110910_(state);
        // Fluid blocks take their texture from the fluid type: still on sides 1 and 6, flowing elsewhere.
        if (!state.m_60819_().m_76178_()) {
            var fluid = IClientFluidTypeExtensions.of(state.m_60819_());
            var texture = surface.side() == 1 || surface.side() == 6 ? fluid.getStillTexture() : fluid.getFlowingTexture();
            if (texture != null) return mc.m_91258_(InventoryMenu.f_39692_).apply(texture);
        }
        // Quads are looked up only for side values below 6, with a fixed seed so the same quad is
        // picked each time. Any RuntimeException there falls through to the model's fallback
        // sprite.
        try {
            if (surface.side() < 6) {
                var quads = model.m_213637_(state, Direction.m_122376_(surface.side()), RandomSource.m_216335_(42));
                if (!quads.isEmpty()) return quads.get(0).m_173410_();
            }
        } catch (RuntimeException ignored) {}
        return model.m_6160_();
    }

    private static Vec3 scaled(Vec3 v, Vec3 size) { return new Vec3(v.f_82479_ * size.f_82479_, v.f_82480_ * size.f_82480_, v.f_82481_ * size.f_82481_); }

    private static List<Part> prepare(ModelCuboid model) {
        Key key = new Key(model.mesh(), model.size());
        List<Part> cached = CACHE.get(key);
        if (cached != null) return cached;
        Map<ModelMesh.Surface, BufferBuilder> builders = new LinkedHashMap<>();
        Map<Integer, List<Vec3>> normals = new HashMap<>();
        // For smooth meshes, first gathers, for every vertex index, the normal of each face that
        // uses it.
        if (model.mesh().smooth()) for (ModelMesh.Face face : model.mesh().faces()) {
            List<Vec3> points = face.indices().stream().map(index -> scaled(model.mesh().vertices().get(index), model.size())).toList();
            // Uses the first three points of the face, so each face needs at least three indices.
            Vec3 normal = points.get(1).m_82546_(points.get(0)).m_82537_(points.get(2).m_82546_(points.get(0))).m_82541_();
            for (int i : face.indices()) normals.computeIfAbsent(i, ignored -> new ArrayList<>()).add(normal);
        }
        for (ModelMesh.Face face : model.mesh().faces()) {
            ModelMesh.Surface s = face.surface();
            // One builder per surface. Insertion order keeps parts in the order their surfaces
            // first appear.
            BufferBuilder builder = builders.computeIfAbsent(s, surface -> { BufferBuilder b = new BufferBuilder(4096); b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85811_); return b; });
            List<Vec3> points = face.indices().stream().map(index -> scaled(model.mesh().vertices().get(index), model.size())).toList();
            Vec3 normal = points.get(1).m_82546_(points.get(0)).m_82537_(points.get(2).m_82546_(points.get(0))).m_82541_();
            // Texture coordinates project each point on u (along the first edge) and v (derived
            // from the normal and u), times the surface's repeat, offset by 0.5.
            Vec3 u = points.get(1).m_82546_(points.get(0)).m_82541_(); Vec3 v = normal.m_82537_(u).m_82541_();
            // Splits the polygon into a fan of n - 2 triangles. A four-point face gives points
            // (0,1,2) and (0,2,3).
            for (int j = 1; j < points.size() - 1; j++) for (int i : new int[]{0, j, j + 1}) {
                Vec3 shading = normal;
                if (model.mesh().smooth()) {
                    Vec3 sum = Vec3.f_82478_;
                    // Only vertex normals whose m_82526_ with this face's normal exceeds 0.5 are
                    // summed. A sharp crease therefore keeps separate shading on each side.
                    for (Vec3 vertexNormal : normals.get(face.indices().get(i))) if (vertexNormal.m_82526_(normal) > 0.5) sum = sum.m_82549_(vertexNormal);
                    // If nothing usable was summed, the flat face normal is kept.
                    if (sum.m_82556_() > 1e-10) shading = sum.m_82541_();
                }
                Vec3 point = points.get(i);
                // Vertex colour is opaque white, so the tint comes only from the shader colour set
                // in draw.
                builder.m_5483_(point.f_82479_, point.f_82480_, point.f_82481_).m_6122_(255, 255, 255, 255)
                        .m_7421_((float) (point.m_82526_(u) * s.repeat() + 0.5), (float) (point.m_82526_(v) * s.repeat() + 0.5))
                        .m_85969_(0xF000F0).m_5601_((float) shading.f_82479_, (float) shading.f_82480_, (float) shading.f_82481_).m_5752_();
            }
        }
        List<Part> parts = new ArrayList<>();
        // Each builder is finished and uploaded into its own static buffer, which stays bound
        // while uploading.
        builders.forEach((partSurface, partBuilder) -> { VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC); buffer.m_85921_(); buffer.m_231221_(partBuilder.m_231175_()); parts.add(new Part(buffer, partSurface)); });
        // Unbinds after all uploads so later rendering does not write into the last buffer.
        VertexBuffer.m_85931_();
        // Evicts before inserting, so the cache settles at 513 entries. The evicted entry's
        // buffers are closed because nothing else holds them.
        if (CACHE.size() > 512) { var iterator = CACHE.entrySet().iterator(); iterator.next().getValue().forEach(part -> part.buffer.close()); iterator.remove(); }
        CACHE.put(key, parts);
        return parts;
    }

    public static void draw(ModelCuboid model, Matrix4f pose, Matrix4f projection, float brightness) {
        // With no custom textures, every surface uses the atlas or is drawn untextured.
        draw(model, pose, projection, brightness, surface -> null);
    }

    public static void draw(ModelCuboid model, Matrix4f pose, Matrix4f projection, float brightness, Function<ModelMesh.Surface, ResourceLocation> customTexture) {
        // Nothing is drawn until the shader has been registered.
        if (shader == null) return;
        // Culling is off so faces show from both sides. Cull and blend are reset to fixed values
        // at the end, not to their earlier state.
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true); RenderSystem.disableCull(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(brightness, brightness, brightness, 1f);
        RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
        // A custom texture replaces the atlas for its part. Untextured and custom parts get the
        // full 0 to 1 SpriteRect, and atlas parts get their sprite's bounds.
        for (Part part : prepare(model)) {
            ResourceLocation custom = customTexture.apply(part.surface);
            RenderSystem.setShaderTexture(0, custom == null ? InventoryMenu.f_39692_ : custom);
            boolean plain = part.surface.untextured();
            shader.m_173356_("Untextured").m_5985_(plain ? 1f : 0f);
            if (plain) {
                shader.m_173356_("SpriteRect").m_5805_(0f, 0f, 1f, 1f);
            } else if (custom != null) {
                shader.m_173356_("SpriteRect").m_5805_(0f, 0f, 1f, 1f);
            } else {
                TextureAtlasSprite s = sprite(part.surface);
                shader.m_173356_("SpriteRect").m_5805_(s.m_118409_(), s.m_118411_(), s.m_118410_(), s.m_118412_());
            }
            part.buffer.m_85921_();
            part.buffer.m_253207_(pose, projection, shader);
        }
        VertexBuffer.m_85931_();
        // Resets the shader colour so the brightness does not carry over to later rendering.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend(); RenderSystem.enableCull();
    }
}
