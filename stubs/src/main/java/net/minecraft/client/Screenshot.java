// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Screenshot): nothing is rendered here, so no image is written.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer) {
        messageConsumer.accept(Component.literal("No screenshot without a renderer: " + name));
    }
}
