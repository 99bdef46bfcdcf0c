package com.obnerel.tycoonmarket.api;

/**
 * Market quote bundle.
 *
 * @param base   base price.
 * @param price  current mid price.
 * @param buy    per-item buy price.
 * @param sell   per-item sell price.
 * @param category engine category key.
 * @param change7 7-day price change.
 */
public record PriceInfo(long base, long price, long buy, long sell, String category, double change7) {
}
