/**
 * The game's strings, read once from strings.txt, and the panel's text colour.
 */
public final class Resources {
    public static String[] strings = BaseMidlet.readLines("strings.txt");
    // White, on the panel's black background.
    public static int textColor = 16777215;
}
