/*
 * Builds a small undecorated menu window from the client's hover context menu items and places it
 * next to the client's window on the same screen. A 50 ms timer fades the opacity toward
 * targetVisibility and also polls the pointer position. When the pointer leaves both this window
 * and the client window, a 5 s timer sets the target to zero. Losing focus also sets the target to
 * zero; fading below the target disposes the window. The window listens for bounds-change events
 * of its client's window so it can follow that window.
 */
package de.brataLio.swing;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.Event;
import de.brataLio.eventBus.events.WindowBoundsChangedEvent;
import de.brataLio.platform.PlatformSpecific;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import org.apache.logging.log4j.LogManager;

public class HoverMenuWindow extends JDialog implements EventBus.EventListener {
	protected DesktopClient desktopClient;
	/**
	 * The opacity the fade timer moves toward: 1 to fade in, 0 to fade out and dispose.
	 */
	protected float targetVisibility = 1.0f;
	
	/**
	 * Starts only while the pointer is outside both windows, and is stopped again when the pointer
	 * comes back in.
	 */
	protected Timer closeTimer = new Timer(5000 , new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			targetVisibility = 0;
		}
	});
	
	protected Timer opacityTimer = new Timer(50, new ActionListener() {
		protected Point oldPoint;
		public void actionPerformed(ActionEvent e) {
			float visibility = getOpacity();
			// Rising steps are clamped to the target. A falling step that would go below the
			// target disposes the window instead.
			if(targetVisibility>visibility) {
				float newVisibility = visibility+0.1f;
				if(newVisibility>=targetVisibility) {
					newVisibility = targetVisibility;
				}
				setOpacity(newVisibility);
			} else if(targetVisibility<visibility) {
				float newVisibility = visibility-0.1f;
				if(newVisibility<targetVisibility) {
					dispose();
					return;
				} else {
					setOpacity(newVisibility);
				}
			}
			
			// The location is compared with the previous poll, so mouseMovedTo runs only when the
			// pointer has actually moved.
			PointerInfo info;
			if((info = MouseInfo.getPointerInfo())!=null) {
				Point point;
				if(!(point = info.getLocation()).equals(oldPoint)) {
					oldPoint = point;
					mouseMovedTo(point);
				}
			}
		}
	});
	
	protected void mouseMovedTo(Point point) {
		if(!getBounds().contains(point) && !desktopClient.getSwingWindow().getBounds().contains(point)) {
			closeTimer.start();
		} else {
			closeTimer.stop();
		}
	}
	
	/**
	 * Unregisters from the event bus and stops both timers, so neither the timers nor bus events
	 * act on a disposed window.
	 */
	public void dispose() {
		EventBus.get().removeEventListener(this);
		closeTimer.stop();
		opacityTimer.stop();
		super.dispose();
	}
	
	public HoverMenuWindow(DesktopClient desktopClient) {
		// Owned by the client's window, so the menu stays tied to that window.
		super(desktopClient.getSwingWindow().getWindow());
		LogManager.getLogger(getClass()).info("HoverMenuWindow created");
		
		addWindowFocusListener(new WindowFocusListener() {
			public void windowLostFocus(WindowEvent event) {
				targetVisibility = 0;
				// Restarts the fade timer in case it is not running, so the fade-out can happen.
				opacityTimer.start();
			}
			
			public void windowGainedFocus(WindowEvent event) {}
		});
		
		this.desktopClient = desktopClient;
		
		this.setUndecorated(true);
		JPanel panel;
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel = new JPanel());
		GridBagLayout layout;
		panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		panel.setLayout(layout=new GridBagLayout());
		panel.setBackground(UIManager.getColor("MenuItem.background"));
		
		// Each JMenuItem becomes a clickable label; any other entry becomes a separator. Each
		// entry goes on its own grid row, counting from 0.
		List list = desktopClient.buildHoverContextMenu(false);
		int row = -1;
		for(Object obj:list) {
			GridBagConstraints cons = new GridBagConstraints();
			cons.ipady=10;
			cons.ipadx=8;
			cons.fill = cons.HORIZONTAL;
			cons.gridx = 0;
			cons.gridy = ++row;
			cons.insets = new Insets(0,0,0,0);
			
			if(obj instanceof JMenuItem) {
				JMenuItem item = (JMenuItem)obj;
				JLabel label;
				label = new JLabel(
					"  "+item.getText()
				);
				label.setOpaque(true);
				panel.add(label, cons);
				label.setBackground(UIManager.getColor("MenuItem.background"));
				if(item.isEnabled()) {
					label.setForeground(UIManager.getColor("MenuItem.foreground"));
					
					label.addMouseListener(new MouseListener() {
						
						@Override
						public void mouseReleased(MouseEvent e) {}
						
						@Override
						public void mousePressed(MouseEvent e) {}
						
						@Override
						public void mouseExited(MouseEvent e) {
							label.setBackground(UIManager.getColor("MenuItem.background"));
							label.setForeground(UIManager.getColor("MenuItem.foreground"));
						}
						
						@Override
						public void mouseEntered(MouseEvent e) {
							label.setBackground(UIManager.getColor("MenuItem.selectionBackground"));
							label.setForeground(UIManager.getColor("MenuItem.selectionForeground"));
						}
						
						@Override
						public void mouseClicked(MouseEvent arg0) {
							HoverMenuWindow.this.dispose();
							
							// The window is disposed first, then only the first action listener of
							// the item is invoked, with a null event.
							ActionListener al = item.getActionListeners()[0];
							al.actionPerformed(null);
						}

					});
				} else {
					label.setEnabled(false);
					// Disabled items keep no mouse listener, so clicking them does nothing.
					label.setForeground(UIManager.getColor("MenuItem.disabledText"));
				}
			} else {
				JSeparator separator;
				separator = new JSeparator(SwingConstants.HORIZONTAL);
				separator.setBackground(UIManager.getColor("MenuItem.background"));
				cons.ipady=4;
				panel.add(separator, cons);
			}
		}
		
		// The window is shown while parked far above the screen and is non-focusable, and its
		// opacity is set to 0. Only then is it moved back to the packed location, so it never
		// appears opaque in place.
		pack();
		Point location;
		setLocation(
			(int)(location=getLocation()).getX(),
			-9999
		);
		setFocusableWindowState(false);
		setVisible(true);
		setOpacity(0f);
		setLocation(location);
		if(com.sun.jna.Platform.isWindows()) {
			// On Windows, once the window is displayable, it is inserted right after the owner
			// window in the Win32 z-order.
			PlatformSpecific.get().whenDisplayable(this, ()->{
				WinDef.HWND thisWindow = new WinDef.HWND(Native.getWindowPointer(this));
				WinDef.HWND parentWindow = new WinDef.HWND(Native.getWindowPointer(desktopClient.getSwingWindow().getWindow()));
				// 3 = SWP_NOSIZE | SWP_NOMOVE: only change the z-order
				User32.INSTANCE.SetWindowPos(thisWindow, parentWindow, 0,0,0,0,3);
			});
		}
		
		// Focusability is restored on a later Swing cycle, after showing, so that showing the
		// window does not take focus.
		Helper.runLaterInSwingThread(()->setFocusableWindowState(true));
		
		reposition();
		
		opacityTimer.setRepeats(true);
		opacityTimer.setCoalesce(true);
		opacityTimer.start();
		
		EventBus.get().addEventListener(new WindowBoundsChangedEvent(
			desktopClient.getConfiguration().getId()
		), EventBus.ExecutionContext.SWING, this);
	}
	
	/**
	 * Tries the candidate positions in order: right of the window, left of it, below it aligned
	 * left, above it, inside its right edge at the top, and finally its top-left corner. For
	 * example, a window at x=1800 with width 300 on a 1920-wide screen puts a menu 150 wide at
	 * x=1650.
	 */
	protected void reposition() {
		SwingWindow underlyingWindow;
		if((underlyingWindow = desktopClient.getSwingWindow())!=null) {
			Rectangle bounds = underlyingWindow.getBounds();
			Rectangle rect = new Rectangle(bounds.x+bounds.width,bounds.y,getWidth(),getHeight());
			Rectangle screenRect;
			// Containment is checked against the bounds of the screen the client window is
			// configured on.
			if(!(screenRect = desktopClient.getSwingWindow().getConfiguration().getScreenObject().getBounds()).contains(rect)) {
				rect.x = bounds.x-getWidth();
			}
			if(!screenRect.contains(rect)) {
				rect.x = bounds.x;
				rect.y = bounds.y+bounds.height;
			}
			if(!screenRect.contains(rect)) {
				rect.y = bounds.y-rect.height;
			}
			if(!screenRect.contains(rect)) {
				rect.x = bounds.x+bounds.width-rect.width;
				rect.y = bounds.y;
			}
			if(!screenRect.contains(rect)) {
				rect.x = bounds.x;
				rect.y = bounds.y;
			}
			setLocation(rect.getLocation());
		}
	}
	
	@Override
	public void onDesktopClientEvent(Event event) {
		reposition();
	}
}
