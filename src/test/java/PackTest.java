import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class PackTest {
    static final String RECORD_4_TEXT = "资源包1已安装，这段文字读自记录4。资源包1已安装。";

    @Test
    public void downloadPackResultsAndTheMenuInstall() throws Exception {
        ClassA caller = Emulator.newScreen().classA;
        try {
            RecordStore.deleteRecordStore("down");
        } catch (RecordStoreNotFoundException e) {
        }
        assertEquals(0, caller.readStatusByte());
        assertEquals(-1, caller.downloadPack(3));
        assertEquals(1, caller.downloadPack(2));
        assertEquals(0, records().getNumRecords());
        // 4.src4 points its third entry past the end: two records were added.
        assertEquals(-20, caller.downloadPack(4));
        assertEquals(2, records().getNumRecords());
        assertEquals(0, caller.readStatusByte());

        // The menu's last entry installs pack 1 and shows what it reads back.
        GameScreen screen = Emulator.menu();
        Emulator.key(-1);
        Emulator.key(-6);
        Emulator.waitUntil(() -> RECORD_4_TEXT.equals(screen.classA.message));
        Emulator.nextPaint();
        assertEquals(0x00c000, Emulator.pixel(8 + 6, 130 + 62 - 25));
        Emulator.key(-6);
        RecordStore store = records();
        assertEquals(6, store.getNumRecords());
        assertArrayEquals(new byte[] {1}, store.getRecord(6));
        int version = store.getVersion();
        assertEquals(1, caller.readStatusByte());

        caller = Emulator.newScreen().classA;
        assertEquals(0, caller.downloadPack(1));
        assertEquals(version, records().getVersion());
    }

    @Test
    public void resourcesComeFromTheJarBelowEachThresholdAndFromTheStoreAbove() throws Exception {
        ClassA classA = Emulator.newScreen().classA;
        assertEquals(0, classA.downloadPack(1));
        assertEquals("data1", item(classA.openResource(ClassA.RES_ITEM_BLOCK, 1)));
        assertEquals("record3", item(classA.openResource(ClassA.RES_ITEM_BLOCK, 16)));
        assertEquals("plain1", item(classA.openResource(ClassA.RES_COMPRESSED, 1)));
        InputStream lz = classA.openResource(ClassA.RES_COMPRESSED, 20);
        classA.readUnsigned(lz, 2);
        assertEquals(RECORD_4_TEXT, classA.readUtfString(lz));
        // findEntry tables match ids: 1 and 2 in the jar, 101 and 102 in record 5.
        assertEquals("entry2", bytes(classA.openResource(ClassA.RES_SKIPPED_TABLE, 2), 6));
        assertEquals("entry101-entry101",
                bytes(classA.openResource(ClassA.RES_SKIPPED_TABLE, 101), 17));
        assertEquals("entry102", bytes(classA.openResource(ClassA.RES_SKIPPED_TABLE, 102), 8));

        // RES_OBJECT_GIF below 61 is a jar file /object/<pos>.gif, of which only 0 ships.
        assertNull(classA.loadImage(ClassA.RES_OBJECT_GIF, 60));
        assertEquals(0xff404040, Emulator.pixel(classA.loadImage(ClassA.RES_OBJECT_GIF, 0), 15, 15));
        assertEquals(0xff00c000, Emulator.pixel(classA.loadImage(ClassA.RES_OBJECT_GIF, 61), 0, 0));
        assertEquals(0xffc00000, Emulator.pixel(classA.loadImage(ClassA.RES_SEGMENT_B, 8), 7, 7));
        assertEquals(0xff3197ff, Emulator.pixel(classA.loadImage(ClassA.RES_SEGMENT_B, 0), 0, 0));

        // Two-byte lengths of 32768 and more: 0x80 as the high byte counts unsigned.
        assertEquals(0x8001, classA.readUnsigned(new ByteArrayInputStream(new byte[] {1, -128}), 2));
        // An LZ record of 32768 literals, each a 0 flag bit and 8 bits; the last one is 0x5a.
        byte[] literals = new byte[2 + 32768 * 9 / 8];
        literals[1] = -128;
        literals[literals.length - 1] = 0x5a;
        assertEquals(0x5a, classA.decompressLz(literals)[32767]);
    }

    private static RecordStore records() throws Exception {
        return RecordStore.openRecordStore("down", false);
    }

    /** An item: its 2-byte little-endian length, then its bytes. */
    private static String item(InputStream in) throws Exception {
        return bytes(in, in.read() + (in.read() << 8));
    }

    private static String bytes(InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        assertEquals(length, in.read(data));
        return new String(data, "UTF-8");
    }
}
