/*
 * A serializable symbol whose name lives in the protected value field that subclasses fill. On
 * deserialisation the object read from the stream is swapped for whatever SymbolTable.intern
 * returns for its name.
 */
package com.welrotec.idgo800.internal.symbolimpl;

import java.io.ObjectStreamException;
import java.io.Serializable;

import com.welrotec.idgo800.internal.symbol.Symbol;
import com.welrotec.idgo800.internal.symbol.SymbolTable;

abstract class BaseSymbol implements Symbol, Serializable {
    private static final long serialVersionUID = 7535258609338176893L;

    /**
     * The name.
     */
    protected String value;

    @Override
    public String getName() {
        return value;
    }

    /**
     * Used during deserialisation.
     *
     * @return object
     * @throws ObjectStreamException when failed to deserialize
     */
    protected Object readResolve() throws ObjectStreamException {
        // Uses getName rather than value, so a subclass that overrides getName is interned under
        // its own name.
        return SymbolTable.intern(getName());
    }
}
