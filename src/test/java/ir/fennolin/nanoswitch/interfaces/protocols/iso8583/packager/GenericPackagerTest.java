/*
 * Packs field 3 and field 100 under the shaparaka definition, then checks the binary bitmaps and
 * the round trip. It then expects ISOException from the NAC definition and from a message cut
 * short.
 */
package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;

import java.util.Arrays;

import org.junit.Test;

public class GenericPackagerTest
{
	static GenericPackager definition(String name) throws ISOException
	{
		return new GenericPackager(GenericPackagerTest.class.getResourceAsStream("/ir/fennolin/tier1/protocol/" + name));
	}

	/**
	 * A null b tests pack; otherwise it tests unpack of b.
	 */
	static void assertRefused(ISOMsg m, byte[] b)
	{
		try
		{
			if (b == null)
				m.pack();
			else
				m.unpack(b);
			fail("no ISOException");
		} catch (ISOException expected)
		{
		}
	}

	@Test
	public void fieldOver64TakesASecondaryBitmapAndFieldsOutsideTheDefinitionOrCutOffAreRefused() throws Exception
	{
		ISOMsg m = new ISOMsg();
		m.setPackager(definition("iso87/shaparaka.xml"));
		m.setMTI("0200");
		m.set(3, "12");
		m.set(100, "581672000");
		byte[] b = m.pack();
		assertEquals("secondary bitmap flagged", 0x80, b[4] & 0x80);
		// Field 100 is bit 99 counted from 0 across both bitmaps. That puts it in byte 99 / 8 = 12
		// past the MTI, with mask 0x80 >> 3 = 0x10.
		assertEquals("bit 100 set", 0x10, b[4 + 12] & 0x10);
		ISOMsg back = new ISOMsg();
		back.setPackager(definition("iso87/shaparaka.xml"));
		back.unpack(b);
		assertEquals("000012", back.getString(3));
		assertEquals("581672000", back.getString(100));

		ISOMsg nac = new ISOMsg();
		nac.setPackager(definition("paymentscheme/NAC.xml"));
		assertRefused(nac, b);
		m.setPackager(definition("paymentscheme/NAC.xml"));
		assertRefused(m, null);
		// Three bytes short, the last field can't be read in full.
		assertRefused(back, Arrays.copyOf(b, b.length - 3));
	}
}
