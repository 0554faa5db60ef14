package casa.dodwan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Converts E to and from byte arrays. Subclasses supply fromBuffer and toBuffer, and this class
 * adds the file reading and writing.
 */
public abstract class Bufferizer <E> {
    // This is a _very_ crude bufferizer (although it is kept generic).

    // NOTE that this implementation is *NOT* thread-safe, since we are sharing
    // a common buffer_  !!!

    private static byte[]  buffer_ = new byte[64536];

    public abstract E fromBuffer(byte[] buffer, int offset, int length)
	throws BufferAccessException;
    public abstract int    toBuffer  (E obj, byte[] buffer, int offset)
	throws BufferAccessException;


    public E fromFile(String fileName)
	throws BufferAccessException, IOException
    {
	// A "file:" prefix, as in "file:" + path, names the same path.
	File file = new File(fileName.startsWith("file:") ? fileName.substring(5) : fileName);
	return fromFile(file);
    }
  

    public E fromFile(File file)
	throws BufferAccessException, IOException
    {
	InputStream in         = new FileInputStream(file);
	// The buffer is sized to the file length cast to int, and the whole array is handed to
	// fromBuffer. An empty file gives a zero-length buffer.
	int         fileLength = (int)file.length();
	byte[]      buffer     = new byte[fileLength];
      
	in.read(buffer, 0, fileLength);
	in.close();
      
	E result = fromBuffer(buffer, 0, buffer.length);
	return result;
    }


    public void toFile(E obj, String fileName)
	throws BufferAccessException, IOException
    {
	File file = new File(fileName);
	toFile(obj, file);
    }
  

    public void toFile(E obj, File file)
	throws BufferAccessException, IOException
    {
	PrintStream out      = new PrintStream(file);
	try {
	// toBuffer returns the number of bytes it placed in the shared 64536-byte buffer_, and exactly
	// that many bytes are written to the file.
	int         length   = toBuffer(obj, buffer_, 0);
      
	out.write(buffer_, 0, length);
	} finally {
	out.close();
	}
    }
  

  }
