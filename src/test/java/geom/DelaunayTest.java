/*
 * Triangulates the corners of a 2 by 2 square plus its centre, then checks the edges, the
 * triangles and the single closed Voronoi cell.
 */
package geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class DelaunayTest {

    @Test
    public void squareWithItsCentre() {
	Point2D.Double[] sites = {new Point2D.Double(0, 0), new Point2D.Double(2, 0), new Point2D.Double(2, 2),
	    new Point2D.Double(0, 2), new Point2D.Double(1, 1)};
	Delaunay delaunay = new Delaunay();
	for (Point2D.Double p : sites) delaunay.insertPoint(p);

	List<Point2D.Double[]> edges = delaunay.computeEdges();
	// The four sides plus four spokes to the centre give eight edges, each listed once and holding
	// the inserted objects, compared by identity.
	assertEquals(8, edges.size());
	Set<Set<Point2D.Double>> distinct = new HashSet<>();
	for (Point2D.Double[] e : edges) {
	    distinct.add(new HashSet<>(Arrays.asList(e)));
	    for (Point2D.Double p : e) assertTrue("the inserted object", p == sites[Arrays.asList(sites).indexOf(p)]);
	}
	assertEquals(8, distinct.size());

	List<Point2D.Double[]> triangles = delaunay.computeTriangles();
	// No diagonal of the square is an edge, so each of the four triangles has the centre as a
	// vertex.
	assertEquals(4, triangles.size());
	for (Point2D.Double[] t : triangles) assertTrue(Arrays.asList(t).contains(sites[4]));

	List<Point2D.Double[]> cells = delaunay.computeVoronoi();
	// Only the centre lies off the convex hull, so it alone has a closed cell. Its vertices are
	// the circumcentres of the four triangles, which are the midpoints of the sides.
	assertEquals(1, cells.size());
	assertEquals(new HashSet<>(Arrays.asList(new Point2D.Double(1, 0), new Point2D.Double(2, 1),
	    new Point2D.Double(1, 2), new Point2D.Double(0, 1))), new HashSet<>(Arrays.asList(cells.get(0))));
	// in order around the centre: each vertex next to the one before it
	Point2D.Double[] cell = cells.get(0);
	// Neighbouring midpoints are √2 apart and opposite ones 2 apart, so this holds only when the
	// cell is in angular order.
	for (int i = 0; i < 4; i++) assertEquals(Math.sqrt(2), cell[i].distance(cell[(i + 1) % 4]), 1e-9);
    }
}
