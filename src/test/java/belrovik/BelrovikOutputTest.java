/*
 * Checks the CSV writers of BelrovikOutput against files in a temporary folder. Each writer gets
 * the path "out" without an extension, and the test reads back out.csv line by line, comparing the
 * exact text, separators and spacing included.
 */
package belrovik;

import static org.junit.Assert.assertEquals;

import geom.Point2D;

import ij.measure.ResultsTable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BelrovikOutputTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final BelrovikOutput output = new BelrovikOutput();

    /** The lines of name.csv, the file a writer makes of the name out(). */
    private List<String> lines(String name) throws Exception {
	return Files.readAllLines(new File(tmp.getRoot(), name + ".csv").toPath(), StandardCharsets.UTF_8);
    }

    private String out() {
	return new File(tmp.getRoot(), "out").getPath();
    }

    @Test
    public void saveCsvKeepsAreasStrictlyBetween50And2000() throws Exception {
	ResultsTable rt = new ResultsTable();
	// Areas of 50 and 2000 test both bounds, so only the rows of area 51 and 1999 should reach the
	// file, written with their X and Y.
	double[][] rows = {{50, 1, 2}, {51, 3, 4}, {1999, 5, 6}, {2000, 7, 8}};
	for (double[] r : rows) {
	    rt.incrementCounter();
	    rt.addValue("Area", r[0]);
	    rt.addValue("X", r[1]);
	    rt.addValue("Y", r[2]);
	}
	output.saveCSV(out(), rt);
	assertEquals(Arrays.asList("x ; y ;", "3.0 ; 4.0 ;", "5.0 ; 6.0 ;"), lines("out"));
    }

    @Test
    public void saveLogWritesEachSegmentFromTheLaterPointToTheEarlier() throws Exception {
	Point2D.Double a = new Point2D.Double(1, 2), b = new Point2D.Double(3, 4), c = new Point2D.Double(5, 6);
	// The three-point array gives two segments, b to a and then c to b, both on one line with no
	// break between them. The expected lines end with an empty one.
	output.saveLog(out(), Arrays.asList(new Point2D.Double[]{a, b, c}, new Point2D.Double[]{a}));
	assertEquals(Arrays.asList("X orig ; Y orig ; X dest ; Y dest ;",
	    "3.0 ; 4.0 ; 1.0 ; 2.0 ;5.0 ; 6.0 ; 3.0 ; 4.0 ;", ""), lines("out"));
    }

    @Test
    public void pointsDistancesAndRaysLogs() throws Exception {
	Point2D.Double a = new Point2D.Double(1, 2), b = new Point2D.Double(3, 4);
	// Each assertion expects only the latest writer's lines, so each call on the same out path
	// replaces the file.
	output.saveLogg(out(), Arrays.asList(a, b));
	assertEquals(Arrays.asList("edges size ; 2;", "1.0 ; 2.0 ;", "3.0 ; 4.0 ;"), lines("out"));

	HashMap<Point2D.Double, Hashtable<Point2D.Double, Double>> table = new HashMap<>();
	// One source point with one neighbour at distance 2.5: the header gives the map's entry count,
	// 1, and the row holds the source, the neighbour and the distance.
	table.put(a, new Hashtable<>(Collections.singletonMap(b, 2.5)));
	output.saveLog(out(), table);
	assertEquals(Arrays.asList("table distance ; 1;", "1.0 ; 2.0 ; 3.0 ; 4.0 ; 2.5 ; "), lines("out"));

	HashMap<Integer, List<Point2D.Double>> rays = new HashMap<>();
	// Ray number 7 with two points: the row starts with the ray number, then the x and y of each
	// point in list order.
	rays.put(7, Arrays.asList(a, b));
	output.saveLogs(out(), rays);
	assertEquals(Arrays.asList("rays ; 1;", "7 ; 1.0 ; 2.0 ; 3.0 ; 4.0 ; "), lines("out"));
    }
}
