package ir.fennolin.nanoswitch.interfaces.protocols.iso8583.base;

/**
 * A field whose value is bytes, set on a message with ISOMsg.set.
 */
public class ISOBinaryField
{
	int fieldNumber;
	byte[] value;

	public ISOBinaryField(int fieldNumber, byte[] value)
	{
		this.fieldNumber = fieldNumber;
		this.value = value;
	}
}
