package com.welrotec.idgo800.internal.symbol;

/**
 * Interface that deals with <code>Symbol</code> resolving.
 *
 */
public interface SymbolResolver {
  /**
   * Maps a name to a symbol. An implementation may return one symbol for every name, as
   * NopSymbolResolver does.
   */
  Symbol resolve(String name);
}
