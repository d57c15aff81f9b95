package com.welmevan.imageconversion;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class FileFormatException extends Exception
{
	/** Creates a new instance of FileFormatException */
	public FileFormatException()
	{
	}

	public FileFormatException (String s)
	{
		super(s);
	}
}
