package geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A particle centroid. Equality and hash come from java.awt.geom.Point2D, by coordinates.
 */
public abstract class Point2D extends java.awt.geom.Point2D {

    /**
     * A centroid with the state of the ray it belongs to: colour (null until it joins a ray), ray
     * number and score.
     */
    public static class Double extends Point2D {
	private double x;
	private double y;
	private Color color;
	private int raysNumber;
	private int score;

	public Double(double x, double y) {
	    this.x = x;
	    this.y = y;
	}

	@Override
	public double getX() {
	    return x;
	}

	@Override
	public double getY() {
	    return y;
	}

	@Override
	public void setLocation(double x, double y) {
	    this.x = x;
	    this.y = y;
	}

	public Color getColor() {
	    return color;
	}

	public void setColor(Color color) {
	    this.color = color;
	}

	/** Picks a random colour for a new ray. */
	public void setColor() {
	    Random r = new Random();
	    color = new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256));
	}

	public int getRaysNumber() {
	    return raysNumber;
	}

	public void setRaysNumber(int raysNumber) {
	    this.raysNumber = raysNumber;
	}

	public int getScore() {
	    return score;
	}

	public void setScore(int score) {
	    this.score = score;
	}

	/** Links p to this point: appended to this point's list, or to a new list put under it. */
	public void addPoint(HashMap<Double, ArrayList<Double>> listeRayons, ArrayList<Double> listePoints, Double p) {
	    if (listeRayons.get(this) != null)
		listeRayons.get(this).add(p);
	    else {
		listeRayons.put(this, listePoints = new ArrayList<>());
		listePoints.add(p);
	    }
	}

	/** The points linked to this one; an empty list when none. */
	public List<Double> getNeighbours(HashMap<Double, ArrayList<Double>> listeRayons) {
	    List<Double> neighbours = listeRayons.get(this);
	    return neighbours == null ? new ArrayList<>() : new ArrayList<>(neighbours);
	}

	/** Gives c to every point reached from this one through the links, each visited once. */
	public void update(HashMap<Double, ArrayList<Double>> listeRayons, Color c) {
	    Set<Double> visited = new HashSet<>();
	    List<Double> toVisit = new ArrayList<>();
	    toVisit.add(this);
	    while (!toVisit.isEmpty()) {
		Double p = toVisit.remove(toVisit.size() - 1);
		if (visited.add(p)) {
		    p.setColor(c);
		    toVisit.addAll(p.getNeighbours(listeRayons));
		}
	    }
	}

	/** The mean distance between successive points of this point's ray, each point counted once. */
	public double getMeanDistanceRays(HashMap<Integer, List<Double>> listRays) {
	    List<Double> ray = listRays.get(getRaysNumber());
	    if (ray == null) return 0;
	    List<Double> points = new ArrayList<>(new LinkedHashSet<>(ray));
	    if (points.size() < 2) return 0;
	    double sum = 0;
	    for (int i = 1; i < points.size(); i++)
		sum += points.get(i - 1).distance(points.get(i));
	    return sum / (points.size() - 1);
	}
    }
}
