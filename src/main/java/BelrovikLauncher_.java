/*
 * ImageJ plugin entry point: each run constructs a CoalerLauncher and ignores its argument.
 */
import gui.CoalerLauncher;

import ij.plugin.PlugIn;

public class BelrovikLauncher_ implements PlugIn {
	@Override
	public void run(String arg) {
      new CoalerLauncher();
	}
}
