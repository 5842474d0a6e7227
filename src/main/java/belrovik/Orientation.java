package belrovik;

import ij.ImagePlus;
import ij.gui.Plot;
import ij.plugin.filter.GaussianBlur;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 * Dominant orientation of the structures of an image, from its structure tensor: the local
 * orientations of the Gaussian-smoothed intensity gradients, gathered in a histogram over 180
 * degrees weighted by their strength.
 */
public class Orientation {
    /** Smoothing of the image before the gradients, and of the tensor, in pixels. */
    private static final double GRADIENT_SIGMA = 1, TENSOR_SIGMA = 3;
    private final ImagePlus im;
    /** Weight of each direction, bin k for k degrees (x to the right, y up, modulo 180). */
    private final double[] histogram = new double[180];
    private double angle;

    public Orientation(ImagePlus im) {
	this.im = im;
    }

    public void run() {
	ImageProcessor ip = im.getProcessor().duplicate().convertToFloat();
	int w = ip.getWidth(), h = ip.getHeight();
	GaussianBlur blur = new GaussianBlur();
	blur.blurGaussian(ip, GRADIENT_SIGMA, GRADIENT_SIGMA, 0.01);
	float[] f = (float[]) ip.getPixels();
	FloatProcessor jxx = new FloatProcessor(w, h), jyy = new FloatProcessor(w, h), jxy = new FloatProcessor(w, h);
	for (int y = 1; y < h - 1; y++)
	    for (int x = 1; x < w - 1; x++) {
		int i = y * w + x;
		float gx = (f[i + 1] - f[i - 1]) / 2, gy = (f[i + w] - f[i - w]) / 2;
		jxx.setf(i, gx * gx);
		jyy.setf(i, gy * gy);
		jxy.setf(i, gx * gy);
	    }
	for (FloatProcessor j : new FloatProcessor[]{jxx, jyy, jxy})
	    blur.blurGaussian(j, TENSOR_SIGMA, TENSOR_SIGMA, 0.01);
	for (int i = 0; i < w * h; i++) {
	    double dxx = jxx.getf(i), dyy = jyy.getf(i), dxy = jxy.getf(i);
	    // the gradients vary least along the structure, at right angles to the main gradient
	    double gradient = 0.5 * Math.atan2(2 * dxy, dxx - dyy);
	    double structure = Math.toDegrees(-(gradient + Math.PI / 2)); // y up
	    int bin = (int) Math.round(((structure % 180) + 180) % 180) % 180;
	    histogram[bin] += Math.sqrt((dxx - dyy) * (dxx - dyy) + 4 * dxy * dxy);
	}
	int best = 0;
	for (int k = 1; k < 180; k++)
	    if (histogram[k] > histogram[best]) best = k;
	angle = toAngle(best);
    }

    /** Bin k as an angle in (-180, 0]. */
    private static double toAngle(int k) {
	return k == 0 ? 0 : k - 180;
    }

    /** The dominant orientation in degrees, in (-180, 0], x to the right and y up. */
    public double getAngle() {
	return angle;
    }

    /** The histogram of the orientations, angle against weight. */
    public ImagePlus getPlot() {
	double[] x = new double[180], y = new double[180];
	for (int k = 0; k < 180; k++) {
	    int i = k == 0 ? 179 : k - 1; // from -179 up to 0
	    x[i] = toAngle(k);
	    y[i] = histogram[k];
	}
	Plot plot = new Plot("Orientation", "Angle (degrees)", "Weight");
	plot.addPoints(x, y, Plot.LINE);
	return plot.getImagePlus();
    }
}
