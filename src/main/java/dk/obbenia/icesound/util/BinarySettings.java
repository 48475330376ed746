/*
 * Serializes settings as a flat list of 8-byte little-endian records, each an int id followed by a
 * float value. set appends one record, growing the buffer when fewer than 8 bytes remain. array
 * returns the written bytes, cached until the next set or clear, and getChecksum is a CRC32 over
 * them. Ids are not deduplicated, so setting one id twice stores two records.
 */
package dk.obbenia.icesound.util;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class BinarySettings {

    private static boolean bVerboseLog = false;

    private int initialCapacity;
    private int currentCapacity;

    private ByteBuffer byteBuffer;
    private Logger logger;

    private byte[] byteArray;

    public BinarySettings(Logger _logger, int numSettings) {
        logger = _logger;
        initialCapacity = numSettings;
        currentCapacity = numSettings;
        // The first reallocate already grows, so the default 20 settings yield 40 record slots, a
        // 320-byte buffer.
        reallocate();
    }

    public BinarySettings(Logger _logger) {
        this(_logger, 20);
    }

    private int grow(int capacityNow) {
        // Integer steps: 40 becomes 80, 150 becomes 225, 250 becomes 300.
        if (capacityNow < 100) return capacityNow*2;
        if (capacityNow < 200) return capacityNow*15/10;  // Times 1.5
        if (capacityNow < 300) return capacityNow*12/10;  // Times 1.2
        return capacityNow*12/10;  // Times 1.2
    }

    private void reallocate() {
        logger.d(bVerboseLog, "Reallocating");
        currentCapacity=grow(currentCapacity);
        ByteBuffer newByteBuffer = ByteBuffer.allocate(currentCapacity*8);
        newByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The whole old backing array is copied, which equals the written bytes because this runs
        // only when the buffer is full; the new position lands right after them.
        if (byteBuffer!=null) newByteBuffer.put(byteBuffer.array());
        byteBuffer=newByteBuffer;
    }

    private boolean hasRoom() {
        return byteBuffer.remaining() >= 8;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean set(int id, float value) {
        boolean retval = true;
        if (!hasRoom()) reallocate();
        byteArray=null;
        try {
        byteBuffer.putInt(id);
        byteBuffer.putFloat(value);
        } catch (BufferOverflowException e) {
            logger.e("Buffer overflow exception", e);
            retval = false;
        }
        return retval;
    }

    public void clear() { byteBuffer.clear(); byteArray=null; }

    public boolean isEmpty() {
        return byteBuffer.position()==0;
    }


    public byte[] array() {
        if (byteArray!=null) return byteArray;
            int len = byteBuffer.position();
            byteArray = new byte[len];
            System.arraycopy(byteBuffer.array(), 0, byteArray, 0, len);
            return byteArray;
    }

    public int getChecksum() {
        CRC32 crc = new CRC32();
        crc.update(this.array());
        // The unsigned 32-bit CRC is narrowed to int, so values of 2^31 and above come back
        // negative, e.g. 0xFFFFFFFF gives -1.
        return (int) crc.getValue();
    }

}
