/*
 * Keeps the decoding-error listeners for one source and calls, on each of them, the one method
 * that matches an error kind code. The list is copied under the object's lock before dispatch, so
 * listeners run outside the lock and may add or remove listeners meanwhile. Serialization writes
 * each listener that is Serializable, followed by a null marker; readObject reads up to that
 * marker.
 */
package com.welmevan.imageconversion;

import com.welmevan.imageconversion.event.DecodingErrorEvent;
import com.welmevan.imageconversion.event.DecodingErrorListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

//
// Event Helper Class
//
class DecodingErrorSupport implements Serializable
{
	static final int INPUT_FILE_ERROR = 1;
	static final int INVALID_FILENAME = 2;
	static final int INVALID_FILEFORMAT = 3;

	private static final boolean DEBUG = false;

	private int DecodingErrorSupportSerializedDataVersion = 1;

	private Object   source;
	private transient Vector listeners;

	DecodingErrorSupport(Object s)
	{
		source = s;
	}

	/**
	 * A listener already present, compared by equals, is not added a second time.
	 */
	synchronized void addDecodingErrorListener(DecodingErrorListener l)
	{
		if (listeners == null)
		{
			listeners = new Vector();
		}

		if (!listeners.contains(l))
		{
			listeners.addElement(l);
		}
    }

	void fireDecodingErrorEvent(Object s, int type, int id, Exception e)
	{
		Vector targets;

		synchronized (this)
		{
			if (listeners == null)
            {
				return;
			}

			targets = (Vector) listeners.clone();
		}

		DecodingErrorEvent evt = new DecodingErrorEvent(s, id, e);
		for (int i = 0; i < targets.size(); i++)
		{
			DecodingErrorListener l =
			(DecodingErrorListener) targets.elementAt(i);

			// A type other than the three constants matches no case, so no listener method runs.
			// The type itself is not stored in the event.
			switch (type)
			{

				case INPUT_FILE_ERROR:
					l.inputFileError(evt);
					break;
				case INVALID_FILENAME:
					l.invalidFilename(evt);
					break;
				case INVALID_FILEFORMAT:
					l.invalidFileFormat(evt);
					break;

			}
		}
	}

	private void readObject(ObjectInputStream s)throws ClassNotFoundException, IOException
	{
		s.defaultReadObject();
		Object o;
		// The transient list is null after defaultReadObject. Each listener read is added back,
		// which creates the list, until the null written last is reached.
		while (null != (o = s.readObject()))
		{
			addDecodingErrorListener((DecodingErrorListener) o);
		}
	}

	synchronized void removeDecodingErrorListener(DecodingErrorListener l)
	{
		if (listeners == null)
		{
			return;
		}

		listeners.removeElement(l);
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();
		Vector v;
		synchronized(this)
		{
			if (listeners == null)
			{
				v = null;
			}
			else
			{
				v = (Vector) listeners.clone();
			}
		}

		if (v != null)
		{
			for (int i = 0; i < v.size(); i++)
			{
				DecodingErrorListener l = (DecodingErrorListener) v.elementAt(i);

				if (l instanceof Serializable)
				{
					s.writeObject(l);
				}
			}
		}
		s.writeObject(null);
	}
}
