package utilities;

import java.io.File;

/**
 * File name helpers for the images and folders that Belrovik analyses.
 */
public class Path {

    /** The text after the last '.', without the dot; "" for a name without a dot. */
    public static String getExtension(String name) {
	int dot = name.lastIndexOf('.');
	return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The name without its last extension. */
    public static String getRootName(String name) {
	int dot = name.lastIndexOf('.');
	return dot < 0 ? name : name.substring(0, dot);
    }

    /** The last folder name of a path, with or without a trailing separator. */
    public static String getShortName(String folder) {
	return new File(folder).getName();
    }
}
