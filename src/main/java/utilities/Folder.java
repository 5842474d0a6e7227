package utilities;

import java.io.File;
import java.util.Arrays;

/**
 * Folder listing for the analysis of a folder of images.
 */
public class Folder {

    /** The folder's entries sorted by name; an empty array when it can't be listed. */
    public static File[] getFilesList(File folder) {
	File[] list = folder.listFiles();
	if (list == null) return new File[0];
	Arrays.sort(list);
	return list;
    }
}
