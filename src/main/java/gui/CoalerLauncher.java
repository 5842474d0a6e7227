package gui;

import belrovik.Belrovik;

import ij.IJ;
import ij.ImagePlus;
import ij.io.DirectoryChooser;
import ij.io.OpenDialog;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import utilities.Folder;

/**
 * The window that BelrovikLauncher_ opens: Belrovik on one image, or on a folder of images.
 */
public class CoalerLauncher extends JFrame {

    public CoalerLauncher() {
	super("Belrovik");
	JButton image = new JButton("Image...");
	JButton folder = new JButton("Folder...");
	image.addActionListener(e -> {
	    String path = new OpenDialog("Belrovik - image").getPath();
	    if (path != null) start(IJ.openImage(path), 1);
	});
	folder.addActionListener(e -> {
	    String dir = new DirectoryChooser("Belrovik - folder").getDirectory();
	    if (dir == null) return;
	    // analyse() takes the folder from the FileInfo of its first image
	    for (File f : Folder.getFilesList(new File(dir))) {
		ImagePlus imp = f.isFile() ? IJ.openImage(f.getPath()) : null;
		if (imp != null) {
		    start(imp, 2);
		    return;
		}
	    }
	});
	JPanel panel = new JPanel();
	panel.add(image);
	panel.add(folder);
	getContentPane().add(panel);
	setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	pack();
	setVisible(true);
    }

    /** Runs the analysis off the event thread, so the window stays alive meanwhile. */
    private void start(ImagePlus imp, int opening) {
	new Thread(() -> new Belrovik().make("", imp, opening), "Belrovik").start();
    }
}
