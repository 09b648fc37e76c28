package xDB.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The contents of a blob: a chain of data pages of the blob's storage. The blob's record points
 * to the first page (field 17, as the address of its slot 0) and keeps the size (field 14).
 */
public final class BlobStorage {

    private final StoredNode blob;

    BlobStorage(StoredNode blob) {
        this.blob = blob;
    }

    private long firstPage() {
        return PageNodeBase.pageIdOf(blob.getRef(DomNodeBase.CONTENTS));
    }

    public long getSize() {
        return blob.getNumber(DomNodeBase.CODE);
    }

    public long getPageCount() {
        long first = firstPage();
        return first == 0L ? 0L : PageNodeBase.chainSize(blob.getSession(), first)[1];
    }

    /** Replaces the contents with the bytes of the stream. */
    public void setContents(InputStream in) throws IOException {
        blob.checkModifiable();
        final long[] count = { 0L };
        InputStream counting = new InputStream() {
            public int read() throws IOException {
                int b = in.read();
                if (b >= 0)
                    count[0]++;
                return b;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                int n = in.read(b, off, len);
                if (n > 0)
                    count[0] += n;
                return n;
            }
        };
        long first = PageNodeBase.writeChain(blob.getSession(), blob.getStorageId(), firstPage(), counting);
        blob.setRef(DomNodeBase.CONTENTS, PageNodeBase.addressOf(first, 0));
        blob.setNumber(DomNodeBase.CODE, count[0]);
    }

    /** A stream whose bytes replace the contents when it is closed. */
    public OutputStream setContents() {
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (closed)
                    return;
                closed = true;
                setContents(new ByteArrayInputStream(toByteArray()));
            }
        };
    }

    public InputStream getInputStream() {
        long first = firstPage();
        return first == 0L ? new ByteArrayInputStream(new byte[0]) : PageNodeBase.openChain(blob.getSession(), first);
    }

    public void writeTo(OutputStream out) throws IOException {
        PageNodeBase.copy(getInputStream(), out);
    }

    /** Gives the pages of the contents back. */
    public void free() {
        long first = firstPage();
        if (first != 0L) {
            PageNodeBase.freeChain(blob.getSession(), blob.getStorageId(), first);
            blob.setRef(DomNodeBase.CONTENTS, 0L);
            blob.setNumber(DomNodeBase.CODE, 0L);
        }
    }
}
