// Stand-in for the BeautyEye look and feel (org.jb2011.lnf.beautyeye), which no registry serves.
// The program sets it by class name; this one is the JDK's Metal look and feel under its own name.
package org.jb2011.lnf.beautyeye;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class BeautyEyeLookAndFeel extends MetalLookAndFeel {

	@Override
	public String getName() {
		return "BeautyEye";
	}

	@Override
	public String getID() {
		return "BeautyEye";
	}

	@Override
	public String getDescription() {
		return "Stand-in for the BeautyEye look and feel, based on Metal";
	}
}
