// Stand-in for Litematica (fi.dy.masa.litematica), the client schematic mod: a small working replacement with only the members Tycoon Market calls.
package fi.dy.masa.litematica.data;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.malilib.util.LayerRange;

/** Litematica's client state: the placements and the rendered layer range. */
public final class DataManager {
    private static final SchematicPlacementManager PLACEMENTS = new SchematicPlacementManager();
    private static final LayerRange LAYERS = new LayerRange();

    private DataManager() {}

    public static SchematicPlacementManager getSchematicPlacementManager() {
        return PLACEMENTS;
    }

    public static LayerRange getRenderLayerRange() {
        return LAYERS;
    }
}
