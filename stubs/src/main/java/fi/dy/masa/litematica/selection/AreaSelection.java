// Stand-in for Litematica (fi.dy.masa.litematica), the client schematic mod: a small working replacement with only the members Tycoon Market calls.
package fi.dy.masa.litematica.selection;

import java.util.ArrayList;
import java.util.List;

/** A named set of boxes to save as a schematic. */
public class AreaSelection {
    private final List<Box> boxes = new ArrayList<>();
    private String name = "Unnamed";

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addSubRegionBox(Box box, boolean select) {
        boxes.add(box);
    }

    public List<Box> getAllSubRegionBoxes() {
        return boxes;
    }
}
