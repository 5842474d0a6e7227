package utilities;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;

/**
 * Saves the processing log (ImageJ's Log window), the output folders and the images of each step.
 */
public class Saverx {

    public static void resetLog() {
	IJ.log("\\Clear");
    }

    public static void saveInLog(String line) {
	IJ.log(line);
    }

    /** Creates the folder path+name when missing. */
    public void addFolder(String path, String name) {
	new File(path + name).mkdirs();
    }

    /** Writes imp to path in format ("bmp", "gif", "jpeg", "png" or "tif"), its extension appended. */
    public void save(ImagePlus imp, String path, String format) {
	IJ.saveAs(imp, format, path);
    }
}
