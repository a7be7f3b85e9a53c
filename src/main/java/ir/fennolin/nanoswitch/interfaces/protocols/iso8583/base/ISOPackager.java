package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base;

/**
 * Turns an ISOMsg into bytes of one layout and back.
 */
public interface ISOPackager
{
	public byte[] pack(ISOMsg m) throws ISOException;

	/** Sets the fields read from b on m. */
	public void unpack(ISOMsg m, byte[] b) throws ISOException;
}
