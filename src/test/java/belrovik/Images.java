package belrovik;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.process.ByteProcessor;

/**
 * Test inputs and the way ImageJ runs the plugin: an ImageJ instance, and the settings dialog filled
 * through Macro options on a thread named Run$_...
 */
public class Images {

    public static void startImageJ() {
	if (IJ.getInstance() == null) new ImageJ(ImageJ.NO_SHOW);
    }

    /**
     * Bright blobs (about 230 px) on a black background, in rows at the given angle (degrees, x to
     * the right and y up), each blob stretched along its row: every 34 px along a row, rows 44 px apart.
     */
    public static ImagePlus rows(String title, double angle) {
	ByteProcessor ip = new ByteProcessor(SIZE, SIZE);
	for (int y = 0; y < SIZE; y++)
	    for (int x = 0; x < SIZE; x++) {
		double along = along(x, y, angle), across = across(x, y, angle);
		double u = along - 34 * Math.round(along / 34), v = across - 44 * Math.round(across / 44);
		if ((u / 12) * (u / 12) + (v / 5) * (v / 5) <= 1) ip.set(x, y, 255);
	    }
	ip.blurGaussian(1);
	return new ImagePlus(title, ip);
    }

    static final int SIZE = 360;

    /** The row of the blob at (x, y) in an image made by rows(). */
    public static long row(double x, double y, double angle) {
	return Math.round(across(x, y, angle) / 44);
    }

    private static double along(double x, double y, double angle) {
	double a = Math.toRadians(angle);
	return (x - SIZE / 2.0) * Math.cos(a) - (y - SIZE / 2.0) * Math.sin(a);
    }

    private static double across(double x, double y, double angle) {
	double a = Math.toRadians(angle);
	return (x - SIZE / 2.0) * Math.sin(a) + (y - SIZE / 2.0) * Math.cos(a);
    }

    /** Belrovik.make as ImageJ runs it, the settings dialog answered by options. */
    public static int make(ImagePlus imp, int opening, String options) throws InterruptedException {
	int[] ret = new int[1];
	Thread thread = new Thread(() -> ret[0] = new Belrovik().make("", imp, opening), "Run$_Belrovik");
	Macro.setOptions(thread, options);
	thread.start();
	thread.join();
	return ret[0];
    }
}
