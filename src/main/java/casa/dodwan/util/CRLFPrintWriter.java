package casa.dodwan.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * PrintWriter whose println variants always end lines with "\r\n", whatever the platform's line
 * separator is.
 */
public class CRLFPrintWriter
    extends PrintWriter
{
  private static final String CRLF = "\r\n";

  private boolean autoFlush_ = false;

  public CRLFPrintWriter(OutputStream out)
  {
    super(out);
  }

  public CRLFPrintWriter(OutputStream out,
			 boolean autoFlush)
  {
    super(out, autoFlush);
    autoFlush_ = autoFlush;
  }

  public CRLFPrintWriter(Writer out)
  {
    super(out);
  }

  public CRLFPrintWriter(Writer out,
			 boolean autoFlush)
  {
    super(out, autoFlush);
    autoFlush_ = autoFlush;
  }

  /**
   * Every other println calls print and then this method, so changing it changes all line endings.
   * PrintWriter's own println is never reached, so this method flushes when autoFlush is set.
   */
  public void println()
  { super.print(CRLF); if (autoFlush_) flush(); }

  public void println(boolean value)
  { super.print(value); println(); }

  public void println(char value)
  { super.print(value); println(); }

  public void println(char[] value)
  { super.print(value); println(); }

  public void println(double value)
  { super.print(value); println(); }

  public void println(float value)
  { super.print(value); println(); }

  public void println(int value)
  { super.print(value); println(); }

  public void println(long value)
  { super.print(value); println(); }

  public void println(Object value)
  { super.print(value); println(); }

  public void println(String value)
  { super.print(value); println(); }
};
