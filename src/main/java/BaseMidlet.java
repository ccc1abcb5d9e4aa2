/*
 * Base MIDlet supplying shared services: a by-name cache of open record stores, one data blob kept
 * in record 1 of a store, text, line and image-tile loading from resources with a subfolder
 * fallback, and Display shortcuts. Platform lifecycle calls are funnelled into the onStart,
 * onResume, onPause and onStop hooks, and both command callbacks into onCommand, for subclasses to
 * override. The constructor fills the static instance and display fields, so the static screen
 * helpers work only once a subclass has been constructed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class BaseMidlet extends MIDlet implements CommandListener, ItemCommandListener {
    private static final Random random = new Random();
    /**
     * Stores opened with keepOpen, keyed by name; openStore hands them out again until
     * closeAllStores closes and forgets them.
     */
    private static final Hashtable recordStores = new Hashtable();
    private static char newline = '\n';
    private static char carriageReturn = '\r';
    private static String commentPrefix = "#";
    private static int bufferSize = 40;
    /**
     * Set by onStart and cleared by onStop; startApp uses it to pick onStart or onResume.
     */
    private boolean started = false;
    public static BaseMidlet instance;
    public static Display display;
    public static String resourceDir;

    static {
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    }

    public static int randomType(int max) {
        // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is never negative,
        // giving 0 to 6; nextInt() of -1 becomes 2147483647, and 2147483647 % 7 is 1.
        return (random.nextInt() & Integer.MAX_VALUE) % 7;
    }

    public static RecordStore openStore(String name, boolean create, boolean keepOpen) {
        RecordStore store;
        // A cached store is returned as is; otherwise it is opened, giving null on failure, such
        // as a missing store with create false. Uncached stores are left for the caller to close,
        // for example with closeStreams.
        if ((store = (RecordStore)recordStores.get(name)) == null) {
            try {
                store = RecordStore.openRecordStore(name, create);
                if (keepOpen) {
                    recordStores.put(name, store);
                }
            } catch (RecordStoreException e) {
            }
        }

        return store;
    }

    public static void closeAllStores() {
        Enumeration stores = recordStores.elements();

        // Close failures are ignored so the rest still close; clearing the cache afterwards makes
        // the next openStore reopen by name.
        while(stores.hasMoreElements()) {
            try {
                ((RecordStore)stores.nextElement()).closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        recordStores.clear();
    }

    public static DataInputStream readRecord(RecordStore store, int recordId) {
        DataInputStream stream = null;
        if (store != null) {
            try {
                // Reads record 1, the slot writeRecord fills; a null store or any store error,
                // such as no record yet, gives null.
                byte[] record = store.getRecord(1);
                stream = new DataInputStream(new ByteArrayInputStream(record));
            } catch (RecordStoreException e) {
            }
        }

        return stream;
    }

    public static void writeRecord(RecordStore store, ByteArrayOutputStream stream) {
        if (store != null) {
            byte[] data = stream.toByteArray();

            try {
                // Keeps a single record: the first write adds it, which in a fresh store gets ID
                // 1, and later writes overwrite record 1. Write failures are ignored.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (RecordStoreException e) {
            }
        }

        // The stream is closed even when the store is null or the write failed.
        try {
            stream.close();
        } catch (IOException e) {
        }

    }

    /**
     * Closes input, then output, then the store, skipping nulls and swallowing each failure so one
     * bad close does not stop the rest.
     */
    public static void closeStreams(RecordStore store, InputStream input, OutputStream output) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
        }

        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

    }

    // Looks in the configured subfolder first, then falls back to the base folder.
    private static InputStream openResource(String name) throws IOException {
        // With resourceDir "res" and subfolder "hi", name "a.png" tries "/res/hi/a.png", then
        // "/res/a.png"; basePath is taken before the subfolder is added so the fallback leaves it
        // out.
        StringBuffer path = new StringBuffer(bufferSize);
        // type is the String class; as every path starts with '/', the lookup is absolute, not
        // relative to its package.
        Class type = name.getClass();
        path.append("/");
        if (resourceDir != null) {
            path.append(resourceDir).append("/");
        }

        String basePath = path.toString();
        String subdir;
        if ((subdir = Config.getResourceSubdir()) != null) {
            path.append(subdir).append("/");
        }

        path.append(name);
        InputStream stream;
        if ((stream = type.getResourceAsStream(path.toString())) == null) {
            stream = type.getResourceAsStream((new StringBuffer(basePath)).append(name).toString());
        }

        // A missing resource is a read error for the callers.
        if (stream == null) {
            throw new IOException(name);
        }

        return stream;
    }

    /**
     * Returns the next line without its newline and with carriage returns dropped, one char per
     * byte: bytes a, CR, LF, b give "a", then "b", then null. A blank line gives an empty string,
     * not null; null means the stream ended with nothing pending.
     */
    private static String readLine(InputStream stream) throws IOException {
        String line = null;
        StringBuffer buffer = new StringBuffer(bufferSize);
        boolean empty = true;

        while(true) {
            int read;
            if ((read = stream.read()) == -1) {
                if (!empty) {
                    line = buffer.toString();
                }

                return line;
            }

            if (read == newline) {
                line = buffer.toString();
                break;
            }

            if (read != carriageReturn) {
                buffer.append((char)read);
                empty = false;
            }
        }

        return line;
    }

    public static String[] readLines(String name) {
        Vector lines = new Vector();

        try {
            InputStream stream = openResource(name);

            String line;
            while((line = readLine(stream)) != null) {
                if (line.length() > 0 && !line.startsWith(commentPrefix)) {
                    lines.addElement(line);
                }
            }

            stream.close();
        } catch (IOException e) {
            // Any read error, a missing resource included, discards lines already collected, so
            // the caller gets an empty array, never a partial one.
            lines.removeAllElements();
        }

        String[] result = new String[lines.size()];

        for(int i = 0; i < lines.size(); ++i) {
            result[i] = lines.elementAt(i).toString();
        }

        return result;
    }

    public static String readText(String name) {
        StringBuffer buffer = new StringBuffer(1024);

        try {
            InputStream stream = openResource(name);

            int read;
            while((read = stream.read()) != -1) {
                buffer.append((char)read);
            }

            stream.close();
        } catch (IOException e) {
            // A missing resource or read error gives null here, unlike the empty array from
            // readLines.
            return null;
        }

        return buffer.toString();
    }

    // Splits a horizontal strip into seven 12x12 tiles.
    public static Image[] loadImages(String name, int width, int height, int count) {
        Image[] images = new Image[7];

        try {
            InputStream stream = openResource(name);
            Image strip = Image.createImage(stream);
            stream.close();

            // Drawing the strip shifted left by i*12 puts its columns i*12 to i*12+11 into tile i;
            // tile 3 draws it at x = -36.
            for(int i = 0; i < 7; ++i) {
                images[i] = Image.createImage(12, 12);
                images[i].getGraphics().drawImage(strip, -i * 12, 0, 0);
            }

            return images;
        } catch (IOException e) {
            System.err.println(new StringBuffer("missing ").append(name).toString());
            return images;
        }
    }

    public BaseMidlet() {
        // Config.init runs first so configuration is ready before subclass constructor bodies run.
        Config.init();
        instance = this;
        display = Display.getDisplay(this);
    }

    public void commandAction(Command command, Item item) {
        // Item commands reach onCommand with a null displayable.
        this.onCommand(command, null);
    }

    public void commandAction(Command command, Displayable displayable) {
        this.onCommand(command, displayable);
    }

    public final void startApp() {
        // An onStart override that skips super.onStart() leaves started false, so every later
        // startApp would run onStart again.
        if (!this.started) {
            this.onStart();
        } else {
            this.onResume();
        }

    }

    public final void pauseApp() {
        this.onPause();
    }

    public final void destroyApp(boolean unconditional) {
        // onStop runs whether or not the shutdown is unconditional.
        this.onStop();
    }

    protected void onStart() {
        this.started = true;
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onStop() {
        this.started = false;
    }

    public void onCommand(Command command, Displayable displayable) {
    }

    public static Displayable getCurrentScreen() {
        return display.getCurrent();
    }

    public static void setScreen(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public static void setAlert(Alert alert, Displayable next) {
        display.setCurrent(alert, next);
    }

    public static String getSystemProperty(String key, String defaultValue) {
        String value = null;

        try {
            // Missing properties and lookup exceptions both fall back to defaultValue.
            value = System.getProperty(key);
        } catch (Exception e) {
        }

        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

}
