/*
 * Re-dispatches every mouse button, enter and exit event from the component it listens on to that
 * component's parent. The parent's own listeners then handle the same event object; the source
 * must be a Container that has a parent.
 */
package de.brataLio.swing;

public class ForwardingMouseListener implements java.awt.event.MouseListener {
	@Override
	public void mouseClicked(java.awt.event.MouseEvent e) {
		((java.awt.Container)(e.getSource())).getParent().dispatchEvent(e);
	}
	
	@Override
	public void mouseEntered(java.awt.event.MouseEvent e) {
		((java.awt.Container)(e.getSource())).getParent().dispatchEvent(e);
	}
	
	@Override
	public void mouseExited(java.awt.event.MouseEvent e) {
		((java.awt.Container)(e.getSource())).getParent().dispatchEvent(e);
	}
	
	@Override
	public void mousePressed(java.awt.event.MouseEvent e) {
		((java.awt.Container)(e.getSource())).getParent().dispatchEvent(e);
	}
	
	@Override
	public void mouseReleased(java.awt.event.MouseEvent e) {
		((java.awt.Container)(e.getSource())).getParent().dispatchEvent(e);
	}
}
