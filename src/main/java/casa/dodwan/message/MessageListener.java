package casa.dodwan.message;

/**
 * Told of each message that a MessageDispatcher receives.
 */
public interface MessageListener
{
	/**
	 * An exception thrown here reaches the caller.
	 */
	public void receivedMessage(Message message) throws Exception;
}
