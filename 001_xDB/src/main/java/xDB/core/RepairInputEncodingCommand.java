/*
 * Walks the libraries of the session's database, starting at the root and recursing into nested
 * libraries, and reads each document's stored record to find its input encoding field. Each
 * document is counted as correct (a length-prefixed value or a null encoding) or as old format (an
 * empty or unprefixed value), and both counts are logged at the end. With the repair option,
 * old-format records get a length prefix inserted in place and the storage is checkpointed. The
 * repair flag and the counters are set by execute and read by checkDocument, so they hold only for
 * the current run.
 */
package xDB.core;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;

import xDB.core.CommandRunner.CommandContext;

public final class RepairInputEncodingCommand extends SessionCommand {

    private boolean repairMode;
    private int correctDocumentCount;
    private int oldFormatDocumentCount;

    public RepairInputEncodingCommand() {
        super("repair or check input encoding after upgrade to xDB 7.1", true, DEFAULT_MODE);
    }

    @Override
    public void declareOptions() {
        super.declareOptions();
        // Without this option the command only reads and logs and writes nothing.
        addOption("repair", "actually repair documents (only checks otherwise)");
    }

    @Override
    public void execute(final CommandContext context, final MinetraSessionIf session) throws Exception {
        repairMode = context.hasOption("repair");
        // The counters are reset at the start of each run, so the logged totals cover only this
        // run.
        correctDocumentCount = 0;
        oldFormatDocumentCount = 0;
        final MinetraDatabaseIf database = session.getDatabase();
        if (repairMode) {
            context.log("Repairing database " + database.getName());
        } else {
            context.log("Checking database " + database.getName());
        }

        MinetraLibraryIf root = database.getRoot();
        checkLibrary(context, root);

        context.log("Correct documents found: " + correctDocumentCount);
        context.log("Documents in old format: " + oldFormatDocumentCount);
    }

    private void checkLibrary(CommandContext context, MinetraLibraryIf library) {
        // Only direct children are visited here, and the recursion on libraries makes the walk
        // depth-first over the whole tree. Other node types are skipped.
        for (Node child = library.getFirstChild(); child != null; child = child.getNextSibling()) {
            switch (child.getNodeType()) {
                case Node.DOCUMENT_NODE:
                    checkDocument(context, (DocumentNode) child);
                    break;
                case 201:
                    // library node
                    checkLibrary(context, (MinetraLibraryIf) child);
                    break;
                default:
                    break;
            }
        }
    }

    private void checkDocument(CommandContext context, DocumentNode document) {
        context.log("Checking document " + document.getFullPath());
        // The Repairer is built on the document's own page and slot, so the record accessors it
        // inherits read this document's record.
        Repairer repairer = new Repairer(context, document.getStorage().fetchPage(document.getPageId()), document.getSlot());
        boolean ok = repairer.checkAndRepair(repairMode);
        if (ok) {
            this.correctDocumentCount++;
        } else {
            // In repair mode the document has already been rewritten by the time this is logged.
            context.log("Document in old format: " + (repairMode ? "repaired" : "needs repair"));
            this.oldFormatDocumentCount++;
        }
    }

    private static final class Repairer extends DocumentNode {
        /**
         * Static, so it is shared by every Repairer and every run: each encoding name is checked
         * against Charset once and is then accepted without checking again.
         */
        private static final Set<String> knownEncodings = new HashSet<>();

        private final CommandContext logContext;

        private Repairer(CommandContext context, Page page, int slot) {
            super(page, slot);
            this.logContext = context;
        }

        private boolean checkAndRepair(boolean repair) {
            Page slotpage = getPage();
            byte[] data = slotpage.getData();
            int slot = getSlot();
            // The slot entry holds the record's start offset at offset and its end offset at
            // offset - 2, both as unsigned shorts.
            int offset = getSlotOffset(data, slot);
            int start = Page.readUnsignedShort(data, offset);
            int end = Page.readUnsignedShort(data, offset - 2);
            // An empty or inverted range stops the command with error 104, naming the page and the
            // slot.
            if (end <= start) {
                throw new MinetraException(104,
                        getClass().getName()
                                + "(" + getPageId()
                                + ", " + getSlot() + ")");
            }
            // A first byte of -128 or -127 means the record lives elsewhere: -128 stores an
            // encoded offset from the base position, and -127 uses the overflow position. The
            // page, slot and bounds are then read again at that position.
            if (data[start] <= -127) {
                long refps;
                if (data[start] == -128) {
                    refps = getBasePosition() + decodeOffset(readEncodedLong(data, start + 1));
                } else {
                    refps = getOverflowPosition();
                }
                slotpage = pageAt(refps);
                data = slotpage.getData();
                slot = slotAt(refps);
                assert slot < Page.readUnsignedShort(data, 27)
                        : slot;
                offset = getSlotOffset(data, slot);
                start = Page.readUnsignedShort(data, offset);
                end = Page.readUnsignedShort(data, offset - 2);
                assert end > start;
            }
            int fs = start;
            // When this flag bit is set the encoding is null, and the document counts as correct
            // without its fields being parsed.
            if ((data[start + 2] & 128) != 0) {
                logContext.log("Input encoding is null");
                return true;
            }
            // skip the fields stored before the input encoding
            fs += 3;
            // Each pointerSizeAt or encodedSizeAt call steps over one field. Each conditional
            // block steps over a length-prefixed value only if its flag bit is clear: a stored
            // length of 5 moves fs by the prefix size plus 5.
            fs += pointerSizeAt(data, fs);
            fs += encodedSizeAt(data, fs);
            if ((data[start + 1] & 0x40) == 0) {
                fs += encodedSizeAt(data, fs)
                        + readEncodedInt(data, fs);
            }
            if ((data[start + 1] & 0x20) == 0) {
                fs += encodedSizeAt(data, fs)
                        + readEncodedInt(data, fs);
            }
            fs += pointerSizeAt(data, fs);
            fs += pointerSizeAt(data, fs);
            fs += pointerSizeAt(data, fs);
            if ((data[start + 2] & 0x40) == 0) {
                fs += pointerSizeAt(data, fs);
            }
            if ((data[start + 2] & 0x20) == 0) {
                fs += pointerSizeAt(data, fs);
            }
            fs += pointerSizeAt(data, fs);
            fs += pointerSizeAt(data, fs);
            fs += pointerSizeAt(data, fs);
            fs += pointerSizeAt(data, fs);
            if ((data[start + 1] & 0x80) == 0) {
                fs += encodedSizeAt(data, fs)
                        + readEncodedInt(data, fs);
            }
            fs += encodedSizeAt(data, fs);
            if ((data[start + 1] & 0x10) == 0) {
                fs += encodedSizeAt(data, fs)
                        + readEncodedInt(data, fs);
            }
            if ((data[start + 1] & 0x08) == 0) {
                fs += encodedSizeAt(data, fs)
                        + readEncodedInt(data, fs);
            }
            fs += pointerSizeAt(data, fs);
            // When no bytes are left the encoding counts as old format. In repair mode the stored
            // length is then end - fs = 0.
            if (fs == end) {
                logContext.log("Old format: encoding is empty");
            } else {
                byte initial = data[fs];
                // A first byte of at most 32 is read as a length prefix. Any other byte is taken
                // as the first character of unprefixed text that runs to the record end.
                if (initial <= 32) {
                    // new format
                    int stringlength = readEncodedInt(data, fs);
                    fs += encodedSize(stringlength);
                    final int stringend = fs + stringlength;
                    String encoding;
                    // A leading zero byte followed by data means the 8 bytes hold the id of a
                    // string stored separately, which is loaded through the storage.
                    if (data[fs] == 0 && stringend > fs) {
                        assert stringend - fs == 8;
                        long stringId = readLong(data, fs);
                        encoding = loadBigString(getStorage(), stringId);
                    } else {
                        encoding = Page.readString(data, fs, stringend);
                    }
                    logContext.log("New format: encoding = " + encoding);
                    // An encoding name that Charset does not know throws a RuntimeException, and
                    // nothing in this command catches it, so the whole run stops at that document.
                    registerEncoding(encoding);
                    return true;
                }
                final int stringend = end;
                // The old format has no length prefix, so this zero-byte marker cannot be resolved
                // and is rejected.
                if (data[fs] == 0 && stringend > fs) {
                    assert stringend - fs == 8;
                    throw new RuntimeException("Input encoding is unexpected \"big string\"");
                }
                final String encoding = Page.readString(data, fs, stringend);
                logContext.log("Old format: encoding = " + encoding);
                registerEncoding(encoding);
            }
            if (repair) {
                // Worked example: old text "UTF-8" gives a length of 5, so encodedSize(5) bytes
                // are inserted at fs and 5 is written there, which turns the value into the new
                // format.
                int stringlength = end - fs;
                int stringlengthlength = encodedSize(stringlength);
                // When insertSpace returns true, the page, slot and bounds are read again,
                // following the same redirection as above and using writable data, so no offset
                // computed before the insert is reused.
                if (insertSpace(data, slot, fs, stringlengthlength)) {
                    // The field's offset relative to the record start is kept across the move: fs
                    // 140 with start 100 gives 40, which is restored as the new start plus 40.
                    int relative = fs - start;
                    slotpage = getPage();
                    data = slotpage.getWritableData();
                    slot = getSlot();
                    offset = getSlotOffset(data, slot);
                    start = Page.readUnsignedShort(data, offset);
                    end = Page.readUnsignedShort(data, offset - 2);
                    if (end <= start) {
                        throw new MinetraException(104,
                                getClass().getName()
                                        + "(" + getPageId()
                                        + ", " + getSlot() + ")");
                    }
                    if (data[start] <= -127) {
                        long refps;
                        if (data[start] == -128) {
                            refps = getBasePosition() + decodeOffset(readEncodedLong(data, start + 1));
                        } else {
                            refps = getOverflowPosition();
                        }
                        slotpage = pageAt(refps);
                        data = slotpage.getWritableData();
                        slot = slotAt(refps);
                        assert slot < Page.readUnsignedShort(data, 27)
                                : slot;
                        offset = getSlotOffset(data, slot);
                        start = Page.readUnsignedShort(data, offset);
                        end = Page.readUnsignedShort(data, offset - 2);
                        assert end > start;
                    }
                    fs = start + relative;
                } else {
                    data = slotpage.getWritableData();
                }
                writeEncodedInt(data, fs, stringlength);
                // The checkpoint runs after each repaired document, once its length prefix has
                // been written.
                getStorage().checkpoint(true);
            }
            // Both the checked and the repaired old-format cases return false, so repaired
            // documents are still counted as old format in this run's totals.
            return false;
        }

        private static void registerEncoding(String encoding) {
            if (!knownEncodings.contains(encoding)) {
                try {
                    Charset.forName(encoding);
                } catch (IllegalArgumentException iae) {
                    throw new RuntimeException("Unknown encoding " + encoding, iae);
                }
                knownEncodings.add(encoding);
            }
        }

    }

    @Override
    public String getCommandName() {
        return "repair-input-encoding";
    }
}
