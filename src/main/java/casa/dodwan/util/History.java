package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Class for maintaining a finite history of events. The typical usage is to make sure that entities have not been
 * processed "recently".
 * 
 * Implemented using a circular list.
 */
public class History<TYPE> {


	/**
	 * Main.
	 * 
	 * @param args -
	 * @throws Exception -
	 */
	public static void main(String[] args) throws Exception {
		// Every line entered is stored, including the closing "quit". A size of 20 keeps the 19
		// most recent.
		History<String> history = new History<String>(20);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String str = "help";
		while (!str.equals("quit")) {
			System.out.print("\n% ");
			str = stdin.readLine();
			if (str == null) return;
			history.put(str);
			System.out.print(history);
		}
		str = "";
		while (!str.equals("quit")) {
			System.out.print("\n? ");
			str = stdin.readLine();
			if (str == null) return;
			long now = Time.currentTimeMillis();
			long first = history.lookupFirst(str);
			long last = history.lookupLast(str);
			System.out.print("String '" + str + "' ");
			if (first == -1) {
				System.out.println("is not in history");
				continue;
			}
			if (first == last) {
				System.out.println("was seen once " + (now - first)/1000 + " seconds ago");
			} else {
				System.out.println("was first seen " + (now - first)/1000 +
								   " seconds ago, and last seen " + (now - last)/1000 + " seconds ago");
			}
		}
	} // main()

	/**
	 * The head index in the circular list.
	 */
	private int head_;

	/**
	 * The tail index in the circular list.
	 */
	private int tail_;

	/**
	 * The time at which each previous processed document was recorded here.
	 */
	private long[] recordingTimes_;

	/**
	 * The size of the circular list.
	 */
	private int size_;

	/**
	 * The previously-processed documents, as an array for more efficient access. Object here refers to the
	 * thing being considered.
	 */
	private Object[] values_;

	/**
	 * Controls its verbosity.
	 */
	public Verbosity verbosity;


	/**
	 * Default constructor.
	 * @param size - 
	 */
	public History(int size) {
		// One slot always stays empty because head == tail means empty, so capacity is size - 1. A
		// size of 1 keeps nothing.
		verbosity = new Verbosity();
		size_ = size;
		values_ = new Object[size_];
		recordingTimes_ = new long[size_];
		head_ = 0;
		tail_ = 0;
	} // History()


	/**
	 * Returns the recording time of the oldest occurrence of the argument, searching from the tail of the queue,
	 * or -1 if it is not in the history.
	 * 
	 * @param value -
	 * @return -
	 */
	public synchronized long lookupFirst(TYPE value) {
		long recorded = -1;
		// Scans oldest first, from tail toward head, and stops at the first match.
		for (int cursor = tail_; cursor != head_ && recorded == -1;
		cursor = (cursor + 1) % size_) {
			// value must be non-null. Stored nulls are skipped without error.
			if (value.equals(values_[cursor])) {
				recorded = recordingTimes_[cursor];
			}
		}
		if (verbosity.isEnabled()) {
			System.out.println("History.lookupFirst('" + value + "'): " + recorded);
		}
		return recorded;
	} // lookupFirst()


	/**
	 * Returns the recording time of the most recent occurrence of the argument, searching from the head of the
	 * queue backwards, or -1 if it is not in the history.
	 * 
	 * @param value -
	 * @return -
	 */
	public synchronized long lookupLast(TYPE value) {
		if (verbosity.isEnabled()) {
			System.out.println("History.lookupLast('" + value + "')");
		}
		long recorded = -1;
		if (head_ != tail_) {    // If there is anything at all in the queue
			// Walks back from the slot before head down to tail inclusive. For example, with size
			// 5, tail 3 and head 1, it visits 0, 4, 3 and stops at 2.
			for (int cursor = (head_ + size_ - 1) % size_; 
			cursor != (tail_ + size_ - 1) % size_ && recorded == -1;
			cursor = (cursor + size_ - 1) % size_) {       	
				if (value.equals(values_[cursor])) {
					recorded = recordingTimes_[cursor];
				}
			}
		}
		if (verbosity.isEnabled()) {
			System.out.println("History.lookupLast('" + value + "'): " + recorded);
		}
		return recorded;
	} // lookupLast()


	/**
	 * Removes any entry younger than the argument date.
	 * 
	 * @param date -
	 */
	public synchronized void purgeAfter(long date) {
		if (verbosity.isEnabled()) {
			System.out.println("History.purgeAfter('" + date + "')");
		}
		while (tail_ != head_) {
			// The newest entry is just before the head.
			if (recordingTimes_[(head_ + size_ - 1) % size_] > date) {
				// Entries beyond the new head remain in the arrays but fall outside the window and
				// are overwritten later.
				head_ = (head_ > 0 ? head_ - 1 : size_ - 1);
			} else {
				break;
			}
		}
	} // purgeAfter()


	/**
	 * Removes any entry older than the argument date.
	 * 
	 * @param date -
	 */
	public synchronized void purgeBefore(long date) {
		if (verbosity.isEnabled()) {
			System.out.println("History.purgeBefore('" + date + "')");
		}
		while (tail_ != head_) {
			// Same ordering assumption as purgeAfter, starting from the oldest entry.
			if (recordingTimes_[tail_] < date) {
				tail_ = (tail_ + 1) % size_;
			} else {
				break;
			}
		}
	} // purgeBefore()


	/**
	 * Adds an entry to the list. Overwrites the entry indicated by the head if necessary in order to fill the array.
	 * If the oldest entry gets overwritten, the tail of the circular list is moved accordingly and a warning is
	 * displayed.
	 * 
	 * @param value -
	 */
	public synchronized void put(TYPE value) {
		if (verbosity.isEnabled()) {
			System.out.println("History.put('" + value + "')");
		}
		long now = Time.currentTimeMillis();
		recordingTimes_[head_] = now;
		values_ [head_] = value;
		head_ = (head_ + 1) % size_;
		// Buffer full: the tail advances and the oldest entry is dropped.
		if (head_ == tail_) {
			tail_ = (tail_ + 1) % size_;
			if (verbosity.isEnabled()) {
				System.out.println("History.put('" + value + "'): WARNING: a non-obsolete entry has been overwritten");
			}
		}
		if (verbosity.isEnabled()) {
			System.out.println("History.addDocumentId('" + value + "') done");
			System.out.println(this);
		}
	} // put()


	private synchronized String queueToString () {
		long now = Time.currentTimeMillis();
		String result = "";
		for (int cursor = tail_;
		cursor != head_;
		cursor = (cursor + 1 ) % size_) {
			// Ages are shown in whole seconds, using integer division.
			result += "['" + values_[cursor] + "', " + (now - recordingTimes_[cursor])/1000 + "] ";
		}
		return result;
	} // queueToString()


	/**
	 * Returns a string summarising the history status.
	 */
	public String toString() {
		return "History(" + "size= " + size_ + ", head= " + head_ + ", tail= " + tail_ + ", "
		+ "queue= " + queueToString();
	} // toString()


} // class History
