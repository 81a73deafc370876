/*
 * A shared symbol whose name is always NOP; the inherited value field is never set or read.
 */
package com.welrotec.idgo800.internal.symbolimpl;

/**
 * NOP (no operation) symbol.
 *
 */
public final class NopSymbol extends AbstractSymbol {
    /**
     * Singleton.
     */
    public static final NopSymbol INSTANCE = new NopSymbol();

    private static final long serialVersionUID = -517220405410904473L;

    /**
     * Explicitly empty constructor.
     */
    protected NopSymbol() {}

    @Override
    public String getName() {
        // Overriding getName also makes readResolve intern this symbol under NOP.
        return "NOP";
    }
}
