/*
 * Wraps a byte array by reference, never copying it; null until one is given.
 */
package casa.dodwan.docware;

public class Payload
{
	private byte[] buffer_ = null;

	public Payload()
	{
	}

	public Payload(byte[] buffer)
	{
		buffer_ = buffer;
	}

	public byte[] getBytes()
	{
		return this.buffer_;
	}

	public void setBytes(byte[] buffer)
	{
		this.buffer_ = buffer;
	}
}
