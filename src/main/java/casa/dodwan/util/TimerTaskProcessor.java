package casa.dodwan.util;

/**
 * Does the work of a timer task that hands itself over when it fires.
 */
public interface TimerTaskProcessor<T> { public void process(T task) throws Exception; }
