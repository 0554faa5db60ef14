/*
 * Callback that handles one item and may throw any exception.
 */
package casa.dodwan.util;

public interface Processor<TYPE> { public void process(TYPE item)
                                                       throws Exception; }
