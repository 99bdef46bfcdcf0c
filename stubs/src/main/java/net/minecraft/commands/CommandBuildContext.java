// Stand-in for Minecraft 1.21.1 (net.minecraft.commands): plain replacement with only the members this project calls.
package net.minecraft.commands;

/** Handed to command registration; the stand-in's argument types need nothing from it. */
public interface CommandBuildContext {
}
