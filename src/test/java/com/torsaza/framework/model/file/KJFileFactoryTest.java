/*
 * Opens text the way the reader's file layer does and checks the decoded result. The inputs are
 * plain TXT files in several encodings, with and without byte-order marks, and the TXT entries of
 * a RAR 4 archive built byte by byte in memory. Each test writes its input into a JUnit temporary
 * folder, parses a path with KJFileUrl, hands it to KJFileFactory and reads the whole text back
 * through IKJTextFile. The cache path and the default ANSI charset are static, shared by every
 * caller of FileSystem and TextEncoding, so both are set before every test and the cache path is
 * cleared after it.
 */
package com.torsaza.framework.model.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torsaza.framework.model.file.encoding.TextEncoding;
import com.torsaza.framework.model.file.format.txt.IKJTextFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * The reader's file layer: a TXT or an entry of a RAR opened by KJFileFactory, as TextDocument does.
 */
public class KJFileFactoryTest {
    private static final Charset GBK = Charset.forName("GBK");
    private static final String TEXT = "第一章 开始\r\n天色已晚，他走进了小镇。Hello!\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // CACHE_PATH is a static field, so each test points it at its own temporary folder,
        // written with a trailing separator, and tearDown sets it back to null.
        FileSystem.CACHE_PATH = tmp.newFolder("cache").getPath() + "/";
        // The gbk.txt case, the GBK-encoded archive names and the GBK entries all rely on GBK
        // being the default ANSI charset.
        TextEncoding.DefaultAnsiCharsetName = "GBK";
    }

    @After
    public void tearDown() {
        FileSystem.CACHE_PATH = null;
    }

    private File write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Fails with the path in the message when the factory returns null or a file that is not text,
     * so callers can cast without a check.
     */
    private static IKJTextFile openText(String url) {
        IKJFile file = KJFileFactory.openFile(KJFileUrl.parse(url));
        assertTrue("not opened as text: " + url, file instanceof IKJTextFile);
        return (IKJTextFile) file;
    }

    private static String text(IKJTextFile file) {
        // Reads from 0 to getLength; the cases below require that length to be the decoded
        // character count, not the byte count.
        return file.getText(0, (int) file.getLength());
    }

    @Test
    public void txtCharsetIsDetectedAndTextDecoded() throws Exception {
        Charset utf16le = Charset.forName("UTF-16LE");
        Charset utf16be = Charset.forName("UTF-16BE");
        Charset utf8 = Charset.forName("UTF-8");
        // en-le.txt is ASCII only, in UTF-16LE without a BOM; be.log shows that a .log name is
        // opened as text too.
        Object[][] cases = {
                {"utf8.txt", TEXT.getBytes(utf8)},
                {"utf8bom.txt", concat(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, TEXT.getBytes(utf8))},
                {"le-bom.txt", concat(new byte[] {(byte) 0xFF, (byte) 0xFE}, TEXT.getBytes(utf16le))},
                {"be-bom.txt", concat(new byte[] {(byte) 0xFE, (byte) 0xFF}, TEXT.getBytes(utf16be))},
                {"le.txt", TEXT.getBytes(utf16le)},
                {"be.log", TEXT.getBytes(utf16be)},
                {"en-le.txt", "Chapter one\r\nIt was late.".getBytes(utf16le)},
                {"gbk.txt", TEXT.getBytes(GBK)},
        };
        for (Object[] c : cases) {
            File f = write((String) c[0], (byte[]) c[1]);
            IKJTextFile file = openText(f.getPath());
            String expected = c[0].equals("en-le.txt") ? "Chapter one\r\nIt was late." : TEXT;
            assertEquals((String) c[0], expected, text(file));
            // Length is compared with the String length, so a byte-order mark must not count as a
            // character.
            assertEquals((String) c[0], expected.length(), file.getLength());
            file.close();
        }
        // a UTF-8 file whose check range ends inside a character is still UTF-8
        byte[] big = new byte[70 * 1024];
        byte[] zh = "汉".getBytes(utf8);
        // 70 * 1024 = 71680 bytes of a three-byte character, and 71680 = 3 * 23893 + 1, so the
        // file ends with one stray lead byte; for that reason only the start of the text is
        // checked.
        for (int i = 0; i < big.length; i++) {
            big[i] = zh[i % 3];
        }
        assertTrue(text(openText(write("big.txt", big).getPath())).startsWith("汉汉汉"));
        // not a text format, or no such file
        assertNull(KJFileFactory.openFile(KJFileUrl.parse(write("a.doc", TEXT.getBytes(utf8)).getPath())));
        // A missing .txt file also yields null rather than an exception.
        assertNull(KJFileFactory.openFile(KJFileUrl.parse(new File(tmp.getRoot(), "none.txt").getPath())));
    }

    // ---- a RAR 4 archive with stored (uncompressed) entries ----

    private static void le16(ByteArrayOutputStream o, int v) {
        // Little-endian: the low byte goes first, and only the low 16 bits of v are written.
        o.write(v & 0xff);
        o.write((v >> 8) & 0xff);
    }

    private static void le32(ByteArrayOutputStream o, long v) {
        // Two little-endian halves, low half first, give the 32-bit little-endian value.
        le16(o, (int) (v & 0xffff));
        le16(o, (int) ((v >> 16) & 0xffff));
    }

    /** A block: CRC16 (low half of the CRC32 of what follows it) then the header, then data. */
    private static void block(ByteArrayOutputStream out, byte[] header, byte[] data) {
        // Only the header is fed to the CRC, and le16 keeps its low 16 bits; the data follows
        // unchecksummed.
        CRC32 crc = new CRC32();
        crc.update(header);
        le16(out, (int) crc.getValue());
        out.write(header, 0, header.length);
        // Null data writes a header-only block, as the main and end blocks need.
        if (data != null) {
            out.write(data, 0, data.length);
        }
    }

    private static void fileEntry(ByteArrayOutputStream out, byte[] name, byte[] data, boolean dir) {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(0x74);
        le16(h, 0x8000 | (dir ? 0xE0 : 0));
        // The size counts the 2-byte CRC that block writes, the 30 fixed bytes built here
        // (1+2+2+4+4+1+4+4+1+1+2+4) and the name: 32 + name.length.
        le16(h, 32 + name.length);
        le32(h, data.length);               // packed size
        le32(h, data.length);               // unpacked size
        h.write(2);                          // host OS: Win32
        CRC32 crc = new CRC32();
        // Packed and unpacked sizes are equal and the CRC is taken over the data itself, because
        // stored entries keep their bytes unchanged.
        crc.update(data);
        le32(h, crc.getValue());
        le32(h, 0x50210000L);                // 2020-01-01 00:00
        h.write(20);                         // version needed
        h.write(0x30);                       // method: store
        le16(h, name.length);
        le32(h, dir ? 0x10 : 0x20);
        h.write(name, 0, name.length);
        block(out, h.toByteArray(), data);
    }

    private File makeRar(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The seven-byte archive marker comes before any block and carries no CRC.
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00}, 0, 7);
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        main.write(0x73);
        le16(main, 0);
        // 13 = the 2-byte CRC + the 1 + 2 + 2 + 2 + 4 header bytes built here.
        le16(main, 13);
        le16(main, 0);
        le32(main, 0);
        block(out, main.toByteArray(), null);
        // names in the local (GBK) code page, as Chinese archives without Unicode names have them
        fileEntry(out, "书".getBytes(GBK), new byte[0], true);
        fileEntry(out, "书\\第10章.txt".getBytes(GBK), "第十章".getBytes(GBK), false);
        // Chapter 2's name is GBK but its content is UTF-8, so each entry's charset has to be
        // detected on its own.
        fileEntry(out, "书\\第2章.TXT".getBytes(GBK), "第二章 正文".getBytes(Charset.forName("UTF-8")), false);
        // cover.jpg and the directory entry are not text and must be left out of the listing.
        fileEntry(out, "cover.jpg".getBytes(GBK), new byte[] {1, 2, 3}, false);
        fileEntry(out, "readme.txt".getBytes(GBK), TEXT.getBytes(GBK), false);
        ByteArrayOutputStream end = new ByteArrayOutputStream();
        end.write(0x7B);
        le16(end, 0x4000);
        // 7 = the 2-byte CRC + the 5 bytes built here.
        le16(end, 7);
        block(out, end.toByteArray(), null);
        return write(name, out.toByteArray());
    }

    @Test
    public void rarTextEntriesAreListedAndOpened() throws Exception {
        File rar = makeRar("book.rar");
        CompositeFileInfo composite = KJFileFactory.createCompositeFile("rar");
        assertTrue(composite.open(rar.getPath()));
        List<String> names = new ArrayList<String>();
        for (InnerFileInfo info : composite.getInnerFiles()) {
            // Entry names are stored with backslashes; mapping them to '/' lets the expected paths
            // be written one way.
            names.add(info.innerFilePath.replace('\\', '/'));
        }
        // only TXT/UMD entries, in natural order (chapter 2 before chapter 10)
        List<String> expected = new ArrayList<String>();
        expected.add("readme.txt");
        expected.add("书/第2章.TXT");
        expected.add("书/第10章.txt");
        assertEquals(expected, names);
        // Archive order is 书, 第10章, 第2章, cover.jpg, readme.txt, yet index 1 gives 第2章, so the
        // index follows the sorted listing, not the archive.
        IKJFile inner = composite.openInnerFile(1);
        assertNotNull(inner);
        assertEquals("第二章 正文", text((IKJTextFile) inner));
        assertEquals(1, composite.curOpenFileIndex);
        inner.close();
        composite.close();

        // the reader's way: "archive|entry", each entry read in its own charset
        IKJTextFile readme = openText(rar.getPath() + "|readme.txt");
        assertEquals(TEXT, text(readme));
        readme.close();
        // names.get(2) uses '/' though the archive stores '\', so opening by path accepts either
        // separator.
        IKJTextFile ch10 = openText(KJFileUrl.makePath(rar.getPath(), names.get(2)));
        assertEquals("第十章", text(ch10));
        ch10.close();
        // A direct path follows the listing rules: a non-text entry and an absent entry both give
        // null.
        assertNull(KJFileFactory.openFile(KJFileUrl.parse(rar.getPath() + "|cover.jpg")));
        assertNull(KJFileFactory.openFile(KJFileUrl.parse(rar.getPath() + "|none.txt")));

        // a broken archive does not open
        File bad = write("bad.rar", TEXT.getBytes(GBK));
        // The upper-case type "RAR" is accepted, and open returns false on bytes that are not an
        // archive.
        assertFalse(KJFileFactory.createCompositeFile("RAR").open(bad.getPath()));
        // An "archive|entry" path into a broken archive gives null rather than throwing.
        assertNull(KJFileFactory.openFile(KJFileUrl.parse(bad.getPath() + "|readme.txt")));
    }
}
