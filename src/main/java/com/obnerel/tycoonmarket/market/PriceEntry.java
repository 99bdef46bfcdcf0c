package com.obnerel.tycoonmarket.market;

/**
 * A resolved base price in whole cents.
 */
public record PriceEntry(long base, String category, Source source) {
    /**
     * TABLE comes from an item entry, TAG from a tag entry, RECIPE from derivation.
     */
    public enum Source { TABLE, TAG, RECIPE }
}
