/*
 * Detects particles in an image, links their centroids into chains called rays that follow the
 * image's measured orientation, and writes each linked particle's position, area and circularity
 * to a CSV file. make shows the settings dialog, then analyse hands either the opened image or
 * every image file of its folder to analyseImage. analyseImage runs a fixed sequence: orientation
 * estimate, 8-bit conversion, background subtraction, median filter, hysteresis threshold through
 * trin then hyst, watershed, particle analysis, Delaunay and Voronoi drawings, two passes that
 * group Delaunay edges into rays, scoring, then CSV export and a drawing of the rays. Output
 * paths, format and pixel size are static and shared by every instance, while the ray tables are
 * instance fields reset at the start of each image.
 */
package belrovik;

import com.csvreader.CsvWriter;

import geom.Delaunay;
import geom.Point2D;

import gui.StatusBar;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import utilities.Folder;
import utilities.Path;
import utilities.Saverx;

public class Belrovik{
    //attributs	
    private String arg;	
    private ImagePlus imp;
    private int[][][] fimage=null;
    /**
     * Static, like the output settings below, so every Belrovik shares the values last set by a
     * constructor or the dialog.
     */
    private static double scale_factor=0.3184;
    //paramètres de l'IHM pour l'enregistrement des resultats de traitement
    private static String outputimagespath;  
    private static String outputresultspath;
    private static String outputformat;
    /**
     * Per instance, unlike the paths and format: when false the orientation, Delaunay, Voronoi and
     * ray images are not saved, while the CSV file is written either way.
     */
    private boolean outputsaved;
    private int stackSize;
    private boolean canceled;

    // Listes de sauvegarde des rayons
    HashMap<Integer, List<Point2D.Double>> listRays = new HashMap<>();
    /**
     * List of the ray being built; starting a ray replaces it with that ray's new list, so once a
     * ray has been started it refers to the newest list in listRays.
     */
    List<Point2D.Double> listCells = new ArrayList<>();
    /**
     * Number of the last ray started in this image; rays are numbered from 1, and each number is
     * both a key of listRays and the value stored on the points of that ray.
     */
    int RaysNumber = 0;
    HashMap<Integer, List<Point2D.Double>> listRaysFinal = new HashMap<>();
    List<Point2D.Double> listCellsFinal = new ArrayList<>();
    int RaysNumberFinal = 0;
    
    /* constructors
	*/
    public Belrovik(){     
	//repertoires de travail
	outputimagespath=System.getProperty("user.dir");
	outputresultspath=System.getProperty("user.dir");
	// resultats sauvegardes
	outputsaved=true;
	outputformat="jpeg";
    }

    /**
     * Overwrites the static output settings shared by every instance; scale_factor keeps its
     * current value.
     */
    public Belrovik(String imagespath, String resultspath, boolean saved, String format){	
	outputimagespath=imagespath;
	outputresultspath=resultspath;
	outputsaved=saved;
	outputformat=format;
    }  
    
    public Belrovik(int msfsize, int msfsigma, int mfsize, int bfsize, String imagespath, String resultspath, boolean saved, String format){ 	

	outputimagespath=imagespath;
	outputresultspath=resultspath;
	outputsaved=saved;
	outputformat=format;
    }

    /* getters
    */   

    public static String getOutputFormat(){
	return outputformat;
    }
    public static String getOutputImagesPath(){
	return outputimagespath;
    }
    public static String getOutputResultsPath(){
	return outputresultspath;
    }
    private double getScaleFactor(){
	return scale_factor;
    }
    
    /* Boite de dialogue
     */
    public boolean showDialog(ImagePlus imp) {	
	// The values are read back in the order the fields were added (number, two strings, checkbox,
	// choice), which is how GenericDialog pairs them; a cancel returns false before any setting is
	// changed.
	GenericDialog gd = new GenericDialog("Belrovik 1.0.a - settings");
	gd.addNumericField("Pixel size (µm) : ", scale_factor, 5);
	gd.addStringField ("output images  - path ", outputimagespath, 20); 	
	gd.addStringField ("output results - path ", outputresultspath, 20);
	gd.addCheckbox    ("Save intermediary steps ? ",  outputsaved); 
	String[] names = {"bmp", "gif", "jpeg", "png", "tif"};	
	gd.addChoice      ("output - format ", names,  outputformat);		
	gd.showDialog();
	if (gd.wasCanceled()) return false;	
	scale_factor       = gd.getNextNumber();
        // A pixel size of zero or less is replaced by the default 0.3184, so the factor squared in
        // getParticules is never zero.
        if(scale_factor<=0.0) scale_factor=0.3184;
	outputimagespath   = gd.getNextString();     
	outputresultspath  = gd.getNextString(); 
	outputsaved        = gd.getNextBoolean(); 	
	outputformat       = gd.getNextChoice(); 	
	System.out.println("Belrovik 1.0.a - settings");		
	System.out.println("\t\t\t\t\t scale factor (µm) : "+scale_factor);
	System.out.println("                     output images | path : "+outputimagespath);	
	System.out.println("                     output results | path : "+outputresultspath);	
	System.out.println("                     output | saved ? "+outputsaved+" - format : "+outputformat);			
	return true;
    }

 
    /* Lancement de l'application
     */
    public int make(String arg, ImagePlus imp, int opening) {
        // Returns 1 only when the dialog is confirmed and opening is 1 (the image itself) or 2
        // (every image of its folder); a null image, a cancel or any other opening value returns 0
        // without analysing anything.
        if (imp==null) return 0;        
        this.arg = arg;    
	this.imp = imp;
	stackSize = 0;
	
	//tests sur la donnee a traiter
	boolean apply = showDialog(imp);
        if(apply){
            //1 - image simple, 2 - dossier d'images
            if(opening == 1 || opening == 2){
                IJ.setupDialog(imp, PlugInFilter.DOES_8G|PlugInFilter.DOES_16|PlugInFilter.DOES_32|PlugInFilter.DOES_RGB|PlugInFilter.SUPPORTS_MASKING);
		analyse(imp, opening);	
                return 1;                
            }
	    else
		return 0;
        }
        else{
            System.out.println("Belrovik - aborted by the user "); 
	    return 0;
	}
    }
    
    
    /* Analyse des objets selon l'argument opening :
    1 - un fichier
    2 - repertoire de fichiers
    */
    private void analyse(ImagePlus imp, int opening) {  	
	// Both modes accept a file only if its extension is one of six names in all lower or all upper
	// case and if the format ImageJ recorded when reading it is BMP, GIF_OR_JPG or TIFF; a failed
	// format test is logged, a failed extension test is not.
	String separator=File.separator;					
					
	//log-----------------------------------------------
	Saverx.resetLog();
	Saverx.saveInLog("Belrovik 1.0.a - settings");
	Saverx.saveInLog("   scale factor : "+scale_factor); 
	Saverx.saveInLog("   output images | path : "+outputimagespath);	
	Saverx.saveInLog("   output results | path : "+outputresultspath);	
	Saverx.saveInLog("   output | saved ? : "+outputsaved+" - format : "+outputformat);
	Saverx.saveInLog("_________________________________________________________________");
	//---------------------------------------------------   
        
        //Analyse d'un objet
	if(opening==1){	   
	    // With the extension compared as returned, mixed case such as Jpg matches none of the
	    // twelve names and the image is skipped.
	    String extension=Path.getExtension(imp.getTitle());						
	    if(extension.equals("bmp")||extension.equals("jpg")||extension.equals("jpeg")||extension.equals("gif")||extension.equals("tif")||extension.equals("png")||
	       extension.equals("BMP")||extension.equals("JPG")||extension.equals("JPEG")||extension.equals("GIF")||extension.equals("TIF")||extension.equals("PNG")){	      	
		String pathimg=getOutputImagesPath()+separator;
		String pathres=getOutputResultsPath()+separator;
		// For a single image the results go straight into the two output roots, and intermediate
		// images are shown because display is true.
		int fileformat=imp.getOriginalFileInfo().fileFormat;
		if(fileformat==FileInfo.BMP||fileformat==FileInfo.GIF_OR_JPG||fileformat==FileInfo.TIFF)
		    analyseImage(imp, pathimg, pathres, true);		    
		else
		    Saverx.saveInLog("warning : treatment of file "+imp.getTitle()+" aborted - bad fileformat returned ("+fileformat+")");	    
	    }
	}
	//analyse d'un repertoire
	else if(opening==2){
	    // In folder mode a subfolder named after the input folder's short name is added under each
	    // output root, and every image's files go into those two subfolders.
	    Saverx saver = new Saverx();
	    String folder=imp.getOriginalFileInfo().directory;  
            String shortfolder=Path.getShortName(folder);
	    System.out.println("   >>> folder "+folder);
	    System.out.println("              "+shortfolder);
            String path=getOutputImagesPath()+separator;
	    saver.addFolder(path, shortfolder);
	    String pathimg=path+shortfolder+separator;
	    path=getOutputResultsPath()+separator;
	    saver.addFolder(path, shortfolder);
	    String pathres=path+shortfolder+separator;
            // Only plain files are considered; subfolders of the input folder are not descended
            // into.
            File[] list = Folder.getFilesList(new File(folder));

            StatusBar.showStatus("");
            for (int i=0; i<list.length; i++) {
                if(list[i].isFile()){		  
                    String extension=Path.getExtension(list[i].getName());  
		    if(extension.equals("bmp")||extension.equals("jpg")||extension.equals("jpeg")||extension.equals("gif")||extension.equals("tif")||extension.equals("png")||
		       extension.equals("BMP")||extension.equals("JPG")||extension.equals("JPEG")||extension.equals("GIF")||extension.equals("TIF")||extension.equals("PNG")){
			String fname=list[i].getParent()+separator+list[i].getName();
			System.out.println(">>> fichier ??? "+fname);
			// Each file is opened fresh and analysed with display false, so no image windows open
			// during a batch.
			ImagePlus im = new ImagePlus(fname);
			im.setTitle(Path.getRootName(list[i].getName())+"."+extension);
			// A file ImageJ opened without file info counts as FileInfo.UNKNOWN and is logged as a
			// bad format instead of being analysed.
			int fileformat=im.getOriginalFileInfo()==null?FileInfo.UNKNOWN:im.getOriginalFileInfo().fileFormat;
			if(fileformat==FileInfo.BMP||fileformat==FileInfo.GIF_OR_JPG||fileformat==FileInfo.TIFF)
			    analyseImage(im,pathimg, pathres, false);
			else
			    Saverx.saveInLog("warning : treatment of file "+fname+" aborted - bad fileformat returned ("+fileformat+")");
		    }
                    
                }
            }
	    StatusBar.showStatus("process ended");
	    
	}
     }
    
    /**
     * Processes one image from start to finish and writes its results under pathimg (images) and
     * pathres (CSV); display decides whether intermediate images are shown. The angle from
     * Orientation drives both ray-building passes, and the particle table rt feeds the Delaunay
     * points, the per-particle values and, through them, the CSV rows.
     */
    private void analyseImage(ImagePlus im, String pathimg, String pathres, boolean display){
	String title=im.getTitle();
	String shortname=Path.getRootName(title);
	// Clear listRays
	listRays.clear();
	// These fields persist across calls. One Belrovik processes every file of a folder, so they are
	// cleared before each image.
	listCells.clear();
	RaysNumber = 0;	
	listRaysFinal.clear();
        listCellsFinal.clear();
        RaysNumberFinal = 0;
        Saverx saver = new Saverx();
        //traitements
        System.out.println("Orientation...");   
	Saverx.saveInLog("image "+shortname);  
	Saverx.saveInLog("   Orientation...");  
	StatusBar.showStatus("Orientation");
	// Runs first, on the unmodified image; getAngle() later serves as the reference direction, in
	// degrees, around which edges within 19 degrees are accepted as ray links.
	Orientation o = new Orientation(im);
	o.run();	
	if(outputsaved){
	    String oripath=pathimg+shortname+"_orientation";
	    Saverx.saveInLog("      >>> "+oripath+" saved");
	    // Saved as <name>_orientation in the chosen format only when outputsaved is set.
	    saver.save(o.getPlot(), oripath, outputformat);
	}
        
        System.out.println("Angle "+o.getAngle());      
	// One CSV per image, named after the image title without its extension and written into
	// pathres.
	String csvfilename=pathres+shortname+".csv";
	
        System.out.println("24 -> 8 bits...");
	Saverx.saveInLog("   24 -> 8 bits...");      
	StatusBar.showStatus("24 -> 8 bits");
	//original image
	String cpyname=shortname+" : duplicate";
	// The 8-bit conversion and the filters below work on a duplicate of the channel processor, so
	// im stays unchanged and the Delaunay, Voronoi and ray drawings later start again from its
	// original pixels.
	ImagePlus impDuplicat = new ImagePlus(cpyname,im.getChannelProcessor().duplicate());
	//convert to 8 bits
	ImageConverter ic = new ImageConverter(impDuplicat);
	ic.convertToGray8();
	String greyname=shortname+" : 8 bits";
	ImagePlus imp8bits = new ImagePlus(greyname,impDuplicat.getChannelProcessor());
	
	System.out.println("background subtraction...");
	Saverx.saveInLog("   background subtraction...");  
	StatusBar.showStatus("background subtraction");
	// Rolling-ball radius of 30 pixels; the white option tells ImageJ the background is light.
	IJ.run(imp8bits, "Subtract Background...", "rolling=30 white");
	if(display)imp8bits.show();
	
	System.out.println("filtering...");
	Saverx.saveInLog("   filtering - sigma fixed to 4...");  
	StatusBar.showStatus("filtering");
	//1-median filtering
	IJ.run(imp8bits, "Median...", "radius=4");
		
	System.out.println("thresholding...");
	Saverx.saveInLog("   thresholding by hysteresis - low value = 50, high value = 150...");  
	StatusBar.showStatus("filtering");
	 // Three-level threshold then hysteresis: a pixel of 150 or more is a seed, one from 50 to 149
	 // is kept only if 8-connected to a seed through other kept pixels, everything else becomes 0.
	 // For a row 200, 120, 90, 40, trin gives 255, 128, 128, 0 and hyst turns it into 255, 255,
	 // 255, 0.
	 float T1 = 150; //high threshold (strong pixels) 
         float T2 = 50; //low threshold (weak pixels)	
	ImageStack stack = imp8bits.getStack();
	ImageStack res_hyst = new ImageStack(stack.getWidth(),stack.getHeight());
	// ImageStack slices are numbered from 1; each slice is thresholded on its own and the results
	// are stacked at the same size.
	for (int s=1; s<=stack.getSize(); s++) { 
		ImageProcessor tmp1 = trin(stack.getProcessor(s), T1, T2); 
		ImageProcessor tmp2 = hyst(tmp1); 
		res_hyst.addSlice("", tmp2); 
	    }  
	String thresname=shortname+" : 8 bit thresholded";  
	ImagePlus impSeuille = new ImagePlus(thresname,res_hyst);
	if(display)impSeuille.show();
	
	System.out.println("waterhed...");
	Saverx.saveInLog("   watershed...");  
	StatusBar.showStatus("watershed");
	// Watershed needs a binary image; hyst leaves only 0 and 255, and this step splits touching
	// particles along separation lines.
	IJ.run(impSeuille, "Watershed", "");
	
        //-------------------------------
        //triangulation de Delaunay      
        //-------------------------------	
	//mesures : aire, centroide, descripteurs de forme
	final int measurements = Measurements.AREA|Measurements.CENTROID|Measurements.SHAPE_DESCRIPTORS;
	//options : effacement de la table, exclusion des particules au bord
	final int options = ParticleAnalyzer.CLEAR_WORKSHEET|ParticleAnalyzer.EXCLUDE_EDGE_PARTICLES;
	 //analyse des particules : on pourrait ajouter une retention des infos de l'analyse
	ResultsTable rt = new ResultsTable();
	// One row per particle not touching the image edge, with area, centroid X and Y and shape
	// descriptors such as circularity; the arguments give a minimum size of 100, no maximum and
	// the full circularity range 0 to 1, and the table is cleared first.
	ParticleAnalyzer analyserA = new ParticleAnalyzer(options, measurements, rt, 100, Double.POSITIVE_INFINITY, 0.0, 1.0);
	analyserA.analyze(impSeuille);   
	//recup des parametres liées aux particules
	HashMap<Point2D.Double, List<Double>> particlesList = getParticules(rt, 50, 2000); 
	//triangulation de Delaunay      
	Delaunay delaunay = new Delaunay();
	// Rows outside the bounds leave a null slot in the array, which is why nulls are skipped on
	// insertion.
	Point2D.Double[] pnt = extractPoints(rt, 50, 2000);		
	for(Point2D.Double p:pnt){
	    if(p!=null)
		delaunay.insertPoint(p);
	}		
	// edges feed the distance table below; triangles are only drawn.
	List<Point2D.Double[]> edges = delaunay.computeEdges();
        List<Point2D.Double[]> triangles = delaunay.computeTriangles();		
	//affichage sur l'image		
	String delname=shortname+"_delaunay";                
	// The triangles are drawn in cyan on an RGB copy of the original image and saved as
	// <name>_delaunay when outputsaved is set.
	ImagePlus delPlus=new ImagePlus(delname, displayDiagram(im, triangles, Color.cyan));
	if(display)delPlus.show();	    
	//sauvegarde
	if(outputsaved){
	    String delpath=pathimg+shortname+"_delaunay";
	    System.out.println(">>>>> : "+delpath);
	    Saverx.saveInLog("      >>> "+delpath+" saved");
	    saver.save(delPlus, delpath, outputformat);		    
	}
	
        //----------------------
        //diagramme de Voronoi
        //----------------------	
	List<Point2D.Double[]> voronoi = delaunay.computeVoronoi();                    
	//affichage sur l'image		
	String vorname=shortname+"_voronoi";                
	// The Voronoi cells are drawn in orange on a fresh copy, separate from the Delaunay image.
	ImagePlus vorPlus=new ImagePlus(vorname, displayDiagram(im, voronoi, Color.orange));  
	if(display)vorPlus.show();	    
	//sauvegarde
	if(outputsaved){
	    String vorpath=pathimg+shortname+"_voronoi";
	    Saverx.saveInLog("      >>> "+vorpath+" saved");
	    saver.save(vorPlus, vorpath, outputformat);		    
	}
		
	//Remplissage table de hashage
	HashMap<Point2D.Double, Hashtable<Point2D.Double, Double>> tableDistance = new HashMap<>();
	Hashtable<Point2D.Double, Double> listeDistance = new Hashtable<>();
	for(Point2D.Double []seg:edges){
	    if(tableDistance.get(seg[1])!=null)
		tableDistance.get(seg[1]).put(seg[0], seg[1].distance(seg[0]));
	    else{
		// listeDistance is rebound to each new inner table so that the put on the next line fills
		// the table just stored for seg[1].
		tableDistance.put(seg[1], listeDistance = new Hashtable<>());
		listeDistance.put(seg[0], seg[1].distance(seg[0]));
	    }
	}		

	// Ajout graph
	XYSeries series = new XYSeries("Orientation (1)");	
	int num = 0;	
	HashMap<Point2D.Double, ArrayList<Point2D.Double>> listeRayons = new HashMap<>();
	ArrayList<Point2D.Double> listePoints = new ArrayList<>();	
	
	// The comparator orders points by y, then by x: its first two tests always agree with the
	// plain y test that follows. For (5,2) against (1,3), y is smaller, so (5,2) comes first
	// despite its larger x. Points are thus visited from the top row of the image downward.
	List<Point2D.Double> maListeTriee = new ArrayList<>(tableDistance.keySet());
	Collections.sort(maListeTriee, new Comparator<Point2D.Double>(){
	    @Override
	    public int compare(Point2D.Double p, Point2D.Double q){
		if(p.getY()<q.getY() && p.getX()<q.getX())
                    return -1;
                else if(p.getY()>q.getY() && p.getX()>q.getX())
                    return 1;            
                else if(p.getY()<q.getY())
                    return -1;
                else if(p.getY()>q.getY())
                    return 1;
                else if(p.getX()<q.getX())
                    return -1;
                else if(p.getX()>q.getX())
                    return 1;
                else
                    return 0;
	    }
	});
	
	for (Point2D.Double p1 : maListeTriee) {	
	    Iterator<Point2D.Double> it = tableDistance.get(p1).keySet().iterator();
	    while (it.hasNext()) {
		Point2D.Double p2 = it.next();
		p2.getScore();
	    }
	}
	     
	//Relier les points entre eux
	for (Point2D.Double pointInit : maListeTriee) {
	    // First pass: every edge whose direction lies within 19 degrees of the orientation angle
	    // links its two points into a ray. The four branches below cover neither point having a
	    // color, only pointInit, only pointFinal, or both already belonging to a ray.
	    for (Map.Entry<Point2D.Double, Double> entry : tableDistance.get(pointInit).entrySet()) {
		Point2D.Double pointFinal = entry.getKey();
		double distance = entry.getValue();
	    
		// Calcul de l'angle entre les points
		double hypothenuse = distance; //distance entre les 2 points
		// Angle of the edge in degrees from dx and dy. For pointInit (10,20) and pointFinal
		// (7,16): dx 3, dy 4, distance 5, cos 0.6, acos 53.13, so angle -53.13. Same signs give a
		// value in (-90, 0), opposite signs one in (-180, -90): with dx -3 and dy 4 the result is
		// -126.87. If dx or dy is 0 no branch matches and the angle stays 0.
		double adjacent = pointInit.getX() - pointFinal.getX(); //x+ à droite et x- à gauche
		double oppose = pointInit.getY() - pointFinal.getY(); //y+ en haut et y- en bas		
		double cos = Math.abs(adjacent / hypothenuse);
		double angle = 0;
	    
		// Only edges with both differences positive are counted in the histogram series, x being
		// the angle and y a running count shared with the second pass.
		if (adjacent > 0 && oppose > 0) {
		    angle = -Math.acos(cos) * 180 / Math.PI;		
		    num++;
		    series.add(angle,num);	
		}
	    
		if (adjacent < 0 && oppose < 0)		
		    angle = -Math.acos(cos) * 180 / Math.PI;				
	    
		if (adjacent < 0 && oppose > 0)
		    angle = -(180 - Math.acos(cos) * 180 / Math.PI);		
	    
		if (adjacent > 0 && oppose < 0)
		    angle = -(180 - Math.acos(cos) * 180 / Math.PI);				
	    
	    	   
		// Strict bounds: with a reference angle of -45 the window is (-64, -26), so the -53.13
		// edge above is linked and the -126.87 one is not.
		if (angle > o.getAngle() - 19 && angle < o.getAngle() + 19) {	
	
		      
		    // Est ce que le point n'est pas déjà raccordé à un rayon ?
		    if (pointInit.getColor() == null && pointFinal.getColor() == null) {    		    
			// Set color
			pointInit.setColor();
			// Neither point was in a ray: a new ray number is taken, pointInit receives a new
			// color from setColor() and pointFinal copies it, and both go into a new list stored
			// under that number.
			pointFinal.setColor(pointInit.getColor());
		    
			// Save rays
			RaysNumber++;	    
			    
			// Create a list
			listRays.put(RaysNumber, listCells = new ArrayList<>());
		    
			// Add points in the list
			listCells.add(pointInit);
			listCells.add(pointFinal);
		    
			// Update number of rays for each point
			pointInit.setRaysNumber(RaysNumber);
			pointFinal.setRaysNumber(RaysNumber);				

			// Add the point in the rays table
			pointInit.addPoint(listeRayons, listePoints, pointFinal);
			// Both directions of the link are passed to addPoint with the same listeRayons and
			// listePoints; listeRayons is the table that getNeighbours and update read and that
			// the color check below walks as a point with its list of points.
			pointFinal.addPoint(listeRayons, listePoints, pointInit);
		    }  
		
	           
	    
		    // Est ce que pointInit est raccordé à un rayon ?
		    else if (pointInit.getColor() != null && pointFinal.getColor() == null) {
		    
			// Set color
			pointFinal.setColor(pointInit.getColor());		
		    
			// Set rays number
			pointFinal.setRaysNumber(pointInit.getRaysNumber());
		    
			// Add point in the rays list
			listRays.get(pointInit.getRaysNumber()).add(pointFinal);
		    
			// Add neighbours for pointFinal
			listRays.get(pointInit.getRaysNumber()).addAll(pointFinal.getNeighbours(listeRayons));
		    
			// Add neighbours for pointInit
			listRays.get(pointInit.getRaysNumber()).addAll(pointInit.getNeighbours(listeRayons));
		    	    
			// Add the point in the rays table
			pointInit.addPoint(listeRayons, listePoints, pointFinal);
			// Only pointInit was in a ray: pointFinal takes its color and number and joins its
			// list, together with the listeRayons neighbours of both points. Nothing removes
			// repeats, so a ray list can hold a point more than once, which the CSV export later
			// filters.
			pointFinal.addPoint(listeRayons, listePoints, pointInit);
		    
			pointInit.update(listeRayons, pointInit.getColor());			
		    }  
		
	    	    
		    // Est ce que pointFinal est raccordé à un rayon ?
		    else if (pointInit.getColor() == null && pointFinal.getColor() != null) {
		    
			// Set color
			pointInit.setColor(pointFinal.getColor());		
		    
			// Set rays number
			pointInit.setRaysNumber(pointFinal.getRaysNumber());
		    
			// Add point in the rays list
			listRays.get(pointFinal.getRaysNumber()).add(pointInit);

			// Add neighbours for pointInit
			listRays.get(pointFinal.getRaysNumber()).addAll(pointInit.getNeighbours(listeRayons));
		    	    
			// Add neighbours for pointFinal
			listRays.get(pointFinal.getRaysNumber()).addAll(pointFinal.getNeighbours(listeRayons));		    
		    
			// Add the point in the rays table
			pointInit.addPoint(listeRayons, listePoints, pointFinal);
			// Mirror of the case above with the roles swapped: pointInit joins pointFinal's ray,
			// and update starts from pointFinal.
			pointFinal.addPoint(listeRayons, listePoints, pointInit);
		    	    
			pointFinal.update(listeRayons, pointFinal.getColor());			
		    }	    
	    	    
		    // Est ce que pointInit et pointFinal sont raccordés à un rayon ?
	    	    
		    else if (pointInit.getColor() != null && pointFinal.getColor() != null){
		    
			// Set color
			pointInit.setColor(pointFinal.getColor());
		    
			// Set color for the neighbours of pointInit
			setColorNeighbours(pointInit.getNeighbours(listeRayons), pointFinal.getColor(), pointFinal.getRaysNumber());
		    
			// Set color for the neighbours of pointFinal
			setColorNeighbours(pointFinal.getNeighbours(listeRayons), pointFinal.getColor(), pointFinal.getRaysNumber());	    
		    		
		    
			// Set rays number
			pointInit.setRaysNumber(pointFinal.getRaysNumber());	    
			    
			// Add point in the rays list
			listRays.get(pointFinal.getRaysNumber()).add(pointInit);
		    
			// Add neighbours for pointInit
			listRays.get(pointInit.getRaysNumber()).addAll(pointInit.getNeighbours(listeRayons));
		    
			// Add neighbours for pointFinal
			listRays.get(pointInit.getRaysNumber()).addAll(pointFinal.getNeighbours(listeRayons));
		    
			// Both points already had rays: pointFinal's ray wins, pointInit and the neighbours of
			// both take its color and number, and pointInit is appended to its list. pointInit's
			// former list stays in listRays under its old number with its points still in it.
			pointInit.addPoint(listeRayons, listePoints, pointFinal);
			pointFinal.addPoint(listeRayons, listePoints, pointInit);
		    
			pointInit.update(listeRayons, pointFinal.getColor());
			pointFinal.update(listeRayons, pointFinal.getColor());  
		    }
		}
	    }
	}
	
	//color check
	for (Map.Entry<Point2D.Double, ArrayList<Point2D.Double>> entry : listeRayons.entrySet()) {
	    // Color check: every point listed under a key of listeRayons takes that key's color and
	    // ray number, as do its own neighbours. HashMap order decides which key wins for a point
	    // listed under several keys.
	    Point2D.Double p1 = entry.getKey();
	    Iterator<Point2D.Double> it = entry.getValue().iterator();
	
	    while (it.hasNext()) {
		Point2D.Double p2 = it.next();
		p2.setColor(p1.getColor());
		p2.setRaysNumber(p1.getRaysNumber());
	    
		setColorNeighbours(p2.getNeighbours(listeRayons), p1.getColor(), p1.getRaysNumber());
	    
		p2.update(listeRayons, p1.getColor());
	    }
	}
	
	// Second pass over the same edges, in the same order and with the same angle test, after the
	// color check: in-window links now copy pointInit's color and number onto pointFinal and the
	// neighbours of both, and the block after that may attach further points.
	for (Point2D.Double pointInit : maListeTriee) {
	    for (Map.Entry<Point2D.Double, Double> entry : tableDistance.get(pointInit).entrySet()) {
		Point2D.Double pointFinal = entry.getKey();
		double distance = entry.getValue();
	    
		// Calcul de l'angle entre les points
		double hypothenuse = distance; //distance entre les 2 points
		double adjacent = pointInit.getX() - pointFinal.getX(); //x+ à droite et x- à gauche
		double oppose = pointInit.getY() - pointFinal.getY(); //y+ en haut et y- en bas		
		double cos = Math.abs(adjacent / hypothenuse);
		double angle = 0;
	    
		if (adjacent > 0 && oppose > 0) {
		    angle = -Math.acos(cos) * 180 / Math.PI;		
		    num++;
		    series.add(angle,num);	
		}
	    
		if (adjacent < 0 && oppose < 0)		
		    angle = -Math.acos(cos) * 180 / Math.PI;				
	    
		if (adjacent < 0 && oppose > 0)
		    angle = -(180 - Math.acos(cos) * 180 / Math.PI);		
	    
		if (adjacent > 0 && oppose < 0)
		    angle = -(180 - Math.acos(cos) * 180 / Math.PI);				
	    
		if (angle > o.getAngle() - 19 && angle < o.getAngle() + 19) {   
		    // Handling of rays
		    
		    setColorNeighbours(pointInit.getNeighbours(listeRayons), pointInit.getColor(), pointInit.getRaysNumber());
		    
		    // Set color and rays for pointFinal
		    pointFinal.setColor(pointInit.getColor());
		    pointFinal.setRaysNumber(pointInit.getRaysNumber());
		    
		    // Set color for the neighbours of pointFinal
		    setColorNeighbours(pointFinal.getNeighbours(listeRayons), pointInit.getColor(), pointInit.getRaysNumber());
		}
		
		// Extract outside
		
		if ((((Math.abs(angle) > Math.abs(o.getAngle()) - 90 - 90 && Math.abs(angle) < Math.abs(o.getAngle()) - 90 + 90) && pointInit.getColor() != null && pointFinal.getColor() != null)
			|| ((Math.abs(angle) > Math.abs(o.getAngle() + 90 - 90) && Math.abs(angle) < Math.abs(o.getAngle() + 90 + 90)) && pointInit.getColor() != null && pointFinal.getColor() != null))
			&& ((pointInit.distance(pointFinal) > pointInit.getMeanDistanceRays(listRays) - 10) && pointInit.distance(pointFinal) < pointInit.getMeanDistanceRays(listRays) + 10)
			&& (Math.abs(pointInit.getMeanDistanceRays(listRays) - pointFinal.getMeanDistanceRays(listRays)) > 0 && Math.abs(pointInit.getMeanDistanceRays(listRays) - pointFinal.getMeanDistanceRays(listRays)) < 8))
		{
		    // Add the point in the rays table
		    pointInit.addPoint(listeRayons, listePoints, pointFinal);				
		    // Reached only if both points have a color, the edge angle falls in one of two ranges
		    // around the reference, the edge length lies within 10 of pointInit's
		    // getMeanDistanceRays value, and the two points' values differ by more than 0 and less
		    // than 8. With a reference of -30 the ranges for |angle| are (-150, 30) and (30, 150).
		    // If so, pointFinal joins pointInit's ray.
		    pointFinal.addPoint(listeRayons, listePoints, pointInit);				
		    pointInit.update(listeRayons, pointFinal.getColor());				
		    pointFinal.update(listeRayons, pointFinal.getColor());
		    // pointFinal's color is passed to update first and only then replaced by pointInit's,
		    // so the steps below spread pointInit's color.
		    pointFinal.setColor(pointInit.getColor());				
		    				
		    // Set color for the neighbours of pointFinal			
		    setColorNeighbours(pointFinal.getNeighbours(listeRayons), pointFinal.getColor(), pointFinal.getRaysNumber());				
		    				
		    // Add point in the rays list
		    listRays.get(pointInit.getRaysNumber()).add(pointFinal);
		    				
		    // Add neighbours for pointFinal
		    listRays.get(pointInit.getRaysNumber()).addAll(pointFinal.getNeighbours(listeRayons));				
		    				
		    // Set rays number for pointFinal
		    pointFinal.setRaysNumber(pointInit.getRaysNumber());			
		    
		    // Set color for the neighbours of pointFinal
		    setColorNeighbours(pointFinal.getNeighbours(listeRayons), pointInit.getColor(), pointInit.getRaysNumber());
		}
	    }
	}	

	// Scores of the points of each ray
	
	// Sort
	    for (Integer nb : listRays.keySet()) {
		// Scoring: each ray is sorted on a copy, by y then x as before, and walked in triples of
		// consecutive points.
		List<Point2D.Double> list = listRays.get(nb);		
		// Copying keeps the list in listRays in its own order; the points are the same objects, so
		// scores set here stay on them.
		List<Point2D.Double> newList = new ArrayList<>(list);	    
		
		Collections.sort(newList, new Comparator<Point2D.Double>() {
		    @Override
		    public int compare(Point2D.Double p, Point2D.Double q) {                
		       if(p.getY()<q.getY() && p.getX()<q.getX())
			    return -1;
			else if(p.getY()>q.getY() && p.getX()>q.getX())
			    return 1;            
			else if(p.getY()<q.getY())
			    return -1;
			else if(p.getY()>q.getY())
			    return 1;
			else if(p.getX()<q.getX())
			    return -1;
			else if(p.getX()>q.getX())
			    return 1;
			else
			    return 0;
		    }
		});
	    	
		// Calcul distance
		for (int i = 1; i < newList.size() -2 ; i++) {
		    // i runs from 1 to size-3, so for a 4-point ray only the triple 0,1,2 is tested and
		    // rays of 3 points or fewer are not scored here.
		    double d1 = newList.get(i -1).distance(newList.get(i));
		    double d2 = newList.get(i).distance(newList.get(i +1));
	    	   
		    double coefficient = Math.abs(d1 - d2);					    
		    double coefficient2 = Math.abs(d2 - d1);	
		
		    // Both coefficients equal |d1 - d2|, and only triples whose three scores are all 0 are
		    // changed. A jump above 80, for d1 100 and d2 15, scores the triple 1, 2, 2; since
		    // that leaves the points nonzero, the second test only acts on jumps above 60 and up
		    // to 80, for d1 20 and d2 90, scoring 2, 2, 1.
		    if (coefficient > 80 && newList.get(i -1).getScore() == 0 && newList.get(i).getScore() == 0 && newList.get(i +1).getScore() == 0) {
			newList.get(i -1).setScore(1);
			newList.get(i).setScore(2);
			newList.get(i +1).setScore(2);
		    }	   	   
		
		    if (coefficient2 > 60 && newList.get(i -1).getScore() == 0 && newList.get(i).getScore() == 0 && newList.get(i +1).getScore() == 0) {
			newList.get(i -1).setScore(2);
			newList.get(i).setScore(2);
			newList.get(i +1).setScore(1);
		    }
		}
	    }
	    
	    for (Integer nb : listRays.keySet()) {
		List<Point2D.Double> list = listRays.get(nb);
		Iterator<Point2D.Double> it = list.iterator();
	    
	    
		while (it.hasNext()) {
		    Point2D.Double p = it.next();
		    p.getScore();
		}
	    }
	 	    
	   
	    //---------------------------------------------------------------
	    // Export to CSV : write the rays table in the .csv file -> grains
	    //---------------------------------------------------------------
	     
	    HashMap<Point2D.Double, Boolean> isAlreadyUsed = new HashMap<>();	  	   	
	    try{
		// The file is overwritten, not appended. The writer's delimiter is a space and every
		// written value already ends with its own ';'. Columns are ray number, x, y, area in
		// pixels, area in µm² and circularity.
		CsvWriter csvOutput = new CsvWriter(new FileWriter(csvfilename, false), ' ');
		
		
		// Title of data
		csvOutput.write("ray;");
		csvOutput.write("x;");
		csvOutput.write("y;");
		csvOutput.write("area(px);");
                csvOutput.write("area(µm2);");
                csvOutput.write("circ.;");
		csvOutput.endRecord();
	    	   	   
		// Display pixels in Ray color
		ImageProcessor ip_dist = im.getProcessor().duplicate().convertToRGB();
		    
		// listRays is walked in HashMap order, including lists left behind by merged rays; since
		// isAlreadyUsed is shared across rays, a point present in several ray lists is written
		// once, under the first ray visited.
		for(Integer nray:listRays.keySet()) {
		    List<Point2D.Double> list = listRays.get(nray);
		    List<Point2D.Double> newList = new ArrayList<>(list);	    
	    
	      	    // Sort
		    Collections.sort(newList, new Comparator<Point2D.Double>() {
			@Override
			public int compare(Point2D.Double p, Point2D.Double q) {                
			   if(p.getY()<q.getY() && p.getX()<q.getX())
				return -1;
			    else if(p.getY()>q.getY() && p.getX()>q.getX())
				return 1;            
			    else if(p.getY()<q.getY())
				return -1;
			    else if(p.getY()>q.getY())
				return 1;
			    else if(p.getX()<q.getX())
				return -1;
			    else if(p.getX()>q.getX())
				return 1;
			    else
				return 0;
			}
		    });
		    
		    // Every point of the sorted ray is written as a row, the last one included.
		    for (int i = 0; i < newList.size() ; i++) {
			// Add neightbours
			setColorNeighbours(newList.get(i).getNeighbours(listeRayons), newList.get(i).getColor(), newList.get(i).getRaysNumber());
		    
			// Progression
			if (i + 1 < newList.size()) {
			// Each point hands its color to the next one, so by the end of the loop the whole
			// sorted ray, and the neighbours touched on the way, carry the first point's color and
			// displayList draws it in one color.
			newList.get(i +1).setColor(newList.get(i).getColor());
				setColorNeighbours(newList.get(i +1).getNeighbours(listeRayons), newList.get(i).getColor(), newList.get(i).getRaysNumber());
			}
		    
			Point2D.Double key = newList.get(i);
	
			// Filter doubles
			if (!isAlreadyUsed.containsKey(key)) {
			    // What counts as a repeat follows the equals and hashCode of Point2D.Double, since
			    // points are compared as HashMap keys.
			    isAlreadyUsed.put(key, true);
		    
			    // Write ray number
			    csvOutput.write(nray +";");
	            
			    // Write x coordonate
			    csvOutput.write(key.getX() + ";");
			
			    // Write y coordonate
			    csvOutput.write(key.getY() + ";");
			    
			    //parametres	
			    List<Double> values= particlesList.get(key);		    
			    // The lookup needs the ray point to match a key of particlesList built in
			    // getParticules from the same table row; the three values come out in the header's
			    // order: pixel area, µm² area, circularity.
			    for(int v=0;v<values.size();v++) csvOutput.write(values.get(v)+";");			    	    
			
			    // End line
			    csvOutput.endRecord();
			}			
		    }
	    	    
	    	    // Display the list
		    ip_dist = displayList(ip_dist, newList);
		}
		
		String distname=shortname+"_PointsDistance";                
		ImagePlus distPlus=new ImagePlus(distname, ip_dist);
		if(display)distPlus.show();	    
		//sauvegarde
		if(outputsaved){
		    String distpath=pathimg+shortname+"_PointsDistance";
		    Saverx.saveInLog("      >>> "+distpath+" saved");
		    saver.save(distPlus, distpath, outputformat);		    
		}
		// The CSV is closed only after the ray image has been built and saved; an IOException
		// anywhere in the block is logged with the file name, and the rest of the block is
		// skipped.
		csvOutput.close();
	    }
	    catch(IOException e){
		Saverx.saveInLog("error : "+csvfilename+" not written - "+e.getMessage());
		e.printStackTrace();
	    }
	    //creation du graphique
	    XYSeriesCollection dataset = new XYSeriesCollection(series);
	    
	    JFreeChart chart = ChartFactory.createHistogram("Orientation", "Angle", "N", dataset, PlotOrientation.VERTICAL, true, true, false);
	
	    ChartPanel chartPanel = new ChartPanel(chart);
	    chartPanel.setPreferredSize(new Dimension(500, 270));
	    JFrame window = new JFrame("Orientation");
	    window.add(chartPanel);
	    window.validate();
	    window.setVisible(false);
	    window.setSize(new Dimension(500, 270));
	    
	    JFrame frame = new JFrame();
	    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    JPanel panneau = new JPanel();
	    JLabel label = new JLabel();
	    panneau.add(label);
	    JScrollPane scrollPane = new JScrollPane(panneau);
	    frame.getContentPane().add(scrollPane);
	    frame.setSize(impSeuille.getWidth() + 32, impSeuille.getHeight() + 64);
	    frame.setVisible(false);
	
	    JFrame frame2 = new JFrame();
	    frame2.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    JPanel panneau2 = new JPanel();
	    JLabel label2 = new JLabel();
	    panneau2.add(label2);
	    JScrollPane scrollPane2 = new JScrollPane(panneau2);
	    frame2.getContentPane().add(scrollPane2);
	    frame2.setSize(impSeuille.getWidth() + 32, impSeuille.getHeight() + 64);
	    frame2.setVisible(false);
	    
	    JFrame frame3 = new JFrame();
	    frame3.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    JPanel panneau3 = new JPanel();
	    JLabel label3 = new JLabel();
	    panneau3.add(label3);
	    JScrollPane scrollPane3 = new JScrollPane(panneau3);
	    frame3.getContentPane().add(scrollPane3);
	    frame3.setSize(impSeuille.getWidth() + 32, impSeuille.getHeight() + 64);
	    frame3.setVisible(false);
	    
	    // Status text and progress are cleared so the next image in a folder run starts from zero.
	    Saverx.saveInLog("   done...");  
	    StatusBar.showStatus("");
	    StatusBar.showProgress(0.0);		
	    
    }
   
   /**
    * Maps each pixel to three levels: 255 at T1 or above, 128 from T2 up to below T1, and 0 below
    * T2, the value a new ByteProcessor starts with. With T1 150 and T2 50, pixels 150, 149 and 49
    * become 255, 128 and 0.
    */
   public ImageProcessor trin(ImageProcessor ima, float T1, float T2) {
	//T1 ----> 255 /// T1----T2 ----> 128  /// T2 ----> 0 (transformation des niveaux de gris de ima en trois valeurs)
	int la = ima.getWidth();
        int ha = ima.getHeight();
        ByteProcessor res = new ByteProcessor(la, ha);
	for (int x=0; x<la; x++) 
	    for (int y=0; y<ha; y++) { 
                float pix = ima.getPixelValue(x,y);
		if (pix >= T1) res.putPixel(x,y,255); 
                else if (pix >= T2) res.putPixel(x,y,128); }
        return (res); }
   /**
    * Hysteresis on a trin result: 128 pixels 8-connected to a 255 pixel become 255, repeating
    * forward and backward raster sweeps until a forward sweep changes nothing, then leftover 128
    * pixels become 0. It works on a duplicate, so the input keeps its three levels.
    */
   public ImageProcessor hyst(ImageProcessor ima) {
	//classification des pixels selon le critere d'hysteresis
        int la = ima.getWidth();
        int ha = ima.getHeight();
	boolean change = true;
	ImageProcessor res = ima.duplicate();
	while (change) {
	    change = false;
	    // Seeds are taken only from interior pixels (1 to width-2), so every neighbour read stays
	    // inside the image; a border pixel can be promoted but never spreads further.
	    for (int x=1; x<la-1; x++) {
		for (int y=1; y<ha-1; y++) {
		    // Within one sweep a pixel promoted ahead of the scan is visited later in the same
		    // sweep, so a chain running in the scan direction is filled in one pass; the reverse
		    // sweep below covers chains running the other way.
		    if (res.getPixelValue(x,y)==255) {
			if (res.getPixelValue(x+1,y)==128) {change = true; res.putPixelValue(x+1,y,255d);}
			if (res.getPixelValue(x-1,y)==128) {change = true; res.putPixelValue(x-1,y,255d);}
			if (res.getPixelValue(x,y+1)==128) {change = true; res.putPixelValue(x,y+1,255d);}
			if (res.getPixelValue(x,y-1)==128) {change = true; res.putPixelValue(x,y-1,255d);}
			if (res.getPixelValue(x+1,y+1)==128) {change = true; res.putPixelValue(x+1,y+1,255d);}
			if (res.getPixelValue(x-1,y-1)==128) {change = true; res.putPixelValue(x-1,y-1,255d);}
			if (res.getPixelValue(x-1,y+1)==128) {change = true; res.putPixelValue(x-1,y+1,255d);}
			if (res.getPixelValue(x+1,y-1)==128) {change = true; res.putPixelValue(x+1,y-1,255d);}
		    }
		}
	    }
	    // change is not reset before this reverse sweep, so the outer loop always runs again
	    // afterwards and only stops when a forward sweep finds nothing to promote.
	    if (change) {
		for (int x=la-2; x>0; x--) {
		    for (int y=ha-2; y>0; y--) {
			if (res.getPixelValue(x,y)==255) {
			    if (res.getPixelValue(x+1,y)==128) {change = true; res.putPixelValue(x+1,y,255d);}
			    if (res.getPixelValue(x-1,y)==128) {change = true; res.putPixelValue(x-1,y,255);}
			    if (res.getPixelValue(x,y+1)==128) {change = true; res.putPixelValue(x,y+1,255d);}
			    if (res.getPixelValue(x,y-1)==128) {change = true; res.putPixelValue(x,y-1,255d);}
			    if (res.getPixelValue(x+1,y+1)==128) {change = true; res.putPixelValue(x+1,y+1,255d);}
			    if (res.getPixelValue(x-1,y-1)==128) {change = true; res.putPixelValue(x-1,y-1,255d);}
			    if (res.getPixelValue(x-1,y+1)==128) {change = true; res.putPixelValue(x-1,y+1,255d);}
			    if (res.getPixelValue(x+1,y-1)==128) {change = true; res.putPixelValue(x+1,y-1,255d);}
			}
		    }
		}
	    }
	}
	// Weak pixels never reached from a seed are cleared, leaving only 0 and 255.
	for (int x=0; x<la; x++) {
	    for (int y=0; y<ha; y++) {
		if (res.getPixelValue(x,y)==128) res.putPixelValue(x,y,0d);
	    }
	}
	return (res);
    }
    
    public Color setRaysColor() {
	Random r = new Random();
	int Red = r.nextInt(256);
	int Green = r.nextInt(256);
	int Blue = r.nextInt(256);
    	return (new Color(Red, Green, Blue));
    }
    
     /**
      * Gives every point of liste the color c and ray number nbRay; an empty list changes nothing.
      */
     public void setColorNeighbours(List<Point2D.Double> liste, Color c, int nbRay) {
	for (Point2D.Double p : liste) { 
	    // Add a color
	    p.setColor(c);
	
	    // Add a number of ray
	    p.setRaysNumber(nbRay);	
	}    
    }
    
    /*
    * extraction of points list from the particle analysis results
    */
    private Point2D.Double[] extractPoints(ResultsTable rt,int lowssize,int highsize){
	// Returns one slot per table row; rows whose area is not strictly between lowssize and
	// highsize leave null, so callers must skip nulls. For 50 and 2000, areas of exactly 50 or
	// 2000 are excluded.
	final int N = rt.getCounter();
	Point2D.Double[] points = new Point2D.Double[N];
	for(int i=0; i< N; i++){
	    if(rt.getValue("Area", i)>(lowssize)&&rt.getValue("Area", i)<(highsize))
		points[i]=new Point2D.Double(rt.getValue("X", i), rt.getValue("Y", i));
	}
	return points;
    }

    /*
    * Reconstruction of particles
    */
    private HashMap<Point2D.Double, List<Double>> getParticules(ResultsTable rt, int lowssize, int highsize) {
	// fs is the squared pixel size, turning a pixel count into an area: with the default 0.3184
	// µm, fs is about 0.10138, so 400 pixels give about 40.55 µm². Each kept particle maps its
	// centroid to pixel area, scaled area and circularity, the column order of the CSV.
	double fs=this.getScaleFactor()*this.getScaleFactor();
	HashMap<Point2D.Double, List<Double>> results = new HashMap<>();
	final int N = rt.getCounter();
	for(int i=0; i< N; i++){
	    if(rt.getValue("Area", i)>(lowssize)&&rt.getValue("Area", i)<(highsize)){	
		List<Double> values;
		results.put(new Point2D.Double(rt.getValue("X", i), rt.getValue("Y", i)), values = new ArrayList<>());
		values.add(rt.getValue("Area", i));
                values.add(rt.getValue("Area", i)*fs);
		values.add(rt.getValue("Circ.", i));
	    }
	}
	return results;	
    }

    private ImageProcessor displayVoronoi(ImagePlus im, List<Point2D.Double[]> voronoi){
	ImageProcessor ip = im.getProcessor().duplicate().convertToRGB();
	ip.setColor(Color.yellow);
	ip.setLineWidth(2);
	for(Point2D[] poly : voronoi){
	    int x1 = (int)(poly[0].getX()+0.5), y1 = (int)(poly[0].getY()+0.5);
	    for(int i=1; i < poly.length; i++){
		int x2=x1, y2=y1;
		x1 = (int)(poly[i].getX()+0.5);
		y1 = (int)(poly[i].getY()+0.5);
		ip.drawLine(x1,y1,x2,y2);
	    }
	    int x2=x1, y2=y1;
	    x1 = (int)(poly[0].getX()+0.5);
	    y1 = (int)(poly[0].getY()+0.5);
	    ip.drawLine(x1,y1,x2,y2);
	}
	return ip;
    }

    /**
     * Draws each point array as a closed polygon, 2 pixels wide, on an RGB copy of the image:
     * consecutive points are joined and the last is joined back to the first. Coordinates are
     * rounded by adding 0.5 before truncation, so 3.5 becomes 4 and 3.4 becomes 3.
     */
    private ImageProcessor displayDiagram(ImagePlus im, List<Point2D.Double[]> diagram, Color c){
	ImageProcessor ip = im.getProcessor().duplicate().convertToRGB();
	ip.setColor(c);
	ip.setLineWidth(2);
	for(Point2D[] poly : diagram){
	    int x1 = (int)(poly[0].getX()+0.5), y1 = (int)(poly[0].getY()+0.5);
	    for(int i=1; i < poly.length; i++){
		int x2=x1, y2=y1;
		x1 = (int)(poly[i].getX()+0.5);
		y1 = (int)(poly[i].getY()+0.5);
		ip.drawLine(x1,y1,x2,y2);
	    }
	    int x2=x1, y2=y1;
	    x1 = (int)(poly[0].getX()+0.5);
	    y1 = (int)(poly[0].getY()+0.5);
	    ip.drawLine(x1,y1,x2,y2);
	}
	return ip;
    }

    
    /**
     * Draws the list as an open polyline on ip itself, each segment in the color of its starting
     * point. It needs at least one point for get(0), which holds for ray lists since each is
     * created with two and only grows.
     */
    private ImageProcessor displayList(ImageProcessor ip, List<Point2D.Double> list){
	ip.setLineWidth(2);
		int size = list.size();
		int x2=(int)(list.get(0).getX()+0.5), y2=(int)(list.get(0).getY()+0.5);
		for(int i=1; i<size; i++){
		    int x1=x2, y1=y2;
		    x2 = (int)(list.get(i).getX()+0.5);
		    y2 = (int)(list.get(i).getY()+0.5);
		    ip.setColor(list.get(i-1).getColor());
		    ip.drawLine(x1,y1,x2,y2);
		}
	return ip;
    }	 

    }
