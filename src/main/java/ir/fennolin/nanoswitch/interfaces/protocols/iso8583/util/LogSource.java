/*
 * Contract for objects bound to a Logger under a named realm.
 */
package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.util;

public interface LogSource
{
	public void setLogger (Logger logger, String realm);
	public String getRealm ();
	public Logger getLogger ();
};
