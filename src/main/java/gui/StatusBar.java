package gui;

import ij.IJ;

/**
 * Shows the current step and its progress in ImageJ's status bar.
 */
public class StatusBar {

    public static void showStatus(String message) {
	IJ.showStatus(message);
    }

    public static void showProgress(double progress) {
	IJ.showProgress(progress);
    }
}
