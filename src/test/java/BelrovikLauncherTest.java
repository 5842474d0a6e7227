/*
 * Starts a hidden ImageJ and runs the launcher plugin with an empty argument. It then looks for
 * the one visible CoalerLauncher among all AWT frames and counts the buttons in the first panel of
 * its content pane.
 */
import static org.junit.Assert.assertEquals;

import belrovik.Images;

import gui.CoalerLauncher;

import java.awt.Component;
import java.awt.Frame;
import java.util.List;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.Test;

public class BelrovikLauncherTest {

    @Test
    public void opensTheLauncherWithItsTwoButtons() {
	Images.startImageJ();
	new BelrovikLauncher_().run("");
	List<Frame> launchers = new ArrayList<>();
	// Only visible launchers count, so one disposed by an earlier run is left out.
	for (Frame f : Frame.getFrames())
	    if (f instanceof CoalerLauncher && f.isVisible()) launchers.add(f);
	assertEquals(1, launchers.size());
	int buttons = 0;
	for (Component c : ((JPanel) ((CoalerLauncher) launchers.get(0)).getContentPane().getComponent(0)).getComponents())
	    if (c instanceof JButton) buttons++;
	assertEquals(2, buttons);
	launchers.get(0).dispose();
    }
}
