package casa.dodwan.util;

/**
 * Each run calls enable() on the wrapped Suspendable.
 */
public class EnablerTask extends TimerTask {


	/**
	 * Thread to suspend / resume.
	 */
	private Suspendable suspendable_;


	/**
	 * Default constructor.
	 * @param suspendable - 
	 */
	public EnablerTask(Suspendable suspendable) {
		suspendable_ = suspendable;
	} // EnablerTask()
	
	
	public void run() {
		suspendable_.enable();
	} // run()
	
	
} // class EnablerTask
