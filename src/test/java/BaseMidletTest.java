/*
 * Checks BaseMidlet's record store, resource and property helpers inside a game started by
 * MidletRunner. record builds a record that holds one int, and assertClosed proves that a store
 * was closed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * BaseMidlet's helpers, called in the started game; the files they read are in src/test/resources.
 */
@RunWith(MidletRunner.class)
public class BaseMidletTest {
    @Test
    public void recordStore() throws Exception {
        RecordStore store = BaseMidlet.openStore("scores", true, false);
        // Two writes leave one record holding 7, so writeRecord replaces record 1 rather than
        // adding another.
        BaseMidlet.writeRecord(store, record(5));
        BaseMidlet.writeRecord(store, record(7));
        assertEquals(1, store.getNumRecords());
        DataInputStream input = BaseMidlet.readRecord(store, 1);
        assertEquals(7, input.readInt());
        BaseMidlet.closeStreams(store, input, null);
        assertClosed(store);

        // With the last flag true the store is closed by closeAllStores, and its record survives
        // for a reopen without create.
        RecordStore kept = BaseMidlet.openStore("kept", true, true);
        BaseMidlet.writeRecord(kept, record(9));
        BaseMidlet.closeAllStores();
        assertClosed(kept);
        assertEquals(9, BaseMidlet.readRecord(BaseMidlet.openStore("kept", false, false), 1).readInt());

        // A missing store opened without create gives null, and reading or writing a null store
        // gives null or does nothing.
        assertNull(BaseMidlet.openStore("missing", false, true));
        assertNull(BaseMidlet.readRecord(null, 1));
        BaseMidlet.writeRecord(null, record(1));
    }

    @Test
    public void resources() throws Exception {
        // The /en/ file comes before the one at the root; lines.txt is only at the root.
        assertArrayEquals(new String[] {"en"}, BaseMidlet.readLines("local.txt"));
        // readLines leaves out the blank line and the line starting with #, both seen in the raw
        // text below.
        assertArrayEquals(new String[] {"a", "b"}, BaseMidlet.readLines("lines.txt"));
        assertEquals("a\r\n\r\n# skipped\r\nb", BaseMidlet.readText("lines.txt"));
        // A missing file gives no lines and null text.
        assertEquals(0, BaseMidlet.readLines("none.txt").length);
        assertNull(BaseMidlet.readText("none.txt"));

        int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0x808080};
        Image[] tiles = BaseMidlet.loadImages("strip.png", 12, 12, 7);
        assertEquals(7, tiles.length);
        for (int i = 0; i < 7; i++) {
            assertEquals(12, tiles[i].getWidth());
            assertEquals(12, tiles[i].getHeight());
            int[] pixel = new int[1];
            // The bottom-right pixel of each 12 by 12 tile, with alpha masked off, has that tile's
            // colour.
            tiles[i].getRGB(pixel, 0, 1, 11, 11, 1, 1);
            assertEquals(colors[i], pixel[0] & 0xffffff);
        }
        // A file that is not an image gives an array of seven nulls.
        Image[] none = BaseMidlet.loadImages("lines.txt", 12, 12, 7);
        for (int i = 0; i < 7; i++) {
            assertNull(none[i]);
        }
    }

    @Test
    public void systemProperty() {
        assertEquals("none", BaseMidlet.getSystemProperty("no.such.property", "none"));
        assertEquals("en", BaseMidlet.getSystemProperty("microedition.locale", "none"));
    }

    private static ByteArrayOutputStream record(int value) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new DataOutputStream(stream).writeInt(value);
        return stream;
    }

    /**
     * getNumRecords on a closed store throws RecordStoreNotOpenException; if it returns instead,
     * the assertion fails.
     */
    static void assertClosed(RecordStore store) throws Exception {
        try {
            store.getNumRecords();
            assertTrue("the store is still open", false);
        } catch (RecordStoreNotOpenException e) {
        }
    }
}
