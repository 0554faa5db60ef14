/*
 * Encodes primitive values and strings into caller-supplied byte arrays at caller-chosen offsets,
 * and decodes them back, in big-endian order (most significant byte first). Wider types reuse
 * narrower ones: a long is two ints, a float or double is its IEEE bit pattern stored as an int or
 * long, and a string is a two-byte length followed by its encoded bytes. No positions are tracked,
 * so a reader must use the same offsets and types as the writer. An offset too near the array end
 * throws ArrayIndexOutOfBoundsException, possibly after some bytes were written.
 */
package casa.dodwan.util;

/**
Utility methods to fill (write) or read contents to byte arrays.
*/
public class DataBufferizer {
	
	
    /**
     * Copies front to back one byte at a time, and a length of zero or less copies nothing. Within
     * one array, overlapping regions need toOffset at or before sourceOffset, or later source
     * bytes are read after being overwritten.
     */
    public static void copyBuffer(byte[] sourceBuffer,
                                  int sourceOffset,
                                  byte[] toBuffer,
                                  int toOffset,
                                  int length) {
        for (int i = 0; i < length; i++) {
            toBuffer[toOffset + i] = sourceBuffer[sourceOffset + i];
        }
    } // copyBuffer()
	
	
    public static void displayBuffer(byte[] buffer) {
        displayBuffer(buffer, 0, buffer.length);
        } // displayBuffer()
        
        
    /**
     * Bytes print as signed decimals, so 0xCD shows as -51.
     */
    public static void displayBuffer(byte[] buffer, int offset, int length) {
        for (int i = 0; i < length; i++) {
            System.out.print(buffer[i + offset] + " ");
            }
        System.out.println();
        } // displayBuffer()
        
        
    /**
    For testing
    */
    public static void main(String[] args) throws Exception {
        // Offsets advance by each type's width: booleans and bytes at 0 to 4, a char at 5, ints at
        // 7 and 11, longs at 15 and 23, floats at 31 and 35, doubles at 39 and 47, shorts at 55
        // and 57, the string from 59.
        byte[] buffer = new byte[128];
        displayBuffer(buffer);
        writeBoolean(true, buffer, 0);
        writeBoolean(false, buffer, 1);
        writeBoolean(true, buffer, 2);
        writeByte(12, buffer, 3);
        writeByte(-37, buffer, 4);
        writeChar('G', buffer, 5);
        writeInt(123456789, buffer, 7);
        writeInt(-123456789, buffer, 11);
        writeLong(Long.MAX_VALUE - 123456L, buffer, 15);
        writeLong(Long.MIN_VALUE + 123456L, buffer, 23);
        writeFloat(3.1415925f, buffer, 31);
        writeFloat(-3.1415925f, buffer, 35);
        writeDouble(3.1415926, buffer, 39);
        writeDouble(-3.1415926, buffer, 47);
        writeShort(12345, buffer, 55);
        writeShort(-12345, buffer, 57);
        writeString("This is a test. Nothing but a test...", buffer, 59);
        displayBuffer(buffer);
        System.out.println(readBoolean(buffer, 0));
        System.out.println(readBoolean(buffer, 1));
        System.out.println(readBoolean(buffer, 2));
        System.out.println(readByte(buffer, 3));
        System.out.println(readByte(buffer, 4));
        System.out.println(readChar(buffer, 5));
        System.out.println(readInt(buffer, 7));
        System.out.println(readInt(buffer, 11));
        System.out.println(readLong(buffer, 15) + " (" + (Long.MAX_VALUE - 123456L) + ")");
        System.out.println(readLong(buffer, 23) + " (" + (Long.MIN_VALUE + 123456L) + ")");
        System.out.println(readFloat(buffer, 31));
        System.out.println(readFloat(buffer, 35));
        System.out.println(readDouble(buffer, 39));
        System.out.println(readDouble(buffer, 47));
        System.out.println(readShort(buffer, 55));
        System.out.println(readShort(buffer, 57));
        System.out.println(readString(buffer, 59));
        } // main()
    

	
    public static boolean readBoolean(byte[] buffer, int offset) throws BufferAccessException {
        // Any nonzero byte reads as true, not only the 1 that writeBoolean stores.
        return buffer[offset] != 0;
        } // readBoolean()
        
        
    public static byte readByte(byte[] buffer, int offset) throws BufferAccessException {
        return buffer[offset];
        } // readByte()
        
        
    public static char readChar(byte[] buffer, int offset) throws BufferAccessException {
        // The high byte is sign-extended here, but the cast to char keeps only the low 16 bits, so
        // 'G' stored as 0x00 0x47 reads back as 0x0047.
        int val = buffer[offset]  << 8;
        val |= (buffer[offset +  1] & 0xff);
        return (char)val;
        } // readChar()
        
        
    public static double readDouble(byte[] buffer, int offset) throws BufferAccessException {
        return Double.longBitsToDouble(readLong(buffer, offset));
        } // readDouble()
        
        
    public static float readFloat(byte[] buffer, int offset) throws BufferAccessException {
        return Float.intBitsToFloat(readInt(buffer, offset));
        } // readFloat()
        
        
    public static int readInt(byte[] buffer, int offset) throws BufferAccessException {
        // Each byte is masked with 0xff before shifting so a negative byte does not spread ones
        // into higher bits; 123456789 is stored as 0x07 0x5B 0xCD 0x15, and unmasked 0xCD would
        // become 0xFFFFFFCD.
        int value = (buffer[offset] & 0xff) << 24;
        value |= (buffer[offset + 1] & 0xff) << 16;
        value |= (buffer[offset + 2] & 0xff) << 8;
        value |= (buffer[offset + 3] & 0xff);
        return value;
        } // readInt()
        
        
    public static long readLong(byte[] buffer, int offset) throws BufferAccessException {
        // The low int is masked to 32 unsigned bits before the OR; unmasked, a low int of
        // 0x80000000 would widen to 0xFFFFFFFF80000000 and erase the high half.
        return (((long)readInt(buffer, offset)) << 32) |
               (readInt(buffer, offset + 4) & 0xffffffffL);
        } // readLong()
        
        
    public static short readShort(byte[] buffer, int offset) throws BufferAccessException {
        int val = (buffer[offset] & 0xff) << 8;
        val |= (buffer[offset + 1] & 0xff);
        // The cast to short restores the sign: -12345 is stored as 0xCF 0xC7, which combines to
        // 53191 and casts back to -12345.
        return (short)val;
        } // readShort()
        
        
    public static String readString(byte[] buffer, int offset) throws BufferAccessException {
        // The length prefix is read as an unsigned short, 0 to 65535. Decoding uses the platform
        // default charset, as writeString encodes with it, so writer and reader must share that
        // charset.
        int strLength = readShort(buffer, offset) & 0xffff;
        return new String(buffer, offset + 2, strLength);
        } // readString()
       
       
    /**
     * True is written as 1 and false as 0.
     */
    public static void writeBoolean(boolean v, byte[] buffer, int offset) throws BufferAccessException {
        buffer[offset] = (byte)(v ? 1 : 0);
        } // writeBoolean()
            
           
    public static void writeByte(int v, byte[] buffer, int offset) throws BufferAccessException {
        // Only the low 8 bits are kept, so 200 is stored and read back as -56.
        buffer[offset] = (byte)v;
        } // writeByte()
        

    public static void writeChar(int v, byte[] buffer, int offset) throws BufferAccessException {
        // Bits of v above the low 16 are dropped.
        buffer[offset]   = (byte)( (v & 0xff00) >> 8 );
        buffer[offset+1] = (byte) (v & 0x00ff);
        } // writeChar()
        
        
    public static void writeDouble(double v, byte[] buffer, int offset) throws BufferAccessException {
        writeLong(Double.doubleToLongBits(v), buffer, offset);
        } // writeDouble()
        
        
    public static void writeFloat(float v, byte[] buffer, int offset) throws BufferAccessException {
        // floatToIntBits maps every NaN to one pattern, so NaN payloads are not kept; writeDouble
        // does the same through doubleToLongBits.
        writeInt(Float.floatToIntBits(v), buffer, offset);
        } // writeFloat()
        
        
    public static void writeInt(int v, byte[] buffer, int offset) throws BufferAccessException {
        buffer[offset]   = (byte)(0xff & (v >> 24));
        buffer[offset+1] = (byte)(0xff & (v >> 16));
        buffer[offset+2] = (byte)(0xff & (v >> 8));
        buffer[offset+3] = (byte)(0xff & v);
        } // writeInt()
        
        
    public static void writeLong(long v, byte[] buffer, int offset) throws BufferAccessException {
        // The two 32-bit halves go out high half first, the order readLong expects.
        int    hiInt = (int)(v >> 32);
        int    loInt = (int)( v & 0x00000000ffffffffl );
        writeInt(hiInt, buffer, offset);
        writeInt(loInt, buffer, offset+4);
        } // writeLong()
        
        
    public static void writeShort(int v, byte[] buffer, int offset) throws BufferAccessException {
        buffer[offset]   = (byte)(0xff & (v >> 8));
        buffer[offset+1] = (byte)(0xff & v);
        } // writeShort()
        
        
    /**
    Throws NullPointerException if str or buffer are null.
    */
    public static void writeString(String str, byte[] buffer, int offset) throws BufferAccessException {
        // The prefix is the encoded byte count, not the character count, and the string takes two
        // more bytes than that.
        byte[] strBuf = str.getBytes();
        int strLength = strBuf.length;
        writeShort(strLength, buffer, offset);
        for (int i = 0; i < strLength; i++) {
            buffer[offset + i + 2] = strBuf[i];
        }
        } // writeString()
    
    
} // class DataBufferizer
