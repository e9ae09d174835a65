/*
 * Holds constant labels for nine table-geometry settings as char arrays, plus three audio file
 * extensions, all built once in the static initializer.
 */
package unnamed;

public final class TableNames
{
    public static final char[][] tableLabels;
    public static final String[] soundFiles;

    static {
        tableLabels = new char[][] { "Table Width".toCharArray(), "Table Height".toCharArray(), "Corner Jaw X Mod".toCharArray(), "Corner Jaw Y Mod".toCharArray(), "Side Jaw Width".toCharArray(), "Corner Pocket X".toCharArray(), "Corner Pocket Y".toCharArray(), "Middle Pocket X".toCharArray(), "Pocket Radius".toCharArray() };
        soundFiles = new String[] { ".mid", ".wav", ".amr" };
    }
}
