package xDB.core;

import com.minetra.error.MinetraException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches open data files and closes the least recently used one when more than
 * the allowed number of files is open.
 */
public class OpenFileCache
{
    private static final Logger logger = Logger.getLogger(OpenFileCache.class.getName());

    /**
     * Default cap is 256. setMaxOpenDataFiles ignores values below 1.
     */
    private int maxOpenDataFiles = 256;
    /**
     * Counts every open instance, both idle and in use, so it can exceed the length of the LRU
     * list.
     */
    private int openCount;

    /**
     * Track Open instances as a doubly linked list so that they can readily be ejected
     * from the list in least-recently-used order.
     */
    private Open head;
    /**
     * head is the least recently released idle instance and is evicted first; tail is the most
     * recent. Instances in use are in neither list.
     */
    private Open tail;

    /**
     * Handles head, tail, middle or sole element. The instance's own links are cleared because
     * releaseOpenFile asserts they are null.
     */
    private void unlinkFromList(Open open)
    {
        assert Thread.holdsLock(this);
        
        assert Open.getLruPrev(head) == null;
        assert Open.getLruNext(tail) == null;

        Open less = Open.getLruPrev(open);
        Open more = Open.getLruNext(open);

        if (less == null)
        {
            assert head == open;
            head = more;
        }
        else
            Open.setLruNext(less,more);

        if (more == null)
        {
            assert tail == open;
            tail = less;
        }
        else
            Open.setLruPrev(more,less);

        Open.setLruPrev(open,null);
        Open.setLruNext(open,null);
    }

    /**
     * Disconnect the open file instance from the file's list of open files.
     */
    private void unlinkFromChain(Open open)
    {
        // Each SegmentFile keeps a chain of its idle instances, starting at getOpenFile().
        // Removing the first entry moves that start to the next instance.
        assert Thread.holdsLock(this);
        
        Open next = Open.getNext(open);
        Open prev = Open.getPrevious(open);
        
        if (next != null)
            Open.setPrevious(next,prev);

        if (prev == null)
        {
            assert Open.getDataFile(open).getOpenFile() == open;
            Open.getDataFile(open).setOpenFile(next);
        }
        else
            Open.setNext(prev,next);

        Open.setNext(open,null);
        Open.setPrevious(open,null);
    }

    /**
     * Remove from in-use chain and LRU queue
     */
    private void detach(Open open)
    {
        assert Thread.holdsLock(this);
        unlinkFromList(open);
        unlinkFromChain(open);
    }

    /**
     * Remove and return the oldest one
     */
    private Open takeOldestOpen()
    {
        assert Thread.holdsLock(this);
        
        // When every instance is in use, this waits for a release, which is signalled by
        // releaseOpenFile's notify. An interrupt never ends the wait; it is remembered and
        // restored afterwards.
        boolean interrupted = false;
        Open open;
        while ((open = head) == null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ie)
            {
                interrupted = true;
            }
        }

        if (interrupted)
            Thread.currentThread().interrupt();

        detach(open);
        openCount--;

        return open;
    }

    /**
     * Acquire an open file instance for exclusive use, reusing a cached one of the
     * data file or opening a new one.
     */
    private Open acquireOpenFile(SegmentFile datafile)
    {
        Open open;
        synchronized(this)
        {
            // An idle instance of this file is reused. It is always the chain head, and openCount
            // is unchanged because it was already counted.
            if ((open = datafile.getOpenFile()) != null)
            {
                assert Open.getPrevious(open) == null;
                detach(open);
                return open;
            }
            
            // File not open.  If already maxed out, we'll immediately eject an instance
            openCount++;
            // The slot is counted before eviction. Over the cap, the oldest idle instance is
            // evicted, waiting if none is idle. With a cap of 256 and 256 open, the 257th request
            // evicts one and the count returns to 256.
            if (openCount > maxOpenDataFiles)
            {
                // If the evicted instance belongs to the requested file, it is handed back as is
                // instead of being closed and reopened.
                open = takeOldestOpen();
                //if the open file was the same as the file that we tried to open now, don't remove
                //that file
                if (Open.getDataFile(open) == datafile)
                    return open;
            }
        }
        
        // Closing and opening happen outside the lock, so slow file I/O does not block other
        // threads.
        if (open != null)
            Open.closeFile(open);
        
        boolean opened = false;
        try
        {
            Open result = datafile.openRandomAccess();
            opened = true;
            return result;
        }
        finally
        {
            // The slot counted above is given back when no instance could be opened.
            if (!opened)
            {
                synchronized(this)
                {
                    openCount--;
                }
            }
        }
    }

    /**
     * Release in-use exclusive open file instance.
     */
    private synchronized void releaseOpenFile(Open open)
    {
        // Appends to the LRU tail and pushes onto the front of the file's chain. This keeps the
        // rule that the chain head has no previous. notify wakes one thread waiting for an idle
        // instance.
        Open.setLruPrev(open,tail);
        assert Open.getLruNext(open) == null;
        if (tail == null)
        {
            assert head == null;
            head = open;
        }
        else
        {
            assert Open.getLruNext(tail) == null;
            Open.setLruNext(tail,open);
        }
        tail = open;

        SegmentFile datafile = Open.getDataFile(open);
        Open first = datafile.getOpenFile();
        Open.setNext(open,first);
        assert Open.getPrevious(open) == null;
        if (first != null)
        {
            assert Open.getPrevious(first) == null;
            Open.setPrevious(first,open);
        }
        datafile.setOpenFile(open);
        notify();
    }

    /**
     * Read page from data file.
     */
    public void readPage(SegmentFile datafile, long offset, byte[] data)
    {
        try
        {
            Open open = acquireOpenFile(datafile);
            try
            {
                open.seek(offset);
                int bytes = open.read(data);
                // A short read is an error. Nothing read means the page lies beyond the end of the
                // file; a partial count means a truncated page.
                if (bytes < data.length)
                {
                    if (bytes <= 0)
                        throw new java.io.EOFException("Page in file " + datafile.getFileId() + " offset " + Long.toHexString(offset) + " not found in database");
                    else
                        throw new java.io.EOFException("Partial page read in file " + datafile.getFileId() + " offset " + Long.toHexString(offset));
                }
            }
            finally
            {
                // Released in finally so the instance returns to the cache even after a failed
                // read.
                releaseOpenFile(open);
            }
        }
        catch (IOException ioe)
        {
            throw new MinetraException(2006,ioe);
        }
        
    }

    /**
     * Write page to data file.
     */
    public void writePage(SegmentFile datafile, long offset, byte[] data)
    {
        try
        {
            Open open = acquireOpenFile(datafile);
            try
            {
                open.seek(offset);
                open.write(data);
            }
            finally
            {
                releaseOpenFile(open);
            }
        }
        catch (IOException ioe)
        {
            throw new MinetraException(2006,ioe);
        }
        finally
        {
            // Mark the file dirty even if the write failed
            datafile.markDirty();
        }
    }

    /**
     * Force data file buffers to media.
     */
    public void forceFile(SegmentFile datafile, boolean metadata)
    {
        // Only force when the file has been written to since the last force
        if (datafile.clearDirty())
        {
            try
            {
                Open open = acquireOpenFile(datafile);
                try
                {
                    open.getChannel().force(metadata);
                }
                finally
                {
                    releaseOpenFile(open);
                }
            }
            catch (IOException ioe)
            {
                throw new MinetraException(2006,ioe);
            }
        }
    }

    /**
     * Remove all traces of file from the open file cache and bin the datafile.
     */
    public void releaseDataFile(SegmentFile datafile)
    {
        // Closes the file's idle instances one per pass, taking the lock only to unlink each one.
        // Instances in use are not in the chain and are not closed here.
        while (true)
        {
            Open open;
            
            synchronized(this) {
                if ((open = datafile.getOpenFile()) == null)
                    break;

                detach(open);
                openCount--;
            }
            
            Open.closeFile(open);
        }
        
        datafile.deleteFile();
    }

    /**
     * Closes all open files of the cache.
     */
    public void closeAllOpenFiles()
    {
        while (true)
        {
            Open open;
            synchronized(this)
            {
                // Because openCount includes instances in use, this keeps waiting until each of
                // them is released and can be closed.
                if (openCount == 0)
                    return;

                open = takeOldestOpen();
            }

            Open.closeFile(open);
        }
    }

    /**
     * Provide number of open data files that this system will allow at once
     */
    public int getMaxOpenDataFiles()
    {
        return maxOpenDataFiles;
    }

    /**
     * Set the total number of open data files which the system will allow at one time
     */
    public void setMaxOpenDataFiles(int numFiles)
    {
        // A value below 1 keeps the current cap but still trims to it. Lowering the cap closes the
        // oldest instances until the count fits, waiting for in-use ones if needed.
        if (numFiles > 0) maxOpenDataFiles = numFiles;
        
        while (true)
        {
            Open open;
            synchronized (this)
            {
                if (openCount <= maxOpenDataFiles)
                    return;

                open = takeOldestOpen();
            }

            Open.closeFile(open);
        }
    }

    /**
     * Close the open file if it is open
     */
    public void closeDataFile(SegmentFile datafile)
    {
        // Pending writes, including metadata, are forced before the cached instances are closed.
        forceFile(datafile,true);

        while (true)
        {
            Open open;
            synchronized(this)
            {
                if ((open = datafile.getOpenFile()) == null)
                    return;

                detach(open);
                openCount--;
            }
            
            Open.closeFile(open);
        }
        
    }

    /**
     * @return Returns the logger.
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * A RandomAccessFile linked into two lists at once. next/previous links the idle instances of
     * one SegmentFile; lruPrev/lruNext links idle instances across all files. Both are changed
     * only under the cache's monitor.
     */
    static final class Open extends RandomAccessFile
    {
        private final SegmentFile dataFile;

        // Within the SegmentFile
        private Open next;
        private Open previous;
        
        // Within the file open cache
        private Open lruPrev;
        private Open lruNext;

        public Open(File file, String mode, SegmentFile datafile) throws IOException
        {
            super(file, mode);
            dataFile = datafile;
        }

        private void closeQuietly()
        {
            // Close failures are logged, not thrown, so the eviction and shutdown loops keep
            // going.
            try {close();} catch (IOException ioe) {
                getLogger().log(Level.INFO, "Close failed for instance of file {0}", dataFile.getPath());
                getLogger().log(Level.INFO, "Exception on close", ioe);
            }
        }

        /* Static accessors used by the enclosing cache */

        public static Open getLruPrev(Open x0) { return x0.lruPrev;}
        public static Open getLruNext(Open x0) { return x0.lruNext; }
        public static Open setLruNext(Open x0, Open x1) { return (x0.lruNext = x1);}
        public static Open setLruPrev(Open x0, Open x1) { return (x0.lruPrev = x1);}
        public static Open getNext(Open x0) { return x0.next; }
        public static Open getPrevious(Open x0) { return x0.previous; }
        public static Open setPrevious(Open x0, Open x1) { return (x0.previous = x1);}
        public static Open setNext(Open x0, Open x1) { return ( x0.next = x1 );}
        public static SegmentFile getDataFile(Open x0) { return x0.dataFile; }
        public static void closeFile(Open x0) { x0.closeQuietly(); }
    }
}
