/*
 * Checks that ZoomableScrollPane's viewport bounds stay as laid out when its content grows before
 * a new layout pass has run. Everything touching the pane runs on the JavaFX thread, and both
 * bounds come back to the test thread through a future.
 */
package de.brataLio.jfxExtensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

class ZoomableScrollPaneTest {

	/** The viewport stays the visible area of a fixed-size window when its content grows. */
	@Test
	void growingContentLeavesTheViewportAsLaidOut() throws Exception {
		// startup throws IllegalStateException when another test in this JVM has already started
		// JavaFX.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
		CompletableFuture<Bounds[]> viewports = new CompletableFuture<>();
		Platform.runLater(() -> {
			ZoomableScrollPane pane = new ZoomableScrollPane();
			Rectangle content = new Rectangle(500, 500);
			pane.setNode(content);
			new Scene(pane, 200, 200);
			pane.applyCss();
			pane.layout();
			Bounds laidOut = pane.getViewportBounds();
			// Read right after the change, before any layout pass, so the second bounds must equal
			// the first.
			content.setWidth(600);
			viewports.complete(new Bounds[] { laidOut, pane.getViewportBounds() });
		});
		Bounds[] result = viewports.get(10, TimeUnit.SECONDS);
		assertEquals(result[0], result[1]);
	}
}
