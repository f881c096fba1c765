/*
 * Holds bytes in an array that grows as needed until a write would reach past maxMemory. That
 * write copies the current bytes into a temporary RandomAccessFile, and from then on every read
 * and write goes to the file. size tracks the logical length in both modes. truncate only lowers
 * size, so bytes past it stay in the array or file, but read and the stream stop at size.
 */
package macromedia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A growable byte store for long data and buffered replies. The bytes are kept in memory up to
 * the memory limit; past it they move to a temporary file, which is removed when the program
 * ends. Positions are 0-based, and a write may overwrite or extend the data but leave no gap.
 */
public class UtilPagedTempBuffer {

    private static String footprint = "$Revision:   1.0  $";

    private static final int DEFAULT_MAX_MEMORY = 1024 * 1024;

    private int maxMemory;

    /**
     * Starts at 1024 bytes and is set to null once the data has moved to the file.
     */
    private byte[] memory = new byte[1024];

    private RandomAccessFile file;

    /**
     * Logical length; after truncate, the array or file may hold more bytes than this.
     */
    private long size;

    public UtilPagedTempBuffer() {
        this(DEFAULT_MAX_MEMORY);
    }

    public UtilPagedTempBuffer(int maxMemory) {
        // A zero or negative limit falls back to the 1 MB default.
        this.maxMemory = maxMemory > 0 ? maxMemory : DEFAULT_MAX_MEMORY;
    }

    public long getSize() {
        return size;
    }

    public int write(int position, byte[] data) throws UtilException {
        return write((long) position, data, 0, data.length);
    }

    /**
     * Writes len bytes at position and returns len.
     */
    public int write(long position, byte[] data, int offset, int len) throws UtilException {
        if (position < 0 || position > size) {
            // The message reports position + 1, a 1-based position. A write at exactly size
            // appends to the data.
            throw new UtilException(UtilException.INVALID_POSITION, new String[] {String.valueOf(position + 1)});
        }
        long end = position + len;
        try {
            // The move to the file happens once. With the default limit, a write ending at byte
            // 1048577 first copies the size bytes already held, then writes at the file position.
            if (file == null && end > maxMemory) {
                File tempFile = File.createTempFile("macromedia", ".tmp");
                tempFile.deleteOnExit();
                file = new RandomAccessFile(tempFile, "rw");
                file.write(memory, 0, (int) size);
                memory = null;
            }
            if (file != null) {
                file.seek(position);
                file.write(data, offset, len);
            } else {
                if (end > memory.length) {
                    // Grows to the larger of end and twice the current length, capped at
                    // maxMemory: with 1024 bytes held and end at 1500, the array becomes 2048.
                    memory = java.util.Arrays.copyOf(memory, (int) Math.min(maxMemory, Math.max(end, 2L * memory.length)));
                }
                System.arraycopy(data, offset, memory, (int) position, len);
            }
        } catch (IOException e) {
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
        // An overwrite inside the data leaves size unchanged; only a write past the end raises it.
        size = Math.max(size, end);
        return len;
    }

    /**
     * Reads up to len bytes from position; returns the count read, or -1 at the end of the data.
     */
    public int read(long position, byte[] data, int offset, int len) throws UtilException {
        if (position < 0) {
            throw new UtilException(UtilException.INVALID_POSITION, new String[] {String.valueOf(position + 1)});
        }
        if (len == 0) {
            return 0;
        }
        if (position >= size) {
            return -1;
        }
        // Clamped to what remains: with size 10, position 8 and len 5, two bytes are read.
        int count = (int) Math.min(len, size - position);
        try {
            if (file != null) {
                file.seek(position);
                file.readFully(data, offset, count);
            } else {
                System.arraycopy(memory, (int) position, data, offset, count);
            }
        } catch (IOException e) {
            throw new UtilException(UtilException.IO_ERROR, new String[] {e.getMessage()});
        }
        return count;
    }

    /**
     * Cuts the data down to newSize bytes.
     */
    public void truncate(long newSize) throws UtilException {
        if (newSize < 0 || newSize > size) {
            throw new UtilException(UtilException.INVALID_POSITION, new String[] {String.valueOf(newSize)});
        }
        size = newSize;
    }

    /**
     * A stream over the data from its start, reading what the buffer holds at each read.
     */
    public InputStream getInputStream() {
        return new InputStream() {
            // Each stream keeps its own position, so several streams can read the same buffer
            // independently.
            private long position = 0;

            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    int count = UtilPagedTempBuffer.this.read(position, b, off, len);
                    if (count > 0) {
                        position += count;
                    }
                    return count;
                } catch (UtilException e) {
                    throw new IOException(e.getMessage());
                }
            }

            public long skip(long n) {
                // Clamped so the skip is never negative and never moves past size.
                long skipped = Math.max(0, Math.min(n, size - position));
                position += skipped;
                return skipped;
            }

            public int available() {
                return (int) Math.min(Integer.MAX_VALUE, size - position);
            }
        };
    }
}
