package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.packager;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOBinaryField;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOException;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOMsg;
import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base.ISOPackager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.IsoValue;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;

/**
 * Packs and unpacks messages in the layout of a definition:
 * <pre>
 * &lt;isopackager&gt;
 *   &lt;isofield id="2" length="19" name="PAN - PRIMARY ACCOUNT NUMBER" type="LLVAR"/&gt;
 * &lt;/isopackager&gt;
 * </pre>
 * type is a j8583 IsoType name. The message is text: a 4-digit MTI, a binary bitmap (a secondary
 * one when a field over 64 is set), then the fields, a BINARY one as hex text. j8583 does the
 * encoding.
 */
public class GenericPackager implements ISOPackager
{
	private static final String ENCODING = "ISO-8859-1";

	/** Each field's type and length, as j8583 reads them; also what pack writes by. */
	private final Map<Integer, FieldParseInfo> parseMap = new HashMap<Integer, FieldParseInfo>();

	public GenericPackager(InputStream definition) throws ISOException
	{
		try
		{
			NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(definition)
					.getElementsByTagName("isofield");
			for (int i = 0; i < fields.getLength(); i++)
			{
				Element field = (Element) fields.item(i);
				int id = Integer.parseInt(field.getAttribute("id"));
				// the MTI and the bitmap are j8583's own
				if (id > 1)
					parseMap.put(id, FieldParseInfo.getInstance(IsoType.valueOf(field.getAttribute("type")),
							Integer.parseInt(field.getAttribute("length")), ENCODING, false));
			}
		} catch (Exception e)
		{
			throw new ISOException(e);
		}
	}

	public byte[] pack(ISOMsg m) throws ISOException
	{
		try
		{
			IsoMessage message = new IsoMessage();
			message.setType(Integer.parseInt(m.getMTI(), 16));
			message.setBinaryBitmap(true);
			message.setCharacterEncoding(ENCODING);
			for (int i = 2; i <= m.getMaxField(); i++)
				if (m.hasField(i))
				{
					FieldParseInfo field = parseMap.get(i);
					if (field == null)
						throw new ISOException("field " + i + " is not in the definition");
					IsoType type = field.getType();
					message.setValue(i, m.getValue(i), type, type.needsLength() ? field.getLength() : 0);
				}
			return message.writeData();
		} catch (ISOException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new ISOException(e);
		}
	}

	public void unpack(ISOMsg m, byte[] b) throws ISOException
	{
		try
		{
			String mti = new String(b, 0, 4, ENCODING);
			MessageFactory<IsoMessage> factory = new MessageFactory<IsoMessage>();
			factory.setUseBinaryBitmap(true);
			factory.setCharacterEncoding(ENCODING);
			factory.setParseMap(Integer.parseInt(mti, 16), parseMap);
			IsoMessage message = factory.parseMessage(b, 0);
			m.setMTI(mti);
			for (int i = 2; i <= 128; i++)
				if (message.hasField(i))
				{
					IsoValue<Object> value = message.getField(i);
					if (value.getValue() instanceof byte[])
						m.set(new ISOBinaryField(i, (byte[]) value.getValue()));
					else
						m.set(i, value.toString());
				}
		} catch (Exception e)
		{
			throw new ISOException(e);
		}
	}
}
