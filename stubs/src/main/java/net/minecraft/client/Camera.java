// Stand-in for Minecraft's Camera: the render camera's world position.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }

    /** Host plumbing: places the camera, normally at the player's eyes. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
