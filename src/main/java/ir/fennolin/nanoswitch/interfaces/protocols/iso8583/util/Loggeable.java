/*
 * Contract for objects that dump themselves to a PrintStream, given an indent string.
 */
package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.util;

import java.io.PrintStream;

public interface Loggeable
{
	public void dump(PrintStream p, String indent);
}
