package geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Delaunay triangulation of the inserted sites (Bowyer-Watson) and their Voronoi cells. The edges
 * and triangles hold the inserted objects themselves.
 */
public class Delaunay {
    private final List<Point2D.Double> sites = new ArrayList<>();
    /** The super triangle that the last triangulation started from. */
    private double[][] corners;
    /** The last triangulation, until a site is inserted. */
    private List<int[]> triangulation;

    public void insertPoint(Point2D.Double p) {
	sites.add(p);
	triangulation = null;
    }

    /** Each edge of the triangulation once, as {a, b}. */
    public List<Point2D.Double[]> computeEdges() {
	List<Point2D.Double[]> edges = new ArrayList<>();
	Set<Long> seen = new HashSet<>();
	for (int[] t : triangulate())
	    for (int k = 0; k < 3; k++) {
		int a = t[k], b = t[(k + 1) % 3];
		if (isSite(a) && isSite(b) && seen.add((long) Math.min(a, b) * sites.size() + Math.max(a, b)))
		    edges.add(new Point2D.Double[]{sites.get(a), sites.get(b)});
	    }
	return edges;
    }

    /** Each triangle once, as {a, b, c}. */
    public List<Point2D.Double[]> computeTriangles() {
	List<Point2D.Double[]> triangles = new ArrayList<>();
	for (int[] t : triangulate())
	    if (isSite(t[0]) && isSite(t[1]) && isSite(t[2]))
		triangles.add(new Point2D.Double[]{sites.get(t[0]), sites.get(t[1]), sites.get(t[2])});
	return triangles;
    }

    /**
     * For each site whose cell is closed (the site is not on the convex hull), the circumcentres of
     * the triangles around it, in order around the site.
     */
    public List<Point2D.Double[]> computeVoronoi() {
	List<int[]> triangles = triangulate();
	List<Point2D.Double[]> cells = new ArrayList<>();
	for (int s = 0; s < sites.size(); s++) {
	    final Point2D.Double site = sites.get(s);
	    List<Point2D.Double> cell = new ArrayList<>();
	    boolean closed = true;
	    for (int[] t : triangles)
		if (t[0] == s || t[1] == s || t[2] == s) {
		    closed &= isSite(t[0]) && isSite(t[1]) && isSite(t[2]);
		    cell.add(circumcentre(t));
		}
	    if (!closed || cell.size() < 3) continue;
	    Collections.sort(cell, (p, q) -> java.lang.Double.compare(
		    Math.atan2(p.getY() - site.getY(), p.getX() - site.getX()),
		    Math.atan2(q.getY() - site.getY(), q.getX() - site.getX())));
	    cells.add(cell.toArray(new Point2D.Double[0]));
	}
	return cells;
    }

    private boolean isSite(int i) {
	return i < sites.size();
    }

    /** Coordinates of site i, or of the three corners of the super triangle after the sites. */
    private double[] vertex(int i) {
	return isSite(i) ? new double[]{sites.get(i).getX(), sites.get(i).getY()} : corners[i - sites.size()];
    }

    private Point2D.Double circumcentre(int[] t) {
	double[] c = circle(vertex(t[0]), vertex(t[1]), vertex(t[2]));
	return new Point2D.Double(c[0], c[1]);
    }

    /** Centre and squared radius of the circle through a, b and c. */
    private static double[] circle(double[] a, double[] b, double[] c) {
	double d = 2 * (a[0] * (b[1] - c[1]) + b[0] * (c[1] - a[1]) + c[0] * (a[1] - b[1]));
	double a2 = a[0] * a[0] + a[1] * a[1], b2 = b[0] * b[0] + b[1] * b[1], c2 = c[0] * c[0] + c[1] * c[1];
	double x = (a2 * (b[1] - c[1]) + b2 * (c[1] - a[1]) + c2 * (a[1] - b[1])) / d;
	double y = (a2 * (c[0] - b[0]) + b2 * (a[0] - c[0]) + c2 * (b[0] - a[0])) / d;
	return new double[]{x, y, (a[0] - x) * (a[0] - x) + (a[1] - y) * (a[1] - y)};
    }

    /** Bowyer-Watson: triangles as site indices, those touching the super triangle included. */
    private List<int[]> triangulate() {
	if (triangulation != null) return triangulation;
	int n = sites.size();
	double minX = 0, minY = 0, maxX = 1, maxY = 1;
	for (int i = 0; i < n; i++) {
	    double x = sites.get(i).getX(), y = sites.get(i).getY();
	    if (i == 0 || x < minX) minX = x;
	    if (i == 0 || y < minY) minY = y;
	    if (i == 0 || x > maxX) maxX = x;
	    if (i == 0 || y > maxY) maxY = y;
	}
	double size = Math.max(Math.max(maxX - minX, maxY - minY), 1) * 1000;
	double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
	corners = new double[][]{{cx - 2 * size, cy - size}, {cx + 2 * size, cy - size}, {cx, cy + 2 * size}};
	List<int[]> triangles = new ArrayList<>();
	triangles.add(new int[]{n, n + 1, n + 2});
	for (int i = 0; i < n; i++) {
	    double[] p = vertex(i);
	    List<int[]> bad = new ArrayList<>();
	    for (int[] t : triangles) {
		double[] c = circle(vertex(t[0]), vertex(t[1]), vertex(t[2]));
		if ((p[0] - c[0]) * (p[0] - c[0]) + (p[1] - c[1]) * (p[1] - c[1]) < c[2]) bad.add(t);
	    }
	    // the boundary of the hole: edges of the bad triangles that no other bad triangle shares
	    List<int[]> boundary = new ArrayList<>();
	    for (int[] t : bad)
		for (int k = 0; k < 3; k++) {
		    int a = t[k], b = t[(k + 1) % 3];
		    boolean shared = false;
		    for (int[] u : bad)
			if (u != t && contains(u, a) && contains(u, b)) shared = true;
		    if (!shared) boundary.add(new int[]{a, b});
		}
	    triangles.removeAll(bad);
	    for (int[] e : boundary)
		triangles.add(new int[]{e[0], e[1], i});
	}
	return triangulation = triangles;
    }

    private static boolean contains(int[] t, int v) {
	return t[0] == v || t[1] == v || t[2] == v;
    }
}
