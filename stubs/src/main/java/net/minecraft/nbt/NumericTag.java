// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** One class for the byte, short, int, long, float and double tags (the real game has a class each). */
public class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte getId() { return id; }

    public Number getAsNumber() { return value; }

    public int getAsInt() { return value.intValue(); }

    public long getAsLong() { return value.longValue(); }

    public byte getAsByte() { return value.byteValue(); }

    public double getAsDouble() { return value.doubleValue(); }

    @Override
    public NumericTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public String getAsString() { return value + (id == TAG_INT ? "" : String.valueOf("?bsiLfd".charAt(id))); }

    @Override
    public String toString() { return getAsString(); }

    @Override
    public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }

    /**
     * The hash differs from the game's, where an int tag hashes to its bare value, but equal tags
     * still hash alike here.
     */
    @Override
    public int hashCode() { return value.hashCode() * 13 + id; }
}
