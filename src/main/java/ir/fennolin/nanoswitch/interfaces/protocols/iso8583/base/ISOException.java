package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base;

/**
 * A message that can't be packed or unpacked.
 */
public class ISOException extends Exception
{
	public ISOException(String message)
	{
		super(message);
	}

	/** Takes the cause's message. */
	public ISOException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
