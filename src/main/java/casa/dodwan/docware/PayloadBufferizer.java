/*
 * Copies Payload bytes into and out of a larger byte array without any length header, so readers
 * must supply the length.
 */
package casa.dodwan.docware;

import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;

public class PayloadBufferizer
extends Bufferizer<Payload>
{
	
	public Payload fromBuffer(byte[] buffer,int offset,int length)
	throws BufferAccessException
	{
		byte[] buf = new byte[length];
		System.arraycopy(buffer, offset, buf, 0, length);
		Payload payload =  new Payload(buf);
		return payload;
	}

	public int toBuffer(Payload payload,byte[] buffer,int offset)
	throws BufferAccessException
	{
		byte[] buf = payload.getBytes();
		System.arraycopy(buf, 0, buffer, offset, buf.length);
		// The returned count lets callers advance their offset.
		return buf.length;
	}
}
