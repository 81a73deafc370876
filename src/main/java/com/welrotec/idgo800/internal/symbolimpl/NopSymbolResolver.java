package com.welrotec.idgo800.internal.symbolimpl;

import com.welrotec.idgo800.internal.symbol.Symbol;
import com.welrotec.idgo800.internal.symbol.SymbolResolver;

/**
 * One element <code>SymbolResolver</code> that always returns NOP (no operation) symbol.
 *
 */
public final class NopSymbolResolver implements SymbolResolver {
    @Override
    public final Symbol resolve(final String name) {
        // Same shared instance for any name, null included; the argument is never read.
        return NopSymbol.INSTANCE;
    }
}
