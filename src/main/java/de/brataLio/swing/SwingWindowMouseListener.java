/*
 * Handles mouse input on the client's Swing window. Presses and releases are first offered to
 * event-bus listeners, and when any are registered the event is fired and consumed. A left press
 * can close the client, or start dragging the window when the pressed point is not an interactive
 * element or a scroll bar. Otherwise the press goes to the client. Dragging is coalesced into at
 * most one pending move task on the Swing thread. Moves that land on another screen update the
 * configuration and trigger a relayout on release.
 */
package de.brataLio.swing;

import de.brataLio.BooleanResultRunnable;
import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.View;
import de.brataLio.config.ViewConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.MouseDownWindowEvent;
import de.brataLio.eventBus.events.MouseUpWindowEvent;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javafx.scene.input.MouseButton;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class SwingWindowMouseListener implements MouseListener, MouseMotionListener {
	protected DesktopClient desktopClient;
	/**
	 * The pointer offset from the window's top-left corner, captured at press time; non-null means
	 * a drag-move is in progress.
	 */
	protected Point movingPos;
	
	/**
	 * The answer arrives through the callback, which for drag-move views comes from
	 * view.isHittingInteractiveElement.
	 */
	protected void isStartMovingWindow(View view, MouseEvent e, BooleanResultRunnable then) {
		if(view!=null) {
			ViewConfiguration pane;
			if((pane = view.getConfig()).isDragMove()) {
				view.isHittingInteractiveElement(e.getPoint(), (b)->{
					then.onResult(
						!b && !view.isHittingScrollBar(e.getPoint())
					);
				});
			} else then.onResult(false);
		} else then.onResult(!desktopClient.isHittingScrollBar(e.getPoint()));
	}
	
	public SwingWindowMouseListener(DesktopClient desktopClient) {
		this.desktopClient = desktopClient;
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		View view;
		if((view = desktopClient.getViewFromPoint(e.getPoint()))!=null) {
			// Views that do not forward mouse events swallow the click.
			if(!view.getConfig().isForwardMouseEvents()) {
				e.consume();
			}
		}
	}
	
	private MouseButton getMouseButton(MouseEvent e) {
		switch(e.getButton()) {
			case MouseEvent.BUTTON1:
				return MouseButton.PRIMARY;
			case MouseEvent.BUTTON2:
				return MouseButton.MIDDLE;
			case MouseEvent.BUTTON3:
				return MouseButton.SECONDARY;
			default:
				return MouseButton.NONE;
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		MouseDownWindowEvent downEvent = new MouseDownWindowEvent(desktopClient.getSwingWindow(), getMouseButton(e));
		desktopClient.getSwingWindow().setMouseDown(true);
		// When a listener exists, the normal handling is skipped, but mouse-down has already been
		// recorded on the window.
		if(EventBus.get().getCountOfEventListenersForEvent(downEvent)>0) {
			EventBus.get().fireEvent(downEvent);
			e.consume();
			return;
		}
		
		// The flag is checked right after isStartMovingWindow returns. A callback that arrives
		// later leaves it false, and onMousePressed is still called.
		MutableBoolean callNormalMousePressed = new MutableBoolean();
		
		if (SwingUtilities.isLeftMouseButton(e)) {
			View view;
			if((view = desktopClient.getViewFromPoint(e.getPoint()))!=null) {
				ViewConfiguration config;
				if((config = view.getConfig()).isLeftClickClosesWindow()) {
					desktopClient.close();
					return;
				}
			}
			
			if(desktopClient.getConfiguration().isMouseMovable()) {
				isStartMovingWindow(view, e, (b)->{
					if(b) {
						initMovingPos(e.getLocationOnScreen());
						callNormalMousePressed.setTrue();
					}
				});
			}
		}
		
		if(callNormalMousePressed.isFalse())
			desktopClient.onMousePressed(e);
	}
	
	public void resetMovingPosIfMoving() {
		if(movingPos!=null) {
			initMovingPos(MouseInfo.getPointerInfo().getLocation());
		}
	}
	
	/**
	 * For example, a press at screen (500,300) on a window at (400,250) gives movingPos (100,50).
	 */
	protected void initMovingPos(Point locationOnScreen) {
		Helper.runLaterInSwingThread(()->{
			Point pos;
			pos = desktopClient.getSwingWindow().getLocation();
			movingPos = new Point(
				locationOnScreen.x-pos.x,
				locationOnScreen.y-pos.y
			);
		});
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		MouseUpWindowEvent upEvent = new MouseUpWindowEvent(desktopClient.getSwingWindow(), getMouseButton(e));
		// The up event is consumed but does not return, so drag state and mouse-down are still
		// cleared below.
		if(EventBus.get().getCountOfEventListenersForEvent(upEvent)>0) {
			EventBus.get().fireEvent(upEvent);
			e.consume();
		}
		if (movingPos!=null && SwingUtilities.isLeftMouseButton(e)) {
			movingPos = null;
			// The relayout happens once, on release, after the window has been moved onto a
			// different screen.
			if(movedOnOtherScreen) {
				movedOnOtherScreen = false;
				desktopClient.doRelayout();
			}
		}
		desktopClient.getSwingWindow().setMouseDown(false);
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		
	}
	
	protected Point locationOnScreenForDragMove;
	protected boolean movedOnOtherScreen;
	@Override
	public void mouseDragged(MouseEvent e) {
		if (movingPos!=null) {
			// A move task is scheduled only when none is pending. Later drags just overwrite the
			// latest location, which the task reads when it runs.
			if(locationOnScreenForDragMove==null) {
				Point movingPos = this.movingPos;
				Helper.runLaterInSwingThread(()->{
					SwingWindow win = desktopClient.getSwingWindow();
					WindowConfiguration conf = desktopClient.getConfiguration();
					Rectangle rect = win.getBounds();
					// For example, pointer (900,600) with movingPos (100,50) moves the window to
					// (800,550).
					rect.x = locationOnScreenForDragMove.x - movingPos.x;
					rect.y = locationOnScreenForDragMove.y - movingPos.y;
					
					String newID;
					if((newID = conf.getScreenForWindowRectangle(rect))!=null && !newID.equals(conf.getScreen(true))) {
						conf.setScreen(newID);
						movedOnOtherScreen = true;
					}
					
					// The target rectangle is kept inside the configured area before the window is
					// moved.
					desktopClient.getConfiguration().ensureWindowInBounds(
						rect,
						conf.getRectangleForCalculations(null),
						false,
						desktopClient.isOffscreenConfigurationAllowed()
					);
					desktopClient.getSwingWindow().getWindow().setLocation(rect.x,rect.y);
					
					// Cleared so the next drag schedules a fresh task.
					locationOnScreenForDragMove = null;
				});
			}
			locationOnScreenForDragMove = e.getLocationOnScreen();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		
	}

	public boolean isWindowDraggedByMouseInClientArea() {
		if(movingPos!=null)
			return true;
		return false;
	}
}
