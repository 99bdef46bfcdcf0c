// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge): plain replacement with only the members this project calls.
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
