package belrovik;

import geom.Point2D;

import ij.measure.ResultsTable;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Each writer appends ".csv" to the given name, overwrites any existing file and separates fields
 * with " ; ". Failures are printed, never thrown.
 */
public class BelrovikOutput {
	
	 //Save the X, Y coordinates of all the droplets detected into a CSV file
	  public void saveCSV(String filename, ResultsTable rt) {
		  BufferedWriter out = null;
		  try {
	    	// Pass the name without extension, so "out" becomes "out.csv".
	    	FileWriter fstream = new FileWriter(filename+".csv");
			out = new BufferedWriter(fstream);
			
	    	//HEAD
	    	out.write("x ; y ;\n");
	    	
	        int N = rt.getCounter(); //Number of measured particles
	        
	        //Loop over all particle measured
	        for (int i = 0; i < N; i++) {
		        //Select area of droplet 
		        if(rt.getValue("Area",i) > 50 && rt.getValue("Area",i) < 2000){
	        	   // Reached only when Area is strictly between 50 and 2000, so areas of exactly
	        	   // 50 or 2000 are left out.
	        	   StringBuffer xy = new StringBuffer();
	        	   xy.append(rt.getValue("X",i)); xy.append(" ; ");
	        	   out.write(xy.toString());
	        	   StringBuffer x_y = new StringBuffer();
	        	   x_y.append(rt.getValue("Y",i)); x_y.append(" ;");x_y.append("\n");
	        	   out.write(x_y.toString());
		        } 	
	        }
			
	        // Closing the buffered writer flushes its pending text to the file.
	        out.close(); fstream.close();
		} catch (Exception e) {
		     // The caller gets no signal of failure, and a partly written file may remain.
		     try { if (out != null) out.close(); } catch (Exception c) { }
		     System.err.println("Error to write results file .csv");
		     e.printStackTrace();
		}
	  }
	  
	//Save the log of all the segments of each point list, one list per line
	  public void saveLog(String filename, List<Point2D.Double[]> edges) {
		  BufferedWriter out = null;
		  try {
	    	FileWriter fstream = new FileWriter(filename+".csv");
	    	out = new BufferedWriter(fstream);
	    	
	    	//HEAD
	    	out.write("X orig ; Y orig ; X dest ; Y dest ;\n");
	    	
	    	//Loop over all segments list
	    	for (Point2D.Double[] seg:edges) {
	    		// Starting at 1 pairs each point with the previous one. An array of 3 points gives
	    		// 2 segments, or 8 values on one line, and fewer than 2 points gives an empty
	    		// line.
	    		for (int i = 1; i < seg.length; i++) {
	    	    	StringBuffer xy = new StringBuffer();
	    	    	// Origin is the later point seg[i] and destination the earlier seg[i-1].
	    	    	xy.append(seg[i].getX()); xy.append(" ; ");
	    	    	xy.append(seg[i].getY()); xy.append(" ; ");
	    	    	xy.append(seg[i-1].getX()); xy.append(" ; ");
	    	    	xy.append(seg[i-1].getY()); xy.append(" ;");
	    			out.write(xy.toString());
	    		}
	    		out.write("\n");
	    	}
	    	
	        out.close(); fstream.close();
		} catch (Exception e) {
		     try { if (out != null) out.close(); } catch (Exception c) { }
		     System.err.println("Error to write results file .csv");
		     e.printStackTrace();
		}
	  }
	  
	//Save the log of a list of points, preceded by its size
	  public void saveLogg(String filename, List<Point2D.Double> pts) {
		  BufferedWriter out = null;
		  try {
	    	FileWriter fstream = new FileWriter(filename+".csv");
	    	out = new BufferedWriter(fstream);
	
	    	//HEAD
	    	StringBuffer size = new StringBuffer();
	    	// The first line holds the point count, e.g. "edges size ; 4;".
	    	size.append("edges size ; "); size.append(pts.size()); size.append(";");size.append("\n");
	    	out.write(size.toString());
	    	
	    	//Loop over all point
	    	for (Point2D.Double pt:pts) {
	    		StringBuffer xy = new StringBuffer();
	    		xy.append(pt.getX()); xy.append(" ; ");
	    		xy.append(pt.getY()); xy.append(" ;");xy.append("\n");
	    		out.write(xy.toString());
			}
	    		
	        out.close(); fstream.close();
		} catch (Exception e) {
		     try { if (out != null) out.close(); } catch (Exception c) { }
		     System.err.println("Error to write results file .csv");
		     e.printStackTrace();
		}
	  }
	  
	//Save the log of the distance table: each node followed by its associated nodes and distances
	  public void saveLog(String filename, HashMap<Point2D.Double,Hashtable<Point2D.Double,Double>> tableDistance) {
		  BufferedWriter out = null;
		  try {
	    	FileWriter fstream = new FileWriter(filename+".csv");
	    	out = new BufferedWriter(fstream);
	    	
	    	//HEAD
	    	StringBuffer size = new StringBuffer();
	    	size.append("table distance ; "); size.append(tableDistance.size()); size.append(";");size.append("\n");
	    	out.write(size.toString());
	    	
	    	//Loop over all table node
	    	for (Map.Entry<Point2D.Double, Hashtable<Point2D.Double,Double>> element: tableDistance.entrySet()) {
	    		Hashtable<Point2D.Double,Double> htab = element.getValue();
	    		
	    		StringBuffer xy = new StringBuffer();
	        	xy.append(element.getKey().getX()); xy.append(" ; ");
	        	xy.append(element.getKey().getY()); xy.append(" ; ");
	        	out.write(xy.toString());
	        	
	        	//Loop over all node inside the table
	        	for (Map.Entry<Point2D.Double,Double> e:htab.entrySet()) {
	        		StringBuffer ds = new StringBuffer();
	            	ds.append(e.getKey().getX()); ds.append(" ; ");
	            	ds.append(e.getKey().getY()); ds.append(" ; ");
	            	// Each neighbour adds three fields: x, y and the distance.
	            	ds.append(e.getValue()); ds.append(" ; ");
	            	out.write(ds.toString());
				}
              out.write("\n");	        	
			}
	    	
	        out.close(); fstream.close();
		} catch (Exception e) {
		     try { if (out != null) out.close(); } catch (Exception c) { }
		     System.err.println("Error to write results file .csv");
		     e.printStackTrace();
		}
	  }
  
	//Save the log position of all the node for all the rays
	  public void saveLogs(String filename, HashMap<Integer,List<Point2D.Double>> listRays) {
		  BufferedWriter out = null;
		  try {
	    	FileWriter fstream = new FileWriter(filename+".csv");
	    	out = new BufferedWriter(fstream);
	    	
	    	//HEAD
	    	StringBuffer size = new StringBuffer();
	    	size.append("rays ; "); size.append(listRays.size()); size.append(";");size.append("\n");
	    	out.write(size.toString());
	    	
	    	//Loop over all rays
	        for (Map.Entry<Integer, List<Point2D.Double>> ray : listRays.entrySet()) {
	        	List<Point2D.Double> pts = ray.getValue();
	        	
	        	StringBuffer xy = new StringBuffer();
	        	xy.append(ray.getKey()); xy.append(" ; ");
	        	out.write(xy.toString());
	        	
	        	//Loop over all node in the ray
	        	for (int i = 0; i < pts.size(); i++) {
	        		StringBuffer xxy = new StringBuffer();
	        		xxy.append(pts.get(i).getX()); xxy.append(" ; ");
	        		xxy.append(pts.get(i).getY()); xxy.append(" ; ");
	        		out.write(xxy.toString());
				}
	        	out.write("\n");
			}
	        	    	
	        out.close(); fstream.close();
		} catch (Exception e) {
		     try { if (out != null) out.close(); } catch (Exception c) { }
		     System.err.println("Error to write results file .csv");
		     e.printStackTrace();
		}
	  }
	  
}
