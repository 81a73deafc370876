/*
 * Holds mode, level and file settings for ConditionalLog. setLevel also does global logging setup:
 * it copies the level into IDGoLogger, registers a file writer and a formatting writer, and
 * installs CrashHandler as the default uncaught-exception handler. The tag-and-message methods
 * have empty bodies, so messages passed to them go nowhere.
 */
package com.welrotec.card.core;

import com.welrotec.idgo800.IDGoMain;
import com.welrotec.idgo800.internal.IDGoLogger;
import com.welrotec.idgo800.internal.CrashHandler;

public final class LogSettings implements ConditionalLog {
	
	private boolean mode = false;
	int level = 0;
	String file = null;
	
	public LogSettings() {}
	public LogSettings(byte mode)
	{
    this();
    this.mode = false;
  }
	  
	/**
	 * Used by clone to copy all three fields into a new object.
	 */
	private LogSettings(boolean mode, int level, String file)
	{
		this();
		this.mode = mode;
     	this.level = level;
     	this.file = file;
	}
	
	@Override
	public final void setFile(String file)
	{
		this.file = file;
	}
  
	@Override
	public final String getFile()
	{
		return this.file;
	}
  
	@Override
	public final void setLevel(int level)
	{
		this.level = level;
		IDGoMain.getContext();
		IDGoLogger.logFlags = level;
		// The Android log type's flags are set to 1 whatever the level is.
		IDGoLogger.androidLogType.flags = 1;
		// Holding the writers lock makes each check-then-add atomic, so repeated setLevel calls
		// add each writer at most once.
		synchronized (IDGoLogger.writers)
		{
			IDGoLogger.FileLogWriter writer = IDGoLogger.fileWriter;
			if (writer == null) {
				IDGoLogger.fileWriter = new IDGoLogger.FileLogWriter(null);
			} else {
				// An existing file writer is kept, and its path is reset to the default under the
				// writer's own lock.
				synchronized (writer) {
					writer.path = IDGoLogger.FileLogWriter.defaultPath;
				}
			}
			if (!IDGoLogger.writers.contains(IDGoLogger.fileWriter)) {
				IDGoLogger.writers.add(IDGoLogger.fileWriter);
			}
			if (IDGoLogger.defaultWriter == null) {
				IDGoLogger.defaultWriter = new IDGoLogger.FormattingLogWriter();
			}
			if (!IDGoLogger.writers.contains(IDGoLogger.defaultWriter)) {
				IDGoLogger.writers.add(IDGoLogger.defaultWriter);
			}
		}
		// install the crash handler, keeping the previous default handler unless it is already one
		CrashHandler crashHandler = CrashHandler.getInstance();
		Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A repeat call finds the CrashHandler already installed and leaves defaultHandler as the
		// first call set it.
		if (!(previousHandler instanceof CrashHandler)) {
			crashHandler.defaultHandler = previousHandler;
		}
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}
  
	@Override
	public final int getLevel()
	{
		return this.level;
	}
  
	@Override
	public final void setMode(boolean mode)
	{
		this.mode = mode;
	}
	  
	@Override
	public final boolean getMode()
	{
		return this.mode;
	}
	
	@Override
	public final Object clone()
	{
		// Builds the copy through the private constructor rather than super.clone.
		return new LogSettings(this.mode, this.level, this.file);
	}
	
	@Override
	public final void d(String tag, String msg) {}
	
	@Override
	public final void e(String tag, String msg) {}
	
	@Override
	public final void i(String tag, String msg) {}
	
	@Override
	public final void s(String tag, String msg) {}
	
	@Override
	public final void v(String tag, String msg) {}
	  
	@Override
	public final void w(String tag, String msg) {}

}
