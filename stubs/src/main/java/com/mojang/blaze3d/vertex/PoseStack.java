// Stand-in for Mojang's blaze3d (com.mojang.blaze3d.vertex.PoseStack): keeps the push depth only; drawing does nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private int depth;

    public void pushPose() { depth++; }
    public void popPose() { depth--; }
    public void translate(float x, float y, float z) {}
    public void translate(double x, double y, double z) {}
    public void scale(float x, float y, float z) {}
    public boolean clear() { return depth == 0; }
}
