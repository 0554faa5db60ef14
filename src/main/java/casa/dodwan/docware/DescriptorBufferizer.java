package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.xml.XmlElement;

/**
 * A descriptor as its XML text, the form of the files in a cache's descriptors folder.
 */
public class DescriptorBufferizer
extends Bufferizer<Descriptor>
{

	public Descriptor fromBuffer(byte[] buffer,int offset,int length)
	throws BufferAccessException
	{
		try {
			// The bytes are decoded with the platform's default charset; any parse failure, or an
			// element not named "descriptor", becomes a BufferAccessException.
			return new Descriptor(XmlElement.fromXmlString(new String(buffer, offset, length)));
		}
		catch (Exception e) {
			throw new BufferAccessException("DescriptorBufferizer.fromBuffer(...): "+e);
		}
	}

	public int toBuffer(Descriptor desc,byte[] buffer,int offset)
	throws BufferAccessException
	{
		byte[] buf = desc.toBytes();
		// buffer must have room for the whole text from offset, or arraycopy throws; returns the
		// number of bytes written.
		System.arraycopy(buf, 0, buffer, offset, buf.length);
		return buf.length;
	}
}
