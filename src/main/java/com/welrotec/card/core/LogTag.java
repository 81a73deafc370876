/*
 * Holds a tag text taken from a class's simple name or from a given string.
 */
package com.welrotec.card.core;

public final class LogTag
{
  private String tag = "";
  
  public LogTag(Class<?> clazz) {
    this.tag += clazz.getSimpleName();
  }
  
  public LogTag(String tag)
  {
    this.tag += tag;
  }
}
