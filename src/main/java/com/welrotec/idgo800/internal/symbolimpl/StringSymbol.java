/*
 * A symbol identified only by its name string: two instances with the same name are equal and hash
 * alike. The name must not be null, because equals and hashCode call methods on it.
 */
package com.welrotec.idgo800.internal.symbolimpl;

import com.welrotec.idgo800.internal.symbol.Symbol;

/**
 * Symbol with associated <code>String</code>.
 *
 */
public final class StringSymbol implements Symbol {
    /**
     * Symbol.
     */
    public volatile Symbol resolved;
    private final String name;

    /**
     * @param name string
     */
    public StringSymbol(final String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes rather than using instanceof; since the class is final, only
        // another StringSymbol can match.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        StringSymbol that = (StringSymbol) o;

        // Only the name counts; the resolved field plays no part in equality.
        if (!name.equals(that.name)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return name.hashCode();
    }
}
