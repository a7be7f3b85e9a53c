package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base;

import org.bouncycastle.util.encoders.Hex;

public class ISOUtil
{
	/** "0C6A" gives the bytes 0x0C 0x6A. */
	public static byte[] hex2byte(String s)
	{
		return Hex.decode(s);
	}
}
