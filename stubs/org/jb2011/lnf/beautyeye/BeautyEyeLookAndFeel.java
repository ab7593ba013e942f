// Stand-in for the BeautyEye look and feel (org.jb2011.lnf.beautyeye), which no registry serves.
// The program sets it by class name; this one is the JDK's Metal look and feel.
package org.jb2011.lnf.beautyeye;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class BeautyEyeLookAndFeel extends MetalLookAndFeel {
}
