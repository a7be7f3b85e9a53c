/*
 * Round-trips a message through XMLPackager. A binary field must be written with its hex value and
 * the binary type and come back as the same bytes. A text field full of markup characters must
 * come back unchanged after escaping.
 */
package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XMLPackagerTest
{
	@Test
	public void binaryFieldAndMarkupComeBackFromXml() throws Exception
	{
		ISOMsg m = new ISOMsg();
		m.setPackager(new XMLPackager());
		m.setMTI("0200");
		m.set(new ISOBinaryField(52, ISOUtil.hex2byte("0C6AC74B65BC086F")));
		m.set(43, "A&B <\"C\">");
		byte[] xml = m.pack();
		assertTrue(new String(xml, "UTF-8").contains("<field id=\"52\" value=\"0C6AC74B65BC086F\" type=\"binary\"/>"));

		ISOMsg back = new ISOMsg();
		back.setPackager(new XMLPackager());
		back.unpack(xml);
		assertEquals("0200", back.getMTI());
		assertArrayEquals(ISOUtil.hex2byte("0C6AC74B65BC086F"), (byte[]) back.getValue(52));
		assertEquals("A&B <\"C\">", back.getString(43));
	}
}
