/*
 * Maps each name to one StringSymbol kept in a concurrent map, creating it on the first lookup and
 * reusing it afterwards.
 */
package com.welrotec.idgo800.internal.symbolimpl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.welrotec.idgo800.internal.symbol.Symbol;
import com.welrotec.idgo800.internal.symbol.SymbolResolver;

/**
 * Symbol cache.
 *
 */
public final class SymbolCache implements SymbolResolver {
    /**
     * Cached symbols by name.
     */
    final public ConcurrentMap<String, StringSymbol> cache = new ConcurrentHashMap<String, StringSymbol>();

    @Override
    public final Symbol resolve(final String name) {
        // ConcurrentHashMap rejects null keys, so a null name throws here.
        StringSymbol symbol = this.cache.get(name);
        if (symbol == null) {
            symbol = new StringSymbol(name);
            // If two threads both miss in get and each build a symbol, only the first put wins;
            // the other adopts that entry, so both return the same instance.
            final StringSymbol existing = this.cache.putIfAbsent(name, symbol);
            if (existing != null) {
                symbol = existing;
            }
        }
        return symbol;
    }
}
