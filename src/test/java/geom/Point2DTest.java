/*
 * Checks the link helpers of Point2D.Double: building a neighbour map, spreading a colour along
 * the links, and averaging distances along a ray.
 */
package geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class Point2DTest {

    @Test
    public void updateSpreadsTheColourThroughTheLinks() {
	HashMap<Point2D.Double, ArrayList<Point2D.Double>> links = new HashMap<>();
	ArrayList<Point2D.Double> list = new ArrayList<>();
	Point2D.Double a = new Point2D.Double(0, 0), b = new Point2D.Double(1, 1), c = new Point2D.Double(2, 2);
	Point2D.Double alone = new Point2D.Double(5, 5);
	a.addPoint(links, list, b);
	b.addPoint(links, list, a);
	b.addPoint(links, list, c);
	c.addPoint(links, list, b);
	// b's list keeps insertion order, a then c, and a point with no entry yields an empty list.
	assertEquals(Arrays.asList(a, c), b.getNeighbours(links));
	assertEquals(0, alone.getNeighbours(links).size());

	// Starting from a, the colour reaches c through b, while the unlinked point keeps its null
	// colour.
	a.update(links, Color.red);
	assertEquals(Color.red, c.getColor());
	assertNull(alone.getColor());
    }

    @Test
    public void meanDistanceRaysCountsEachPointOnce() {
	Point2D.Double a = new Point2D.Double(0, 0), b = new Point2D.Double(3, 4), c = new Point2D.Double(6, 8);
	a.setRaysNumber(1);
	HashMap<Integer, List<Point2D.Double>> rays = new HashMap<>();
	rays.put(1, Arrays.asList(a, b, b, c, a));
	// Duplicates are dropped, leaving a, b, c: two steps of 5 each give a mean of 5.
	assertEquals(5, a.getMeanDistanceRays(rays), 1e-9);
	// Ray 2 has no entry in the map, so the mean is 0.
	a.setRaysNumber(2);
	assertEquals(0, a.getMeanDistanceRays(rays), 0);
    }
}
