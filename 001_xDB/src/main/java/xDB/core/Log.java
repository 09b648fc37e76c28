package xDB.core;

import com.minetra.error.MinetraException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;

/**
 * The log file of a federation. Each record is stored as its length (4 bytes), its bytes and a
 * CRC-32 of them (4 bytes); its LSN is the position of that frame plus the base of the file, so
 * LSNs only grow, also over a reset. A frame that does not check out ends the log: it is the tail
 * of a write that a crash interrupted.
 * <p>
 * The 32-byte file header holds a magic number, the base, the LSN where recovery starts its redo
 * and the LSN of the last checkpoint record.
 */
public final class Log {

    /** Record types of the transaction records, which have no handler. */
    static final int TYPE_COMMIT = 1;
    static final int TYPE_ABORT = 2;
    static final int TYPE_CHECKPOINT = 4;
    static final int TYPE_PREPARE = 5;

    private static final long MAGIC = 0x6d696e6574726c67L;

    private static final int FILE_HEADER = 32;

    private final FileChannel channel;

    /** LSN of file position 0. */
    private long base;

    /** LSN of the next record. */
    private volatile long end;

    /** LSN up to which the log is forced to disk. */
    private long flushed;

    private long redoStart;

    private long checkpoint;

    private Log(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Creates an empty log file.
     */
    static Log create(File file) {
        try {
            FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.READ, StandardOpenOption.WRITE);
            Log log = new Log(channel);
            log.end = FILE_HEADER;
            log.writeHeader();
            return log;
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Opens a log file and cuts off a torn tail.
     */
    static Log open(File file, boolean readOnly) {
        try {
            FileChannel channel = readOnly ? FileChannel.open(file.toPath(), StandardOpenOption.READ)
                    : FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
            try {
                Log log = new Log(channel);
                ByteBuffer header = ByteBuffer.allocate(FILE_HEADER);
                readFully(channel, header, 0L);
                header.flip();
                if (header.getLong() != MAGIC)
                    throw new MinetraException(2006, file + " is not a log file");
                log.base = header.getLong();
                log.redoStart = header.getLong();
                log.checkpoint = header.getLong();
                long position = FILE_HEADER;
                long size = channel.size();
                while (true) {
                    byte[] record = log.readFrame(position, size);
                    if (record == null)
                        break;
                    position += record.length + 8;
                }
                log.end = log.base + position;
                log.flushed = log.end;
                if (position < size && !readOnly)
                    channel.truncate(position);
                return log;
            } catch (IOException | RuntimeException e) {
                try {
                    channel.close();
                } catch (IOException suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, position);
            if (n < 0)
                throw new java.io.EOFException();
            position += n;
        }
    }

    /**
     * Reads the frame at a file position; null if there is no valid frame.
     */
    private byte[] readFrame(long position, long size) throws IOException {
        if (position + 8 > size)
            return null;
        ByteBuffer length = ByteBuffer.allocate(4);
        readFully(channel, length, position);
        int len = length.getInt(0);
        if (len < RedoOperation.HEADER_SIZE || position + 8 + len > size)
            return null;
        ByteBuffer body = ByteBuffer.allocate(len + 4);
        readFully(channel, body, position + 4);
        byte[] record = new byte[len];
        body.flip();
        body.get(record);
        CRC32 crc = new CRC32();
        crc.update(record);
        if ((int) crc.getValue() != body.getInt())
            return null;
        return record;
    }

    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(FILE_HEADER);
        header.putLong(MAGIC).putLong(base).putLong(redoStart).putLong(checkpoint).flip();
        while (header.hasRemaining())
            channel.write(header, header.position());
        channel.force(true);
    }

    /**
     * Appends a record and returns its LSN.
     */
    public synchronized long append(byte[] record, int length) {
        long lsn = end;
        ByteBuffer frame = ByteBuffer.allocate(length + 8);
        CRC32 crc = new CRC32();
        crc.update(record, 0, length);
        frame.putInt(length).put(record, 0, length).putInt((int) crc.getValue()).flip();
        try {
            long position = lsn - base;
            while (frame.hasRemaining())
                position += channel.write(frame, position);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
        end = lsn + length + 8;
        return lsn;
    }

    /**
     * Reads the record with the given LSN.
     */
    public byte[] read(long lsn) {
        try {
            byte[] record = readFrame(lsn - base, end - base);
            if (record == null)
                throw new MinetraException(104, "No log record at " + lsn);
            return record;
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Returns the LSN of the record that follows the given one.
     */
    static long next(long lsn, byte[] record) {
        return lsn + record.length + 8;
    }

    /**
     * Forces everything written so far to disk.
     */
    public synchronized void flush() {
        if (flushed == end)
            return;
        try {
            channel.force(false);
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
        flushed = end;
    }

    public long getEndLsn() {
        return end;
    }

    /** The LSN of the first record in the file. */
    synchronized long getFirstLsn() {
        return base + FILE_HEADER;
    }

    synchronized long getRedoStart() {
        return redoStart == 0L ? getFirstLsn() : redoStart;
    }

    /**
     * Notes a checkpoint: the next recovery redoes the log from redoStart on and takes the running
     * transactions from the checkpoint record.
     */
    synchronized void setCheckpoint(long redoStart, long checkpointLsn) {
        flush();
        this.redoStart = redoStart;
        this.checkpoint = checkpointLsn;
        try {
            writeHeader();
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }

    /**
     * Empties the log when nothing was written after the given LSN; the LSNs go on from the end.
     */
    synchronized boolean resetIfAt(long expectedEnd) {
        if (end != expectedEnd)
            return false;
        try {
            base = end - FILE_HEADER;
            redoStart = 0L;
            checkpoint = 0L;
            channel.truncate(FILE_HEADER);
            writeHeader();
            flushed = end;
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
        return true;
    }

    /**
     * Writes the length of the log file and the file itself.
     */
    synchronized void backupTo(java.io.DataOutputStream out) throws IOException {
        flush();
        long size = channel.size();
        out.writeLong(size);
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        for (long position = 0; position < size;) {
            buffer.clear();
            buffer.limit((int) Math.min(buffer.capacity(), size - position));
            readFully(channel, buffer, position);
            out.write(buffer.array(), 0, buffer.limit());
            position += buffer.limit();
        }
    }

    void close() {
        try {
            channel.close();
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }
    }
}
