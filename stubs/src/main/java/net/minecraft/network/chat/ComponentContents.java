// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.network.chat;

/** What a component shows by itself: literal text or a translation. */
public interface ComponentContents {}
