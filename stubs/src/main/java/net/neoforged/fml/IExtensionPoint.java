// Stand-in for NeoForge 1.21.1 (net.neoforged.fml): plain replacement with only the members this project calls.
package net.neoforged.fml;

public interface IExtensionPoint {
}
