/*
 * Runs the whole Belrovik analysis on synthetic blob rows through Images.make, which answers the
 * settings dialog with macro options. It then checks the files written: result CSVs read back as
 * fields, and the step images. A third test drives the two thresholding steps directly on a small
 * image.
 */
package belrovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BelrovikTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startImageJ() {
	Images.startImageJ();
    }

    /** The rows of a result CSV, each split into its fields. */
    private static List<String[]> read(File csv) throws Exception {
	// Spaces are removed before splitting on ';', so fields compare without padding.
	List<String[]> rows = new ArrayList<>();
	for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8))
	    rows.add(line.replace(" ", "").split(";"));
	return rows;
    }

    private String options(File images, File results, double pixel, String save) {
	// Pixel size, the folder that receives the step images (output), the folder for the CSV
	// results (output_0), then any extra words such as the save choice.
	return "pixel=" + pixel + " output=[" + images + "] output_0=[" + results + "] " + save;
    }

    @Test
    public void oneImageGroupsEachRowOfBlobsInOneRay() throws Exception {
	File images = tmp.newFolder("images"), results = tmp.newFolder("results");
	IJ.save(Images.rows("cells", -60), new File(tmp.getRoot(), "cells.tif").getPath());
	ImagePlus imp = IJ.openImage(new File(tmp.getRoot(), "cells.tif").getPath());
	// A copy of the 8-bit pixels taken before the run, to compare with afterwards.
	byte[] source = ((byte[]) imp.getProcessor().getPixels()).clone();

	// Opening mode 1 analyses this single image, and "save output_1=gif" should give the GIF step
	// images checked at the end. make is expected to return 1.
	assertEquals(1, Images.make(imp, 1, options(images, results, 0, "save output_1=gif")));

	// the filters work on a copy: the 8-bit source image is left as it was
	assertArrayEquals(source, (byte[]) imp.getProcessor().getPixels());

	List<String[]> csv = read(new File(results, "cells.csv"));
	// The header row, with its fields joined by commas for comparison.
	assertEquals("ray,x,y,area(px),area(µm2),circ.", String.join(",", csv.get(0)));
	Map<String, List<Long>> rays = new HashMap<>();
	for (String[] r : csv.subList(1, csv.size())) {
	    // Groups blobs by the ray in column 0, recording for each blob the row of rows() that its
	    // centroid lies in.
	    rays.computeIfAbsent(r[0], k -> new ArrayList<>())
		.add(Images.row(Double.parseDouble(r[1]), Double.parseDouble(r[2]), -60));
	    // a pixel size of 0 falls back to 0.3184 µm
	    assertEquals(Double.parseDouble(r[3]) * 0.3184 * 0.3184, Double.parseDouble(r[4]), 1e-6);
	}
	// A size over 30 means at least 30 blobs besides the header.
	assertTrue(csv.size() > 30);
	// Every ray must hold two or more blobs, all from the same image row, so no ray crosses
	// between rows.
	for (List<Long> ray : rays.values()) {
	    assertTrue("a ray holds at least two blobs", ray.size() >= 2);
	    for (long row : ray) assertEquals("one row a ray", ray.get(0).longValue(), row);
	}
	// Step images are named after the image title plus one suffix per step.
	for (String step : new String[]{"orientation", "delaunay", "voronoi", "PointsDistance"})
	    assertTrue(step, new File(images, "cells_" + step + ".gif").isFile());
    }

    @Test
    public void folderWritesOneCsvAnImageInASubfolderAndSkipsPng() throws Exception {
	File input = tmp.newFolder("set1"), images = tmp.newFolder("images"), results = tmp.newFolder("results");
	// Three formats in one folder named set1, each holding the same rows at -150 degrees.
	for (String name : new String[]{"a.bmp", "b.jpg", "c.png"})
	    IJ.save(Images.rows(name, -150), new File(input, name).getPath());
	ImagePlus first = IJ.openImage(new File(input, "a.bmp").getPath());

	// Opening mode 2 analyses the folder of the given first image, with a pixel size of 0.5 µm and
	// without the save option.
	assertEquals(1, Images.make(first, 2, options(images, results, 0.5, "")));

	// Outputs go into a subfolder named after the input folder, set1, under both the images and
	// the results folders.
	assertTrue(new File(images, "set1").isDirectory());
	// Each accepted image gives more than ten CSV rows, and each area in µm² equals the pixel area
	// times 0.5 squared, 0.25.
	for (String name : new String[]{"a", "b"}) {
	    List<String[]> csv = read(new File(results, "set1/" + name + ".csv"));
	    assertTrue(csv.size() > 10);
	    // a positive pixel size is kept
	    for (String[] r : csv.subList(1, csv.size()))
		assertEquals(Double.parseDouble(r[3]) * 0.25, Double.parseDouble(r[4]), 1e-6);
	}
	// The PNG is not analysed: there is no CSV for c, and the log reports it as aborted with code
	// 9.
	assertFalse(new File(results, "set1/c.csv").exists());
	assertTrue(IJ.getLog().contains("c.png aborted - bad fileformat returned (9)"));
    }

    @Test
    public void hysteresisKeepsWeakPixelsTouchingStrongOnes() {
	ByteProcessor ip = new ByteProcessor(9, 5);
	ip.set(5, 2, 150); // strong
	ip.set(4, 2, 90); // a weak chain running left and up from it
	ip.set(3, 2, 90);
	ip.set(2, 1, 90);
	ip.set(7, 3, 90); // weak, touching nothing
	ip.set(1, 3, 49); // under the low threshold
	Belrovik b = new Belrovik();
	// With a high threshold of 150 and a low one of 50, the pixel at 150 becomes 255, a pixel of
	// 90 becomes 128, and the pixel of 49 becomes 0.
	ImageProcessor tri = b.trin(ip, 150, 50);
	assertEquals(255, tri.get(5, 2));
	assertEquals(128, tri.get(4, 2));
	assertEquals(0, tri.get(1, 3));

	// hyst turns weak pixels linked to a strong one into 255, diagonal contact included, since
	// (2,1) touches (3,2) only at a corner. The isolated weak pixel at (7,3) drops to 0.
	ImageProcessor res = b.hyst(tri);
	for (int[] p : new int[][]{{5, 2}, {4, 2}, {3, 2}, {2, 1}}) assertEquals(255, res.get(p[0], p[1]));
	assertEquals(0, res.get(7, 3));
	// Every pixel of the result is 0 or 255, so those two bins add up to all 45 pixels.
	int[] histogram = res.getHistogram();
	assertEquals(9 * 5, histogram[0] + histogram[255]);
    }
}
