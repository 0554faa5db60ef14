/*
 * Pairs a descriptor with an optional byte payload. The copy constructor and clone both build a
 * new descriptor from the source's and copy the payload into a fresh array, while the getters and
 * setters hand over references.
 */
package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Keyable;

public class Message implements Keyable<String>
{
	private Descriptor descriptor_ = null;
	private byte[] payload_ = null;

	public Message()
	{
	}
	
	public Message(Descriptor descriptor)
	{
		descriptor_ = descriptor;
	}
	
	public Message(Descriptor descriptor, byte[] payload)
	{
		descriptor_ = descriptor;
		payload_ = payload;
	}
	
	public Message(Message other)
	{
		descriptor_ = new Descriptor(other.descriptor_);
		
		if(other.payload_ == null)
		{
			payload_ = null;
		}
		else
		{
			payload_ = new byte[other.payload_.length];
			System.arraycopy(other.payload_, 0, payload_, 0, other.payload_.length);
		}
	}
	
	@Override
	public Object clone()
	{
		// Makes the same copy as the copy constructor; a null payload stays null.
		Message clone = new Message();
		clone.descriptor_ = new Descriptor(descriptor_);
		if (payload_ == null) clone.payload_ = null;
		else {
			clone.payload_ = new byte[payload_.length];
			System.arraycopy(this.payload_, 0, clone.payload_, 0, this.payload_.length);
		}
		return clone;
	}	

	public String getKey()
	{
		// Reads the key from the descriptor, so a message from the no-argument constructor needs
		// setDescriptor first.
		return this.descriptor_.getKey();
	}
	
	public byte[] getPayload()
	{
		return payload_;
	}
	
	public Descriptor getDescriptor()
	{
		return descriptor_;
	}
	
	public void setPayload(byte[] payload) 
	{
		payload_ = payload;
	}

	public void setDescriptor(Descriptor descriptor)
	{
		descriptor_ = descriptor;
	}
}
