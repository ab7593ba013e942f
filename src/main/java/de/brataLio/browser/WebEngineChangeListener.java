/*
 * Reacts to each load-state change of a view's web engine and logs the URL and state. When a page
 * loads, it serializes the DOM to text. The last HTTP response code and that text decide whether
 * the page means a server update, is a meta-refresh forward, or holds wallboard scripts. If
 * neither of the first two applies, two Java objects are exposed to the page's JavaScript and the
 * view's success callback runs. A failed load goes to the view's error handler.
 */
package de.brataLio.browser;

import de.brataLio.Helper;
import de.brataLio.View;

import java.io.StringWriter;
import java.net.HttpURLConnection;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import netscape.javascript.JSObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebEngineChangeListener implements ChangeListener<Worker.State> {

    protected final static Logger logger = LogManager.getLogger(WebEngineChangeListener.class);

    protected View view;

    public WebEngineChangeListener(View view) {
        this.view = view;
    }

    @Override
    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
        // Without a view or a web view there is nothing to inspect, so the state change is
        // ignored.
        if (view == null) {
            return;
        }
        WebView w = view.getWebView();
        if (w == null) {
            return;
        }
        WebEngine we = w.getEngine();
        try {
            if (logger.isInfoEnabled()) {
                String location = we.getLocation();
                if (location != null) {
                	// remove the appended "thickClient=1" for logging
                    int i = location.lastIndexOf("thickClient=1");
                    if (i != -1) {
                        location = location.substring(0, i - 1);
                    }
                }
                logger.info(view.getMarker(), "URL: {} Status: {}", location, newState);
            }
            if (newState == Worker.State.SUCCEEDED) {
                try {
                    // serialize the loaded document
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    StringWriter sw = new StringWriter();
                    // Writing the DOM through an identity transformer into a StringWriter yields
                    // the whole page markup as one string, which the checks below search.
                    transformer.transform(new DOMSource(we.getDocument()), new StreamResult(sw));
                    String theString = sw.toString();
                    logger.info(view.getMarker(), "loaded content: {}", theString);

                    // getLatestResultCode gives -1 unless a connection for this exact URL was
                    // opened in the last five seconds, so only a recorded 404 takes this branch.
                    if (HttpURLConnection.HTTP_NOT_FOUND == WebKitResourceProvider.getLatestResultCode(we.getLocation())) {
                    	// a 404 means the server is being updated
                        view.setServerIsUpdatingMessage(true, true);
                        // Returning here, as in the forwarding case below, skips exposing the Java
                        // objects and the success callback.
                        return;
                    } else if (theString.contains("<META http-equiv=\"refresh\" content=\"")) {
                        logger.info(view.getMarker(), "ignoring content, because it is forwarding");
                        return;
                    } else if (theString.contains("wallboard/wallboard.nocache.js") || theString.contains("wtk/wtk.nocache.js")) {
                    	view.setContainsWallboard(true);
                    }
                } catch (Exception e) {
                    // A failure while reading the page is only logged. The JavaScript bridge below
                    // is still set up.
                    logger.error(view.getMarker(), "Error getting page contents.", e);
                }

                // Evaluating "window" returns the page's global object, whose members scripts can
                // reach as globals.
                JSObject win = (JSObject) we.executeScript("window");
                // IMPORTANT: We have to make a DURABLE strong reference to this object, otherwise it is
                // garbage collected :-(
                View.WindowInterface windowInterface = new View.WindowInterface(view);
                Helper.protectFromGarbageCollection(windowInterface, we);
                // make the methods of this Java class available to JavaScript
                win.setMember("thickClientWindow", windowInterface);
                // add another Java interface
                win.setMember("thickClient", view.createJavaScriptInterface());

                // call the callback
                view.onWorkerSucceeded();
            } else if (newState == Worker.State.FAILED) {
				boolean waitForServerRunning = true;
				// A failed load is handed to the view's error handler with both of its flags set
				// to true.
				view.errorHandler("WebEngineChangeListener", true, waitForServerRunning);
            }
        } catch (Throwable t) {
            // Catching Throwable stops any error from leaving this listener method.
            logger.error(view.getMarker(), "webview error", t);
        }
    }
}
