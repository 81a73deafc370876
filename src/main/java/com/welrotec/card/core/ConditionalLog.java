package com.welrotec.card.core;

/**
 * Logger handed to the SDK parts (<code>setLogger</code>): a level, an output file and a mode, and one
 * method per log priority, each taking a tag and a message.
 */
public interface ConditionalLog
{
	void setFile(String file);

	String getFile();

	void setLevel(int level);

	int getLevel();

	void setMode(boolean mode);

	boolean getMode();

	Object clone();

	void d(String tag, String msg);

	void e(String tag, String msg);

	void i(String tag, String msg);

	void s(String tag, String msg);

	void v(String tag, String msg);

	void w(String tag, String msg);
}
