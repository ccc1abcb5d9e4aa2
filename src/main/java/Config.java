/**
 * Reads the phone's settings once, before the MIDlet does anything else.
 */
public final class Config {
    private static String resourceSubdir;

    public static void init() {
        // The language part of the locale: "en" for "en-US". A phone that names no locale gets null.
        String locale = BaseMidlet.getSystemProperty("microedition.locale", "");
        int end = locale.indexOf('-');
        resourceSubdir = end < 0 ? locale : locale.substring(0, end);
        if (resourceSubdir.length() == 0) {
            resourceSubdir = null;
        }
    }

    public static String getResourceSubdir() {
        return resourceSubdir;
    }
}
