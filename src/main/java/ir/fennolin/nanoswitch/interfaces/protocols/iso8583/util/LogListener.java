/*
 * Callback contract: log takes a LogEvent and hands back a LogEvent.
 */
package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.util;

import java.util.EventListener;

public interface LogListener extends EventListener
{
	public LogEvent log(LogEvent ev);
}
