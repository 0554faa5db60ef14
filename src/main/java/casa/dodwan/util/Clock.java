/*
 * Declares one method that supplies a current time in milliseconds.
 */
package casa.dodwan.util;

public interface Clock {
  long currentTimeMillis();
}
