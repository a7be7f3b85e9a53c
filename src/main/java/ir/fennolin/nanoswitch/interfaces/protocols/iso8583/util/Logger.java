package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.util;

import java.util.Vector;

/**
 * Hands each LogEvent to its listeners, in the order they were added.
 */
public class Logger
{
	private final Vector<LogListener> listeners = new Vector<LogListener>();

	public void addListener(LogListener listener)
	{
		listeners.addElement(listener);
	}

	public void log(LogEvent ev)
	{
		for (LogListener listener : listeners)
			listener.log(ev);
	}
}
