package com.welrotec.idgo800.internal;

/**
 * A global handler for all uncaught exceptions
 * that passes them on to a delegate handler.
 */


public final class CrashHandler implements Thread.UncaughtExceptionHandler {

  /**
   * Created eagerly when the class loads, and the private constructor keeps it the only instance.
   */
  private static CrashHandler instance = new CrashHandler();

  /**
   * Returns the singleton instance of the Crash Handler
   *
   * @return instance
   */
  public static CrashHandler getInstance() {
    return instance;
  }

  /**
   * Handler the uncaught exceptions are passed on to
   */
  public Thread.UncaughtExceptionHandler defaultHandler;

  private CrashHandler(){
  }

  /**
   * Method that captures the uncaught exception and forwards it to the
   * delegate handler, if one is set.
   *
   * @param t		the Thread object that holds the error
   * @param e		an Exception object with information about the thrown Exception
   */
  @Override
  public final void uncaughtException(Thread t, Throwable e) {


    if(e != null){
      System.err.println(new StringBuilder("Uncaught Exception: ")
              .append(e.toString()));
    }

    // With no delegate set, the exception is only written to standard error.
    if (defaultHandler != null)
      defaultHandler.uncaughtException(t, e);

  }

}
