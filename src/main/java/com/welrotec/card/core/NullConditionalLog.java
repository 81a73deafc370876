/*
 * Implements ConditionalLog as a logger that drops every message but keeps the file, level and
 * mode it is given, so callers that set and then read these settings get their values back. clone
 * copies all three settings.
 */
package com.welrotec.card.core;

/**
 * A {@link ConditionalLog} that logs nothing.
 */
public class NullConditionalLog implements ConditionalLog
{
	private boolean mode;
	private int level;
	private String file;

	public NullConditionalLog() {}

	/**
	 * The byte argument is ignored; this constructor does the same as the no-argument one.
	 */
	public NullConditionalLog(byte unused)
	{
		this();
	}

	@Override
	public void setFile(String file) { this.file = file; }

	@Override
	public String getFile() { return file; }

	@Override
	public void setLevel(int level) { this.level = level; }

	@Override
	public int getLevel() { return level; }

	@Override
	public void setMode(boolean mode) { this.mode = mode; }

	@Override
	public boolean getMode() { return mode; }

	@Override
	public Object clone()
	{
		// Builds the copy field by field instead of calling Object.clone, so the class does not
		// need to implement Cloneable.
		NullConditionalLog log = new NullConditionalLog();
		log.mode = mode;
		log.level = level;
		log.file = file;
		return log;
	}

	@Override
	public void d(String tag, String msg) {}

	@Override
	public void e(String tag, String msg) {}

	@Override
	public void i(String tag, String msg) {}

	@Override
	public void s(String tag, String msg) {}

	@Override
	public void v(String tag, String msg) {}

	@Override
	public void w(String tag, String msg) {}
}
