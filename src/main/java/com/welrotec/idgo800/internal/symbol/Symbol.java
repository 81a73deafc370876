package com.welrotec.idgo800.internal.symbol;

/**
 * Interface that represent the lexical symbol.
 *
 */
public interface Symbol {
  /**
   * Returns the name the symbol stands for.
   */
  String getName();
}
