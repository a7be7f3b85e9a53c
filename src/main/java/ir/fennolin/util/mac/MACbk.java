package ir.fennolin.util.mac;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * PIN blocks, MACs and the ePay message encryption used by the testers and simulators.
 */
public class MACbk
{
	/** The project's test PIN key, the key the simulators check PIN blocks with. */
	private static final byte[] HASIN_PIN_KEY = Hex.decode("1B1B1B1B1B1B1B1B");

	/**
	 * ISO 9564 format-0 PIN block: the PIN field (0, PIN length, PIN, F padding) XOR the PAN field
	 * (four zeros and the 12 PAN digits left of the check digit), encrypted with DES under an
	 * 8-byte key or triple DES under a 16- or 24-byte key. Returns it as upper-case hex.
	 * reserved is false at every caller.
	 */
	public static String EncryptPIN(String pin, String pan, byte[] key, boolean reserved)
	{
		byte[] pinField = Hex.decode(padRight("0" + Integer.toHexString(pin.length()) + pin, 16, 'F'));
		byte[] panField = Hex.decode("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		byte[] pinBlock = new byte[8];
		for (int i = 0; i < 8; i++)
			pinBlock[i] = (byte) (pinField[i] ^ panField[i]);
		String algorithm = key.length == 8 ? "DES" : "DESede";
		byte[] encrypted = crypt(algorithm + "/ECB/NoPadding", algorithm, tripleKey(key), Cipher.ENCRYPT_MODE, pinBlock);
		return new String(Hex.encode(encrypted)).toUpperCase();
	}

	/**
	 * EncryptPIN under the project's test PIN key.
	 */
	public static String HasinEncryptPIN(String pin, String pan)
	{
		return EncryptPIN(pin, pan, HASIN_PIN_KEY, false);
	}

	/**
	 * Triple DES (ECB, PKCS5 padding) of an ePay message under the master key.
	 */
	public static byte[] EPayEncrypt(byte[] data, byte[] masterKey)
	{
		return crypt("DESede/ECB/PKCS5Padding", "DESede", tripleKey(masterKey), Cipher.ENCRYPT_MODE, data);
	}

	/**
	 * Reverses EPayEncrypt.
	 */
	public static byte[] EPayDecrypt(byte[] data, byte[] masterKey)
	{
		return crypt("DESede/ECB/PKCS5Padding", "DESede", tripleKey(masterKey), Cipher.DECRYPT_MODE, data);
	}

	/**
	 * ISO 9797-1 MAC algorithm 1: DES in CBC mode from a zero vector over the data padded with
	 * zeros to whole blocks; the last 8-byte block is the MAC.
	 */
	public static byte[] shetabMac(byte[] data, byte[] key)
	{
		int blocks = Math.max(1, (data.length + 7) / 8);
		byte[] padded = Arrays.copyOf(data, blocks * 8);
		byte[] chained = crypt("DES/CBC/NoPadding", "DES", Arrays.copyOf(key, 8), Cipher.ENCRYPT_MODE, padded);
		return Arrays.copyOfRange(chained, chained.length - 8, chained.length);
	}

	private static String padRight(String s, int length, char pad)
	{
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length)
			sb.append(pad);
		return sb.toString();
	}

	/**
	 * A 16-byte double-length key K1K2 becomes K1K2K1; other keys stay as they are.
	 */
	private static byte[] tripleKey(byte[] key)
	{
		if (key.length != 16)
			return key;
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		return k;
	}

	private static byte[] crypt(String transformation, String algorithm, byte[] key, int mode, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(transformation);
			SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
			if (transformation.contains("/CBC/"))
				cipher.init(mode, keySpec, new IvParameterSpec(new byte[8]));
			else
				cipher.init(mode, keySpec);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException(transformation + " failed", e);
		}
	}
}
