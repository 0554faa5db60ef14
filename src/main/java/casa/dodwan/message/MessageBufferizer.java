package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.BufferAccessException;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.DataBufferizer;
import casa.dodwan.util.Verbosity;

/**
 * Message Bufferizer.
  */
public class MessageBufferizer extends Bufferizer<Message>
{	
	public Verbosity verbosity = new Verbosity();

	/**
	 * Reconstruct a message from a byte buffer.
	 * @param buffer data buffer
	 * @param offset data buffer offset
	 * @param length data buffer length
	 * @return a new message constructed from the buffer
	 * @throws BufferAccessException thrown when the buffer cannot be a valid message
	 */
	@Override
	public Message fromBuffer(byte[] buffer, int offset, int length) throws BufferAccessException
	{
		if (verbosity.isEnabled())
			System.out.println("MessageBufferizer.fromBuffer("+buffer+", "+offset+", "+length+")");
		
		Message message = new Message();
		try
		{			
			// At least 4 bytes are needed to read the header length, and the whole range is
			// checked before any copy.
			if ((offset < 0) || (length < 4) || (length > buffer.length - offset))
				throw new Exception("invalid buffer bounds");

			// Layout is a 4-byte header length, then the compressed descriptor, then the payload
			// filling the rest. A 20-byte header and a 100-byte payload make 124 bytes.
			int hLength = DataBufferizer.readInt(buffer, offset);
			offset += 4;

			// The header must fit after the length field. The payload is whatever remains,
			// possibly zero bytes.
			if ((hLength < 0) || (hLength > length - 4))
				throw new Exception("invalid header length");
			
			byte[] header = new byte[hLength];
			System.arraycopy(buffer, offset, header, 0, hLength);
			offset += hLength;
			
			Descriptor desc = Descriptor.fromCompress(header);
			message.setDescriptor(desc);
			
			int pLength = length - 4 - hLength;
			
			byte[] payload = new byte[pLength];
			System.arraycopy(buffer, offset, payload, 0, pLength);
			message.setPayload(payload);
		}
		catch (Exception e)
		{	
			// Every failure, including descriptor decoding, surfaces as BufferAccessException.
			e.printStackTrace();
			throw new BufferAccessException("MessageBufferizer.fromBuffer(...): "+e);
		}
		
		return message;
	}

	/**
	 * Write a message in a byte buffer.
	 * @param buffer byte buffer
	 * @param offset buffer offset
	 * @throws BufferAccessException thrown when the buffer cannot be written
	 * @return number of bytes written in buffer
	 */
	@Override
	public int toBuffer(Message message, byte[] buffer, int offset) throws BufferAccessException
	{
		// The buffer must hold 4 + header + payload bytes from offset. A short buffer makes
		// arraycopy throw, which is rethrown as BufferAccessException.
		int length = 0;

		try
		{
			byte[] header = message.getDescriptor().compress();
			length = header.length;
			
			DataBufferizer.writeInt(length, buffer, offset);
			offset += 4;
			
			System.arraycopy(header, 0, buffer, offset, length);
			offset += length;
			
			length += 4;
			
			byte[] payload = message.getPayload();
			
			// A null payload writes nothing and reads back as an empty payload.
			if (payload != null)
			{
				System.arraycopy(payload, 0, buffer, offset, payload.length);
				length += payload.length;
			}					
			
			
		}
		catch (Exception e)
		{
			throw new BufferAccessException("MessageBufferizer.toBuffer(...): "+e);
		}

		return length;
	}
}
