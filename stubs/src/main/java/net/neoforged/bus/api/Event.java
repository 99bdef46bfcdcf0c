// Stand-in for NeoForge 1.21.1 (net.neoforged): plain replacement with only the members this project calls.
package net.neoforged.bus.api;

public abstract class Event {
}
