// Stand-in for the BeautyEye look and feel (org.jb2011.lnf.beautyeye), which no registry serves.
// Only the member the program uses.
package org.jb2011.lnf.beautyeye;

public class BeautyEyeLNFHelper {

	/**
	 * Whether inactive frames are drawn translucent. The program switches it off; this stand-in
	 * draws no translucency either way.
	 */
	public static boolean translucencyAtFrameInactive = true;
}
