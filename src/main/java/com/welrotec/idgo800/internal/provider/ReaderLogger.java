/*
 * Provides one process-wide ReaderLogger that wraps a SymbolTable symbol for the class given on
 * the first call. Later calls return that same instance, whatever class they pass.
 */
package com.welrotec.idgo800.internal.provider;

import com.welrotec.idgo800.internal.symbol.Symbol;
import com.welrotec.idgo800.internal.symbol.SymbolTable;

public final class ReaderLogger {

    protected static ReaderLogger instance;

    protected Symbol logger;

    public static synchronized ReaderLogger forClass (final Class clazz) {
        if (instance == null) {
            instance = new ReaderLogger (clazz);
        }
        return instance;
    }

    private ReaderLogger (final Class clazz) {
        logger = SymbolTable.forClass (clazz);
    }

}
