/*
 * Declares what mesh-editing code such as ModelEditSelection needs from an editor: the draft model
 * and a way to replace it, drag and checkpoint state, notices, and screen projection and picking
 * rays. WORLD is the in-world implementation, and each of its methods forwards to a static method
 * on ModelClient, WorldLayoutClient or ModelGrid, or reads the eye position from the Minecraft
 * client.
 */
package com.drarevel.rewind.client;

import com.drarevel.rewind.model.ModelCuboid;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Minimal capabilities used by the shared mesh-editing operations. */
public interface ModelEditorContext {
    ModelCuboid draft();
    void edit(ModelCuboid model);
    void checkpoint();
    boolean fits(ModelCuboid model);
    boolean waiting();
    boolean dragging();
    void dragging(boolean value);
    void notice(String message);
    /**
     * ModelEditSelection skips any point for which this returns null.
     */
    double[] project(Vec3 point);
    WorldLayoutClient.Ray ray(double x, double y);
    Vec3 eye();
    Vec3 move(Vec3 world, Vec3 direction, int axis);
    /** Whether the edit viewport permits only one shared scale factor. */
    default boolean uniformScaleOnly() {
        return false;
    }

    /**
     * Holds no fields of its own, so every selection built with the no-argument constructor works
     * on the same static client state.
     */
    ModelEditorContext WORLD = new ModelEditorContext() {
        public ModelCuboid draft() {
            return ModelClient.draft();
        }
        public void edit(ModelCuboid m) {
            ModelClient.edit(m);
        }
        public void checkpoint() {
            ModelClient.checkpoint();
        }
        public boolean fits(ModelCuboid m) {
            return ModelClient.fits(m);
        }
        public boolean waiting() {
            return ModelClient.waiting();
        }
        public boolean dragging() {
            return ModelClient.dragging();
        }
        public void dragging(boolean value) {
            ModelClient.dragging(value);
        }
        public void notice(String value) {
            ModelClient.notice(value);
        }
        public double[] project(Vec3 p) {
            return WorldLayoutClient.project(p);
        }
        public WorldLayoutClient.Ray ray(double x, double y) {
            return WorldLayoutClient.ray(x, y);
        }
        public Vec3 eye() {
            return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        }
        public Vec3 move(Vec3 p, Vec3 o, int axis) {
            return ModelGrid.move(p, o, axis);
        }
    };
}
