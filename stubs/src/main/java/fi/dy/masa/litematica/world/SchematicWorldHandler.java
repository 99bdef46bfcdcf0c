// Stand-in for Litematica (fi.dy.masa.litematica), the client schematic mod: a small working replacement with only the members Tycoon Market calls.
package fi.dy.masa.litematica.world;

import fi.dy.masa.litematica.data.DataManager;

/** Hands out the schematic world while anything is placed. */
public final class SchematicWorldHandler {
    private static final WorldSchematic WORLD = new WorldSchematic();

    private SchematicWorldHandler() {}

    public static WorldSchematic getSchematicWorld() {
        return DataManager.getSchematicPlacementManager().getAllSchematicsPlacements().isEmpty() ? null : WORLD;
    }
}
