/*
 * Stores card BIN records in one shared ParameterStore and uses each record as its own key, so
 * lookups compare whole records by content.
 */
package com.landicorp.pbocengine.parameter;

/**
 * Card BIN records, each its own key.
 */
public final class CardBinTable extends ParameterStore {
    private static final CardBinTable instance = new CardBinTable();

    public static CardBinTable getInstance() {
        return instance;
    }

    private CardBinTable() {
    }

    @Override
    protected Object keyOf(Object value) {
        return value;
    }
}
