package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;

/**
 * Segmentation and reassembly of messages. A fragment carries a copy of the original descriptor
 * with its own document id, plus the original document id, the number of fragments and its rank.
 */
public class MessageSAR
{
	/**
	 * Cuts the payload of a message into fragments of at most size bytes.
	 */
	public static Message[] fragment(Message message, int size)
	{
		byte[] payload = message.getPayload();
		String docId = message.getDescriptor().getDocumentId();
		// Rounds up: 130000 bytes at size 60000 give 3 fragments of 60000, 60000 and 10000. An
		// empty payload gives no fragments; size must be above zero.
		int nbFragments = (payload.length + size - 1) / size;
		Message[] fragments = new Message[nbFragments];

		for (int i = 0; i < nbFragments; i++)
		{
			Descriptor descriptor = new Descriptor(message.getDescriptor());
			// Fragment ids are the original id followed by "#0", "#1" and so on.
			descriptor.setDocumentId(docId + "#" + i);
			descriptor.setOriginalDocumentId(docId);
			descriptor.setNbFragments(nbFragments);
			descriptor.setFragmentId(i);

			int length = Math.min(size, payload.length - i * size);
			byte[] part = new byte[length];
			System.arraycopy(payload, i * size, part, 0, length);
			fragments[i] = new Message(descriptor, part);
		}
		return fragments;
	}

	/**
	 * Joins the payloads of the fragments, in the order of the array.
	 */
	public static byte[] reassemble(Message[] fragments)
	{
		// Fragment ids are not read, so the caller puts the fragments in fragment-id order.
		int length = 0;
		for (Message fragment : fragments)
			length += fragment.getPayload().length;

		byte[] payload = new byte[length];
		int offset = 0;
		for (Message fragment : fragments)
		{
			System.arraycopy(fragment.getPayload(), 0, payload, offset, fragment.getPayload().length);
			offset += fragment.getPayload().length;
		}
		return payload;
	}
}
