package com.welrotec.card.core;

public final class LogTag
{
  private String tag = "";
  
  public LogTag(Class<?> paramClass) {
    this.tag += paramClass.getSimpleName();
  }
  
  public LogTag(String paramString)
  {
    this.tag += paramString;
  }
}
