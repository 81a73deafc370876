/*
 * Adds a readable toString to the name-based symbol.
 */
package com.welrotec.idgo800.internal.symbolimpl;

import com.welrotec.idgo800.internal.symbol.Symbol;

/**
 * Symbol implementation based on its <code>name</code>.
 *
 */
public abstract class AbstractSymbol extends BaseSymbol implements Symbol {
    private static final long serialVersionUID = 9044267456635152283L;

    @Override
    public String toString() {
        // For NopSymbol this gives the full class name followed by (NOP).
        return getClass().getName() + "(" + getName() + ")";
    }
}
