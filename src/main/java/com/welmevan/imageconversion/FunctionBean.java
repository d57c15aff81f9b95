/*
 * Base for one step in a chain of actions. triggerAction first asks fetch-arguments listeners to
 * supply inputs, then runs the subclass hooks: preCondition, and computeFunction only if that
 * returned null. A null result means success, which notifies the trigger-next-action listeners so
 * one step can start the next. A non-null ActionErrorEvent goes to the action-error listeners
 * instead. Listener lists and the property-change helper are transient and created on first use,
 * so they start empty again after deserialization.
 */
package com.welmevan.imageconversion;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;
import com.welmevan.imageconversion.event.FetchArgumentsEvent;
import com.welmevan.imageconversion.event.FetchArgumentsListener;
import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

public abstract class FunctionBean
	implements Serializable
{
	private boolean fieldDebug = false;
	protected transient PropertyChangeSupport propertyChange;
	private boolean fieldAutoAction = false;
	/**
	 * Set only while fetch-arguments listeners run inside triggerAction, or through the public
	 * setter. While it is true, any call to triggerAction returns without doing anything.
	 */
	private boolean fieldAlreadyDoingEvalution = false;
	protected transient Vector aActionErrorListener;
	protected transient Vector aFetchArgumentsListener;
	protected transient Vector aTriggerNextActionListener;
	protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * There is no duplicate check: a listener added twice receives each event twice, and one
	 * remove takes out only the first copy.
	 */
	public void addActionErrorListener(ActionErrorListener listener)
	{
		if (aActionErrorListener == null)
			aActionErrorListener = new Vector();
		aActionErrorListener.addElement(listener);
	}
	
	public void addFetchArgumentsListener(FetchArgumentsListener listener)
	{
		if (aFetchArgumentsListener == null)
			aFetchArgumentsListener = new Vector();
		aFetchArgumentsListener.addElement(listener);
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener l)
	{
		getPropertyChange().addPropertyChangeListener(l);
	}

	public void addTriggerNextActionListener(TriggerNextActionListener listener)
	{
		if (aTriggerNextActionListener == null)
			aTriggerNextActionListener = new Vector();
		aTriggerNextActionListener.addElement(listener);
	}

	/**
	 * Closes a stream that a failed action left open. The failure is reported already, so an error
	 * while closing is dropped; a stream that is closed already or null is left as it is.
	 */
	static void closeQuietly(java.io.Closeable stream)
	{
		try
		{
			if (stream != null)
				stream.close();
		}
		catch (java.io.IOException e)
		{
		}
	}

	protected abstract ActionErrorEvent computeFunction();

	/**
	 * Walks a copy of the list and skips null entries. The private fire methods copy the list
	 * under the lock.
	 */
	protected void fireActionErrorCalled(ActionErrorEvent e)
	{
		if (aActionErrorListener == null)
			return;
		
		// A copy, so that a listener can remove itself while it is called
		Vector listeners = (Vector) aActionErrorListener.clone();
		int numListeners = listeners.size();
		ActionErrorListener target = null;
		
		for (int i = 0; i < numListeners; i++)
		{
			target = (ActionErrorListener) listeners.elementAt(i);
			if (target != null)
				target.actionErrorCalled(e);
		}
	}

	private void fireActionErrorEvent(ActionErrorEvent e)
	{
		Vector targets;

		synchronized (this)
		{
			if (aActionErrorListener == null)
				return;
			else
				targets = (Vector) aActionErrorListener.clone();
		}
		for (int i = 0; i < targets.size(); i++)
		{
			ActionErrorListener l =
				(ActionErrorListener) targets.elementAt(i);
			l.actionErrorCalled(e);
		}
	}

	/**
	 * Unlike the private fire methods, this walks the live list rather than a copy, reads the
	 * count once before the loop, and skips null entries.
	 */
	protected void fireFetchArgumentscalled(FetchArgumentsEvent e)
	{
		if (aFetchArgumentsListener == null)
			return;
		
		int numListeners = aFetchArgumentsListener.size();
		FetchArgumentsListener target = null;
		
		for (int i = 0; i < numListeners; i++)
		{
			target = (FetchArgumentsListener) aFetchArgumentsListener.elementAt(i);
			if (target != null)
				target.fetchArgumentscalled(e);
		}
	}

	/**
	 * The list is cloned under the lock, so listeners run without the lock held and may change the
	 * list. All of them receive one shared event whose source is the given object.
	 */
	private void fireFetchArgumentsEvent(Object source)
	{
		Vector targets;

		synchronized (this)
		{
			if (aFetchArgumentsListener == null)
				return;
			else
				targets = (Vector) aFetchArgumentsListener.clone();
		}
		FetchArgumentsEvent evt = new FetchArgumentsEvent(source);
		for (int i = 0; i < targets.size(); i++)
		{
			FetchArgumentsListener l =
				(FetchArgumentsListener) targets.elementAt(i);
			l.fetchArgumentscalled(evt);
		}
	}

	public void firePropertyChange(
		String propertyName,
		Object oldValue,
		Object newValue)
	{
		getPropertyChange().firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Protected counterpart for subclasses. It walks the live list with the count read first and
	 * skips null entries.
	 */
	protected void fireTriggerNextActioncalled(TriggerNextActionEvent e)
	{
		if (aTriggerNextActionListener == null)
			return;
		int numListeners = aTriggerNextActionListener.size();
		TriggerNextActionListener target = null;
		
		for (int i = 0; i < numListeners; i++)
		{
			target = (TriggerNextActionListener) aTriggerNextActionListener.elementAt(i);
			if (target != null)
				target.triggerNextActioncalled(e);
		}
	}

	private void fireTriggerNextActionEvent(Object source)
	{
		Vector targets;

		synchronized (this)
		{
			if (aTriggerNextActionListener == null)
				return;
			else
				targets = (Vector) aTriggerNextActionListener.clone();
		}
		TriggerNextActionEvent evt = new TriggerNextActionEvent(source);
		for (int i = 0; i < targets.size(); i++)
		{
			TriggerNextActionListener l =
				(TriggerNextActionListener) targets.elementAt(i);
			l.triggerNextActioncalled(evt);
		}
	}

	public boolean getAlreadyDoingEvalution()
	{
		return fieldAlreadyDoingEvalution;
	}

	public boolean getAutoAction()
	{
		return fieldAutoAction;
	}

	public boolean getDebug()
	{
		return fieldDebug;
	}

	/**
	 * Created lazily because the field is transient and therefore null after deserialization.
	 * Every add, remove and fire of property changes goes through here.
	 */
	protected PropertyChangeSupport getPropertyChange()
	{
		if (propertyChange == null)
		{
			propertyChange = new PropertyChangeSupport(this);
		}
		return propertyChange;
	}

	protected abstract void postCondition();
	protected abstract ActionErrorEvent preCondition();

	public void removeActionErrorListener(ActionErrorListener listener)
	{
		if (aActionErrorListener != null)
			aActionErrorListener.removeElement(listener);
	}

	public void removeFetchArgumentsListener(FetchArgumentsListener listener)
	{
		if (aFetchArgumentsListener != null)
			aFetchArgumentsListener.removeElement(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l)
	{
		getPropertyChange().removePropertyChangeListener(l);
	}

	public void removeTriggerNextActionListener(TriggerNextActionListener listener)
	{
		if (aTriggerNextActionListener != null)
			aTriggerNextActionListener.removeElement(listener);
	}

	public void setAlreadyDoingEvalution(boolean alreadyDoingEvalution)
	{
		fieldAlreadyDoingEvalution = alreadyDoingEvalution;
	}

	public void setAutoAction(boolean autoAction)
	{
		boolean oldValue = fieldAutoAction;
		fieldAutoAction = autoAction;
		// PropertyChangeSupport sends nothing when the old and new values are equal, so setting
		// the same value again notifies no one.
		this.firePropertyChange("autoAction", new Boolean(oldValue), new Boolean(autoAction));
	}

	public void setDebug(boolean debug)
	{
		boolean oldValue = fieldDebug;
		fieldDebug = debug;
		this.firePropertyChange("debug", new Boolean(oldValue), new Boolean(debug));
	}

	/**
	 * The lock makes calls from other threads wait for the whole run. The flag covers only the
	 * fetch stage: a nested triggerAction on the same thread from a fetch-arguments listener
	 * returns at once, while a nested call made later from a hook or result listener runs in full.
	 */
	public synchronized void triggerAction()
	{
		// Prevent multiple threads from executing concurrently
		// causing problems.
		if (fieldAlreadyDoingEvalution == true)
		{
			return ;
		}
		else
		{
			fieldAlreadyDoingEvalution = true;
		}
		// fetchArguments
		fireFetchArgumentsEvent(this);

		// Re-Enable calls to the Action
		fieldAlreadyDoingEvalution = false;

		ActionErrorEvent tempError;
		if ((tempError = preCondition()) == null)
		{
			if ((tempError = computeFunction()) == null)
			{
				fireTriggerNextActionEvent(this);
			}
			else
			{
				// A computeFunction error goes through the overridable fireActionErrorCalled, while a
				// preCondition error goes through the private fireActionErrorEvent. Both reach the
				// same listeners.
				fireActionErrorCalled(tempError);
			}
		}
		else
		{
			fireActionErrorEvent(tempError);
		}
		// Runs after success and after either kind of error, but not when triggerAction returned
		// early.
		postCondition();
	}
}
