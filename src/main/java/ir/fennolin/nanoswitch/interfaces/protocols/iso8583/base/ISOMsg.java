package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base;

import ir.fennolin.nanoswitch.interfaces.protocols.iso8583.util.Loggeable;

import java.io.PrintStream;
import java.util.TreeMap;

import org.bouncycastle.util.encoders.Hex;

/**
 * An ISO 8583 message: its fields by number, field 0 being the MTI. A field holds a String, or the
 * bytes of an ISOBinaryField. The packager set on it gives pack and unpack their layout.
 */
public class ISOMsg implements Loggeable
{
	private final TreeMap<Integer, Object> fields = new TreeMap<Integer, Object>();
	private byte[] header;
	private ISOPackager packager;

	public void setMTI(String mti)
	{
		set(0, mti);
	}

	public String getMTI() throws ISOException
	{
		if (!hasField(0))
			throw new ISOException("no MTI");
		return (String) fields.get(0);
	}

	/** A null value unsets the field. */
	public void set(int fieldNumber, String value)
	{
		if (value == null)
			unset(fieldNumber);
		else
			fields.put(fieldNumber, value);
	}

	public void set(int fieldNumber, byte[] value)
	{
		fields.put(fieldNumber, value);
	}

	public void set(ISOBinaryField field)
	{
		fields.put(field.fieldNumber, field.value);
	}

	public void unset(int fieldNumber)
	{
		fields.remove(fieldNumber);
	}

	/** The String, or the byte[] of a binary field; null when the field is absent. */
	public Object getValue(int fieldNumber)
	{
		return fields.get(fieldNumber);
	}

	/** A binary field is given as upper-case hex. */
	public String getString(int fieldNumber)
	{
		Object value = fields.get(fieldNumber);
		if (value instanceof byte[])
			return Hex.toHexString((byte[]) value).toUpperCase();
		return (String) value;
	}

	public boolean hasField(int fieldNumber)
	{
		return fields.containsKey(fieldNumber);
	}

	/** The highest field number set, 0 when none is. */
	public int getMaxField()
	{
		return fields.isEmpty() ? 0 : fields.lastKey();
	}

	/** Kept with the message; the packagers don't write it. */
	public void setHeader(byte[] header)
	{
		this.header = header;
	}

	public void setPackager(ISOPackager packager)
	{
		this.packager = packager;
	}

	public byte[] pack() throws ISOException
	{
		return packager.pack(this);
	}

	public void unpack(byte[] b) throws ISOException
	{
		packager.unpack(this, b);
	}

	public void dump(PrintStream p, String indent)
	{
		for (int fieldNumber : fields.keySet())
			p.println(indent + "Field " + fieldNumber + "=\t" + getString(fieldNumber));
	}
}
