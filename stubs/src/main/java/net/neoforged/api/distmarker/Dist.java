// Stand-in for NeoForge 1.21.1 (net.neoforged): plain replacement with only the members this project calls.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
