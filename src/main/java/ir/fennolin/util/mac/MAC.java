package ir.fennolin.util.mac;

/**
 * The PIN block call under its second name; MACbk holds the implementation.
 */
public class MAC
{
	public static String EncryptPIN(String pin, String pan, byte[] key, boolean reserved)
	{
		return MACbk.EncryptPIN(pin, pan, key, reserved);
	}
}
