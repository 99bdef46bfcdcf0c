// Stand-in for Mojang's blaze3d (com.mojang.blaze3d.pipeline.RenderTarget): nothing is rendered here.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
