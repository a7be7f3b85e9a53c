/*
 * Pins MACbk's PIN block, its ePay cipher and its MAC against values worked out outside this code,
 * so a change to any of them fails here. The PIN test also requires HasinEncryptPIN and
 * MAC.EncryptPIN to give the same block as MACbk.EncryptPIN.
 */
package ir.fennolin.util.mac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class MACbkTest
{
	// PIN 1234, PAN 4111111111111111: 041234FFFFFFFFFF XOR 0000111111111111 = 041225EEEEEEEEEE,
	// encrypted by openssl (des-ecb, des-ede-ecb).
	@Test
	public void pinBlockIsFormat0EncryptedUnderTheKey()
	{
		assertEquals("2DF7FAA76874E4F4", MACbk.EncryptPIN("1234", "4111111111111111", Hex.decode("1B1B1B1B1B1B1B1B"), false));
		// HasinEncryptPIN takes no key, yet it must give the block made under the 8-byte
		// 1B1B1B1B1B1B1B1B key.
		assertEquals("2DF7FAA76874E4F4", MACbk.HasinEncryptPIN("1234", "4111111111111111"));
		assertEquals("2DF7FAA76874E4F4", MAC.EncryptPIN("1234", "4111111111111111", Hex.decode("1B1B1B1B1B1B1B1B"), false));
	}

	@Test
	public void doubleLengthKeyUsesTripleDes()
	{
		// A 16-byte key must give the des-ede-ecb block named in the comment above, not the
		// single-DES one.
		assertEquals("2A3D408A1977DDE9", MACbk.EncryptPIN("1234", "4111111111111111", Hex.decode("0123456789ABCDEFFEDCBA9876543210"), false));
	}

	@Test
	public void ePayRoundTripsOnlyUnderTheSameKey()
	{
		byte[] key = Hex.decode("22C47014FCE06769090E4C3FDAD0C5AE6C675565D7007021");
		byte[] plain = "<epay><amount>1000</amount></epay>".getBytes();
		byte[] encrypted = MACbk.EPayEncrypt(plain, key);
		// The length is a multiple of the 8-byte DES block, so the 34-byte plain text is padded to
		// 40.
		assertEquals(0, encrypted.length % 8);
		assertFalse(Arrays.equals(plain, Arrays.copyOf(encrypted, plain.length)));
		assertArrayEquals(plain, MACbk.EPayDecrypt(encrypted, key));

		byte[] wrongKey = Hex.decode("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
		// A wrong key passes either by giving bytes other than plain or by throwing
		// IllegalArgumentException.
		try
		{
			assertFalse(Arrays.equals(plain, MACbk.EPayDecrypt(encrypted, wrongKey)));
		} catch (IllegalArgumentException badPadding)
		{
			// a wrong key usually breaks the padding
		}
	}

	// FIPS 113 / ANSI X9.9 example: key 0123456789ABCDEF, "7654321 Now is the time for ".
	@Test
	public void macIsIso9797Algorithm1()
	{
		// Hex.encode gives lowercase digits, hence the lowercase expected MAC.
		assertEquals("f1d30f6849312ca4", new String(Hex.encode(MACbk.shetabMac("7654321 Now is the time for ".getBytes(), Hex.decode("0123456789ABCDEF")))));
	}
}
