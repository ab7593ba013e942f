/*
 * Renders a zoomable, pannable preview of where a configured window will appear across the
 * captured screens. fetchImage runs from Swing paint hooks and window-move events. It computes
 * windowBounds, windowBoundsForPanning and the anchor point from the WindowConfiguration, grabs
 * the window image, then queues updatePicture on the FX thread. updatePicture eases zoom and the
 * view centre (oldx/oldy) toward their targets in small steps, drives itself with a 10 ms timer
 * until they settle, and paints the screenshots, window image, anchor dot and plus/minus zoom
 * glyphs onto one canvas. Nothing is drawn until init has supplied a client; dispose detaches the
 * hooks init registers.
 */
package de.brataLio.settings;

import de.brataLio.DesktopClient;
import de.brataLio.Helper;
import de.brataLio.config.AnchorPosition;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.jfxExtensions.FXUtilities;
import de.brataLio.jfxExtensions.FontLoader;
import de.brataLio.platform.PlatformSpecific;
import de.brataLio.platform.windows.PlatformWindows;
import de.brataLio.swing.SwingWindow;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Canvas that shows a preview for a window configuration.
 *
 * It displays a screenshot and the calculated window position.
 */
public class PreviewNode extends Region implements DesktopClient.PaintHook, ComponentListener
{
	/**
	 * Passed back into SwingFXUtils.toFXImage on each paint as the destination image, so the
	 * conversion can reuse it instead of allocating a new one.
	 */
	protected WritableImage windowImageCache;
	protected List<Screenshot> screenshots;

	protected DesktopClient desktopClient;
	/**
	 * Computed window rectangle in desktop coordinates; window image, outline and transparency
	 * checks are placed by it.
	 */
	protected Rectangle windowBounds;
	/**
	 * Rectangle whose centre the view eases toward; for fullscreen and app bar windows it is the
	 * FX panel's bounds shifted by the window origin, otherwise the same object as windowBounds.
	 */
	protected Rectangle windowBoundsForPanning;
	protected WindowConfiguration windowConfiguration;

	protected Canvas canvas = new Canvas();
	protected GraphicsContext graphicsContext;

	protected BufferedImage image;

	protected float opacity;
	/**
	 * User pan offset in desktop units, not pixels; drag handlers divide pixel deltas by zoom
	 * before adding them here.
	 */
	protected Point2D movePos = new Point2D(0, 0);
	/**
	 * Last drag position, null while no button is held; updatePicture also reads it to snap the
	 * centre instead of easing during a drag.
	 */
	protected Point2D mouseDownPos;
	protected DropShadow dropShadow;
	protected MouseOver mouseOver;

    protected enum MouseOver
    {
        PLUS,
        MINUS,
        NOTHING
    }

    /**
     * Displayed scale, which eases toward targetZoom; starting at 2 against a target of 0.5 makes
     * the first frames zoom out. Each glyph press doubles or halves targetZoom.
     */
    private float zoom = 2;

	protected float targetZoom = 0.5f;
	protected Effect colorEffect;
	/**
	 * Created only while movement remains and stopped once everything has settled, so an idle
	 * preview costs no timer ticks.
	 */
	private Timeline animationTimeLine;
	/**
	 * Current view centre in desktop coordinates; MAX_VALUE means not yet placed, so the first
	 * frame snaps straight to the target.
	 */
	private double oldx = Double.MAX_VALUE;
	private double oldy = Double.MAX_VALUE;
	/**
	 * Only when this is true does updatePicture advance the easing; timer ticks and zoom presses
	 * set it and every easing pass clears it, so redraws from hover or resize repaint without
	 * speeding up the animation.
	 */
	private boolean animationAllowed = true;
	/**
	 * Step sizes are fixed once per target, so each tick moves a constant fraction of the original
	 * gap. Zoom 2 to target 0.5 gives zoomdistance -1.5 and a step of -0.015, about 100 ticks.
	 */
	private float zoomDistanceCalculatedFor;
	private float zoomdistance;
	private double distanceXCalculatedFor;
	private double distanceX;
	private double distanceYCalculatedFor;
	private double distanceY;
	/**
	 * Wall-clock millisecond time before which updatePicture skips all easing and only repaints.
	 */
	private long movementBlock = 0;
	private boolean movedToFinalPositionAtLeastOnce;
	protected WritableImage dumpImage = new WritableImage(1, 1);
	protected double anchorX = Double.MIN_VALUE;
	protected double anchorY;
	/**
	 * Held in a field so init can remove it before adding it again; repeated init calls then never
	 * register it twice.
	 */
	protected ChangeListener<Number> sizeChangedListener = new ChangeListener<Number>() {
		@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			updatePicture();
		}
	};
	/**
	 * When true, zoom jumps directly to targetZoom without animating.
	 */
	private boolean offscreen;

	protected Rectangle screenBoundsCache;

	public PreviewNode()
	{
		this.graphicsContext = this.canvas.getGraphicsContext2D();
		try {
			// The icon font supplies the zoom glyphs drawn with fillText; if loading fails the
			// error is logged and the context keeps its previous font.
			this.graphicsContext.setFont(FontLoader.getFontAwesome(24));

		} catch (ExecutionException e) {
			Logger logger = LogManager.getLogger(this.getClass());
			logger.error("Could not load font awesome", e);
		}

		// The drop shadow exists only on Windows; updatePicture applies it to the zoom glyphs and
		// skips it elsewhere.
		if (PlatformSpecific.get() instanceof PlatformWindows) {
			this.dropShadow = new DropShadow();
			this.dropShadow.setOffsetY(3);
			this.dropShadow.setColor(Color.GRAY);
		}

		this.getChildren().setAll(this.canvas);

		// A press on a glyph changes targetZoom by a factor of 2 and sets animationAllowed, so the
		// redraw steps at once and starts the timer; any other press begins a drag.
		this.canvas.setOnMousePressed((event) -> {
            if (MouseOver.PLUS.equals(this.mouseOver)) {
                this.targetZoom *= 2;
                this.animationAllowed = true;
                this.updatePicture();
                return;
            }
            if (MouseOver.MINUS.equals(this.mouseOver)) {
                this.targetZoom /= 2;
                this.animationAllowed = true;
                this.updatePicture();
                return;
            }
            this.mouseDownPos = new Point2D(event.getX(), event.getY());
        });

		this.canvas.setOnMouseReleased(event -> this.mouseDownPos = null);
		this.canvas.setOnMouseDragged(event -> {
            if (this.mouseDownPos == null) {
                return;
            }
            Point2D delta = this.mouseDownPos.subtract(new Point2D(event.getX(), event.getY()));
            this.mouseDownPos = new Point2D(event.getX(), event.getY());

            // Example: dragging 100 px right at zoom 0.5 gives delta.x = -100 and raises movePos.x
            // by 200, which moves the content 200 * 0.5 = 100 px right, following the pointer.
            this.movePos = new Point2D(this.movePos.getX() - delta.getX() / this.zoom,
					this.movePos.getY() - delta.getY() / this.zoom
            );

            this.updatePicture();
        });
		// Hit squares are 20x20 at (w-30, h-30) for minus and (w-30, h-60) for plus, covering the
		// glyphs drawn at baselines h-10 and h-40. The canvas repaints only when the hovered
		// target changes.
		this.canvas.setOnMouseMoved(new EventHandler<MouseEvent>() {

			MouseOver oldMouseOver = MouseOver.NOTHING;

			@Override
			public void handle(MouseEvent event) {

				double width = PreviewNode.this.getWidth();
				double height = PreviewNode.this.getHeight();
				javafx.scene.shape.Rectangle rect;
				rect = new javafx.scene.shape.Rectangle(width - 30, height - 30, 20, 20);
				if (rect.contains(event.getX(), event.getY())) {
					PreviewNode.this.mouseOver = MouseOver.MINUS;
					PreviewNode.this.canvas.setCursor(Cursor.DEFAULT);
				} else {
					rect.setY(height - 60);
					if (rect.contains(event.getX(), event.getY())) {
						PreviewNode.this.mouseOver = MouseOver.PLUS;
						PreviewNode.this.canvas.setCursor(Cursor.DEFAULT);
					} else {
						PreviewNode.this.mouseOver = MouseOver.NOTHING;
						PreviewNode.this.canvas.setCursor(Cursor.MOVE);
					}
				}
				if (!PreviewNode.this.mouseOver.equals(this.oldMouseOver)) {
					this.oldMouseOver = PreviewNode.this.mouseOver;
					PreviewNode.this.updatePicture();
				}
			}
		});
		// Leaving the canvas clears any glyph highlight.
		this.canvas.setOnMouseExited(event -> {
            if (!MouseOver.NOTHING.equals(this.mouseOver)) {
                this.mouseOver = MouseOver.NOTHING;
                PreviewNode.this.updatePicture();
            }
        });
		// Disabled state renders the canvas in grayscale through saturation -1; the effect is
		// stored here and applied at the next updatePicture.
		this.canvas.disabledProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                this.colorEffect = new ColorAdjust(0, -1, 0, 0);
                return;
            }
            this.colorEffect = null;
        });
	}

	/**
	 * Returns the bounds of the screenshot at the index getCurrentScreen reports for windowBounds.
	 * xPos/yPos in updatePicture are anchored to this rectangle's origin.
	 */
	protected Rectangle getScreenBounds() {
		if (!Objects.equals(this.screenBoundsCache, this.windowBounds)) {
			this.screenBoundsCache = this.screenshots.get(this.windowConfiguration.getCurrentScreen(WindowConfiguration.SeenFrom.APPLICATION, this.windowBounds))
					.getBounds();
		}
		return this.screenBoundsCache;
	}

	public void init(List<Screenshot> screenShots, DesktopClient desktopClient, WindowConfiguration windowConfiguration, Float opacityOverride, boolean offscreen) {
		// When re-initialised after the view has settled, easing is frozen for one second and a
		// one-second timer repaints afterwards, so the new position is painted without easing from
		// the old one.
		if (this.movedToFinalPositionAtLeastOnce) {
			this.movementBlock = System.currentTimeMillis() + 1000;
			FXUtilities.startJFXTimer(Duration.seconds(1), false, new FXUtilities.JFXTimerCallback() {
                @Override
                public void call() {
                    PreviewNode.this.updatePicture();
                }
            });
		}
		// Detaches hooks from any previous client before the fields are replaced.
		this.dispose();
		this.screenshots = screenShots;
		this.desktopClient = desktopClient;
		this.windowConfiguration = windowConfiguration;
		this.offscreen = offscreen;
		if (opacityOverride == null) {
			this.opacity = desktopClient.getConfiguration().getOpacity();
		} else {
			this.opacity = opacityOverride;
		}
		// Hook registration and the first fetch are queued for the Swing thread; desktopClient is
		// re-read there, so nothing is registered if the field is null by the time the task runs.
		Helper.runLaterInSwingThread(() -> {
            DesktopClient client;
            if ((client = this.desktopClient) != null) {
                client.addPaintHook(this);

                SwingWindow swingWindow;
                if ((swingWindow = client.getSwingWindow()) != null) {
                    swingWindow.getWindow().addComponentListener(PreviewNode.this);
                }

                this.fetchImage();
            }
        });
		this.widthProperty().removeListener(this.sizeChangedListener);
		this.heightProperty().removeListener(this.sizeChangedListener);
		this.widthProperty().addListener(this.sizeChangedListener);
		this.heightProperty().addListener(this.sizeChangedListener);
	}

	/**
	 * The client is copied into a final local, so the queued removal targets the client current at
	 * call time even if init replaces desktopClient before the task runs; the fields themselves
	 * are not cleared.
	 */
	public void dispose() {
		if (this.desktopClient != null) {
			final DesktopClient client = this.desktopClient;
			Helper.runLaterInSwingThread(() -> {
                client.removePaintHook(PreviewNode.this);

                SwingWindow swingWindow;
                Component window;
                if ((swingWindow = client.getSwingWindow()) != null &&
                        (window = swingWindow.getWindow()) != null) {
                    window.removeComponentListener(PreviewNode.this);
                }
            });
		}
	}

	/**
	 * Works in two phases: easing of zoom and centre, skipped during movementBlock, then a full
	 * repaint that always runs once windowBounds exists.
	 */
	private void updatePicture() {
		if (this.windowBounds == null) {
			return;
		}
		boolean disabled = this.isDisabled();

		double width = this.getWidth();
		double height = this.getHeight();

		if (this.movementBlock < System.currentTimeMillis()) {
			if (this.targetZoom != this.zoomDistanceCalculatedFor) {
				this.zoomDistanceCalculatedFor = this.targetZoom;
				this.zoomdistance = this.targetZoom - this.zoom;
			}

			boolean movementAnimationNeeded = false;

			// Zoom snaps to the target once within 0.01, or at once when the node is disabled or
			// offscreen.
			if (Math.abs(this.zoom - this.targetZoom) > 0.01f && !disabled && !this.offscreen) {
				if (this.animationAllowed) {
					this.zoom += this.zoomdistance * 0.01f;
				}
				movementAnimationNeeded = true;
			} else {
				this.zoom = this.targetZoom;
			}

			double newOldX = windowBoundsForPanning.x + +windowBoundsForPanning.width / 2;
			if (this.oldx != newOldX) {
				// The centre snaps without easing on the first frame, while disabled, or while
				// dragging, so panning stays in step with the pointer.
				if ((this.oldx == Double.MAX_VALUE) || this.isDisabled() || (this.mouseDownPos != null)) {
					this.oldx = newOldX;
				} else {
					if (this.distanceXCalculatedFor != newOldX) {
						this.distanceXCalculatedFor = newOldX;
						this.distanceX = newOldX - this.oldx;
					}
					// Each tick moves 2.5% of the original distance; for a 400 px jump that is 10
					// per tick over 40 ticks. Once the remaining gap is at most one step, the
					// centre lands exactly on the target.
					double nextX = this.distanceX * 0.025;

					if (Math.abs(this.oldx - newOldX) > Math.abs(nextX)) {
						if (this.animationAllowed) {
							this.oldx += nextX;
						}
						movementAnimationNeeded = true;
					} else {
						this.oldx = newOldX;
					}
				}
			}

			double newOldY = windowBoundsForPanning.y + windowBoundsForPanning.height / 2;
			if (this.oldy != newOldY) {
				if ((this.oldy == Double.MAX_VALUE) || this.isDisabled() || (this.mouseDownPos != null)) {
					this.oldy = newOldY;
				} else {
					if (this.distanceYCalculatedFor != newOldY) {
						this.distanceYCalculatedFor = newOldY;
						this.distanceY = newOldY - this.oldy;
					}
					double nextY = this.distanceY * 0.025;

					if (Math.abs(this.oldy - newOldY) > Math.abs(nextY)) {
						if (this.animationAllowed) {
							this.oldy += nextY;
						}
						movementAnimationNeeded = true;
					} else {
						this.oldy = newOldY;
					}
				}
			}

			// The timer is created once and reused; on a permitted pass with nothing left to move
			// it is stopped and the view counts as settled.
			if (movementAnimationNeeded) {
				if (this.animationTimeLine == null) {
					this.animationTimeLine = FXUtilities.startJFXTimer(Duration.millis(10), true,
                            new FXUtilities.JFXTimerCallback() {
                                @Override
                                public void call() {
                                    PreviewNode.this.animationAllowed = true;
                                    PreviewNode.this.updatePicture();
                                }
                            }
                    );
				}
			} else if (this.animationAllowed) {
				this.movedToFinalPositionAtLeastOnce = true;
				if (this.animationTimeLine != null) {
					this.animationTimeLine.stop();
					this.animationTimeLine = null;
				}
			}
			if (this.animationAllowed) {
				this.animationAllowed = false;
			}
		}

		// The canvas is resized to the region on every paint, because the region size can change
		// between paints.
		this.canvas.setWidth(width);
		this.canvas.setHeight(height);

		this.graphicsContext.setFill(Color.BLACK);
		this.graphicsContext.fillRect(0, 0, width, height);

		this.graphicsContext.setEffect(this.colorEffect);

		Rectangle2D viewport = new Rectangle2D(0, 0, width, height);

		for (Screenshot screenshot: this.screenshots) {
			Rectangle bounds = screenshot.getBounds();
			// Canvas x = width/2 - (oldx - desktop x - movePos.x) * zoom. Example: width 800, oldx
			// 960, screen at x 0, no pan, zoom 0.5 puts the screen's left edge at 400 - 480 = -80.
			Rectangle2D r = new Rectangle2D(
					width / 2 - (this.oldx - bounds.x - this.movePos.getX()) * this.zoom,
					height / 2 - (this.oldy - bounds.y - this.movePos.getY()) * this.zoom,
					this.zoom * bounds.width,
					this.zoom * bounds.height
			);
			// Screenshots entirely outside the canvas are not drawn.
			if (viewport.intersects(r)) {
				this.graphicsContext.drawImage(screenshot.getFXImage(), r.getMinX(),
						r.getMinY(), r.getWidth(), r.getHeight());
			}
		}

		Rectangle screenBounds = this.getScreenBounds();
		// Canvas position of the current screen's origin; the window rectangle and anchor are
		// offset from it in zoomed desktop units.
		double xPos = (width / 2 - (this.oldx - screenBounds.x - this.movePos.getX()) * this.zoom);
		double yPos = (height / 2 - (this.oldy - screenBounds.y - this.movePos.getY()) * this.zoom);
		if (this.image != null) {
			this.windowImageCache = SwingFXUtils.toFXImage(this.image, this.windowImageCache);

			this.graphicsContext.setGlobalAlpha(this.opacity);
			// The red outline is drawn at the window's alpha, beneath the window image.
			if (this.windowConfiguration.isWindowTransparencyNeeded(WindowConfiguration.SeenFrom.APPLICATION)) {
				this.graphicsContext.setStroke(Color.RED);
				this.graphicsContext.strokeRect(xPos + (this.windowBounds.x - screenBounds.x) * this.zoom, yPos + (this.windowBounds.y -
						screenBounds.y) * this.zoom, this.windowBounds.getWidth() * this.zoom, this.windowBounds.getHeight() * this.zoom);
			}
			// The image is scaled by its own pixel size times zoom, not by windowBounds' size.
			this.graphicsContext.drawImage(this.windowImageCache, xPos + (this.windowBounds.x - screenBounds.x) * this.zoom, yPos + (this.windowBounds.y -
					screenBounds.y) * this.zoom, this.windowImageCache.getWidth() * this.zoom, this.windowImageCache.getHeight() *
					this.zoom);
			this.graphicsContext.setGlobalAlpha(1);

			if (this.opacity < 1 && this.dropShadow != null) {
				this.graphicsContext.drawImage(this.dumpImage, width, 0);
			}
		}
		// Anchor dot: a 10 px circle centred on the anchor point, hidden while disabled.
		if (!disabled) {
			this.graphicsContext.setFill(Color.RED);

			this.graphicsContext.fillOval(
					xPos + (this.anchorX - screenBounds.x) * this.zoom - 5,
					yPos + (this.anchorY - screenBounds.y) * this.zoom - 5,
					10, 10);
		}

		// The shadow affects only the glyphs drawn after this point; the effect is cleared at the
		// end so none is left on the context between paints.
		if (this.dropShadow != null) {
			this.graphicsContext.setEffect(this.dropShadow);
		}

		if (!disabled) {
			if (MouseOver.MINUS.equals(this.mouseOver))
				{
				this.graphicsContext.setFill(Color.RED);
			} else {
				this.graphicsContext.setFill(Color.GRAY);
			}
			// Minus glyph, red while hovered, drawn at the baseline matching the lower hit square.
			this.graphicsContext.fillText("\uF147", width - 30, height - 10);

			if (MouseOver.PLUS.equals(this.mouseOver)) {
				this.graphicsContext.setFill(Color.RED);
			} else {
				this.graphicsContext.setFill(Color.GRAY);
			}

			this.graphicsContext.fillText("\uF196", width - 30, height - 40);
		}
		this.graphicsContext.setEffect(null);
	}

	/**
	 * Runs fetchImage on the Swing thread, directly if already there.
	 */
	public void update() {
		Helper.runNowOrLaterIfNotSwingThread(() -> this.fetchImage());
	}

	/**
	 * Expected on the Swing thread: init, update, the paint hook and componentMoved call it. It
	 * sets the anchor from the dynamic anchor over all screens, then chooses the bounds by window
	 * mode.
	 */
	private void fetchImage()
	{
		if (this.desktopClient == null) {
			return;
		}

		SwingWindow swingWindow;
		if ((swingWindow = this.desktopClient.getSwingWindow()) != null)
		{
			AnchorPosition dynamicAnchorPosition = this.windowConfiguration.getDynamicAnchorPosition();
			this.anchorX = this.windowConfiguration.getPositionX(dynamicAnchorPosition, WindowConfiguration.PositionBase.ALLSCREENS, false);
			this.anchorY = this.windowConfiguration.getPositionY(dynamicAnchorPosition, WindowConfiguration.PositionBase.ALLSCREENS, false);

			if (this.windowConfiguration.isFullscreen()) {
				// Fullscreen windows use their real bounds; the view centres on the FX panel
				// inside them when there is one.
				this.windowBounds = swingWindow.getBoundsIgnoreOffscreen();
				if (this.desktopClient.getFxPanel() != null) {
					this.windowBoundsForPanning = this.desktopClient.getFxPanel().getBounds();
					this.windowBoundsForPanning.x += this.windowBounds.x;
					this.windowBoundsForPanning.y += this.windowBounds.y;
				} else {
					this.windowBoundsForPanning = this.windowBounds;
				}
			} else {

				// Content has no width yet -> Do not calculate
				if (this.windowConfiguration.isWindowSizeFromContent() && swingWindow.getContentPane().getWidth()<=0) {
					// No bounds or image are updated here, so the previous preview stays until
					// content has a width.
					return;
				}

				Rectangle calculatedWindowBounds = this.windowConfiguration.calcWindowPositionForSettings(swingWindow);

				if (this.windowConfiguration.isTaskbarAddin(WindowConfiguration.SeenFrom.APPLICATION))
				{
					Rectangle rectangleForCalculations = this.windowConfiguration.getRectangleForCalculations(this.windowConfiguration.getPositionXStorageFormat());
					// Without a usable calculation rectangle this returns early, keeping the
					// previous bounds and image.
					if (rectangleForCalculations.width <= 0) {
						return;
					}
					this.windowBounds = calculatedWindowBounds;
					this.windowBoundsForPanning = this.windowBounds;
					// For taskbar add-ins the anchor comes from the calculated window rectangle
					// rather than the configured position.
					this.anchorX = dynamicAnchorPosition.getCorrespondingX(this.windowBoundsForPanning);
					this.anchorY = dynamicAnchorPosition.getCorrespondingY(this.windowBoundsForPanning);
				} else if (this.windowConfiguration.isAppBar() && this.desktopClient.getFxPanel() != null) {
					this.windowBounds = calculatedWindowBounds;
					this.windowBoundsForPanning = this.desktopClient.getFxPanel().getBounds();
					this.windowBoundsForPanning.x += this.windowBounds.x;
					this.windowBoundsForPanning.y += this.windowBounds.y;

					// Only the anchor coordinate across the bar side is replaced: X for vertical
					// sides, Y otherwise.
					if (this.windowConfiguration.getAppBarSide().isVertical()) {
						this.anchorX = dynamicAnchorPosition.getCorrespondingX(this.windowBoundsForPanning);
					} else {
						this.anchorY = dynamicAnchorPosition.getCorrespondingY(this.windowBoundsForPanning);
					}
				} else {
					this.windowBounds = calculatedWindowBounds;
					this.windowBoundsForPanning = this.windowBounds;
				}
			}

			// The previous image is handed back in to getImage, and the result replaces it.
			this.image = this.desktopClient.getImage(this.image);
			// Painting touches the FX canvas, so it is queued onto the FX thread.
			Platform.runLater(this::updatePicture);
		}
	}

	@Override
	public void paint(Graphics graphics) {
		this.fetchImage();
	}

	@Override
	public void componentResized(ComponentEvent event) {
	}

	@Override
	public void componentMoved(ComponentEvent event) {
		this.fetchImage();
	}

	@Override
	public void componentShown(ComponentEvent event) {
	}

	@Override
	public void componentHidden(ComponentEvent event) {
	}

	/**
	 * Returns the target zoom, not the value currently being animated.
	 */
	public float getZoom() {
		return this.targetZoom;
	}
}
