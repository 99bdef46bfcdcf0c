// Stand-in for Litematica (fi.dy.masa.litematica), the client schematic mod: a small working replacement with only the members Tycoon Market calls.
package fi.dy.masa.litematica.schematic.placement;

import java.util.ArrayList;
import java.util.List;

/** The schematics placed in the client's world. */
public class SchematicPlacementManager {
    private final List<SchematicPlacement> placements = new ArrayList<>();

    public void addSchematicPlacement(SchematicPlacement placement, boolean printMessages) {
        if (!placements.contains(placement)) {
            placements.add(placement);
        }
    }

    public boolean removeSchematicPlacement(SchematicPlacement placement, boolean printMessages) {
        return placements.remove(placement);
    }

    public List<SchematicPlacement> getAllSchematicsPlacements() {
        return placements;
    }
}
