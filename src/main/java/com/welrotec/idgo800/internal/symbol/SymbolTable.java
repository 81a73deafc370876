package com.welrotec.idgo800.internal.symbol;

import com.welrotec.idgo800.internal.symbolimpl.NopSymbolResolver;

/**
 * Hands out the {@link Symbol} for a class or a name; the SDK resolves every name to the no-op
 * symbol.
 */
public final class SymbolTable {
  private static final SymbolResolver resolver = new NopSymbolResolver();

  private SymbolTable() {}

  public static Symbol forClass(final Class<?> clazz) {
    return intern(clazz.getName());
  }

  public static Symbol intern(final String name) {
    return resolver.resolve(name);
  }
}
