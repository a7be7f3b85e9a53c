/*
 * Writes a message as XML text with one field element per set field, in ascending field number,
 * and reads such XML back into a message. Binary fields travel as hex with a type marker, so
 * unpack rebuilds them as bytes rather than Strings.
 */
package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XML form of a message, as the templates under msgXMLSrc hold it:
 * <pre>
 * &lt;isomsg&gt;
 *   &lt;field id="0" value="0200"/&gt;
 *   &lt;field id="52" value="0303343CFA1F9F35" type="binary"/&gt;
 * &lt;/isomsg&gt;
 * </pre>
 * A binary field's value is its bytes in hex.
 */
public class XMLPackager implements ISOPackager
{
	public byte[] pack(ISOMsg m) throws ISOException
	{
		StringBuilder xml = new StringBuilder("<isomsg>\n");
		// Walks every number from 0 up to getMaxField and skips the unset ones, so the elements
		// come out in ascending order.
		for (int i = 0; i <= m.getMaxField(); i++)
			if (m.hasField(i))
			{
				// getString gives a binary value as upper-case hex. escape keeps markup characters
				// in text values from breaking the attribute; for example A&B is written as
				// A&amp;B.
				xml.append("  <field id=\"").append(i).append("\" value=\"").append(escape(m.getString(i)));
				xml.append(m.getValue(i) instanceof byte[] ? "\" type=\"binary\"/>\n" : "\"/>\n");
			}
		return xml.append("</isomsg>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	public void unpack(ISOMsg m, byte[] b) throws ISOException
	{
		try
		{
			NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(b)).getElementsByTagName("field");
			for (int i = 0; i < fields.getLength(); i++)
			{
				Element field = (Element) fields.item(i);
				int id = Integer.parseInt(field.getAttribute("id"));
				if ("binary".equals(field.getAttribute("type")))
					m.set(new ISOBinaryField(id, ISOUtil.hex2byte(field.getAttribute("value"))));
				else
					m.set(id, field.getAttribute("value"));
			}
		} catch (Exception e)
		{
			throw new ISOException(e);
		}
	}

	private static String escape(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
