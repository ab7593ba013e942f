/*
 * Runs two loopback HTTP servers and a View that has both URLs. The page then asks for failover,
 * and the test checks that a ReplacementView on the other server takes the pane, that the old view
 * gives up its WebView and that the client keeps one view. After both servers stop, a new View
 * must show the serversAreNotReachable text. The fx and await helpers are also used by other test
 * classes.
 */
package de.brataLio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.brataLio.config.ViewConfiguration;
import de.brataLio.config.WindowConfiguration;
import de.brataLio.jfxExtensions.AutoSizePane;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

class ReplacementViewTest {

    static HttpServer serve(String name) throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress; a
        // backlog of 0 keeps the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("<html><body>" + name + "</body></html>").getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Sending the body length first sets a fixed Content-Length for the bytes written
            // next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Blocks the caller until the callable has run on the FX thread. An exception thrown there
     * comes back from get wrapped in an ExecutionException, and a hang ends in a TimeoutException
     * after 30 s.
     */
    static <T> T fx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition on the FX thread up to 300 times, 100 ms apart (about 30 s). It
        // then asserts the condition once more, so a timeout fails the test.
        for (int i = 0; i < 300 && !fx(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(fx(condition));
    }

    @Test
    void failoverMovesToTheOtherServerAndShowsErrorWhenNoneIsReachable() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
        }
        DesktopClient.readResources();
        HttpServer a = serve("A"), b = serve("B");
        WindowConfiguration wc = new WindowConfiguration();
        wc.initDefaults();
        ViewConfiguration vc = wc.getViews().get(0);
        vc.setSizeFromContent(false);
        vc.setUrls(new ArrayList<>(List.of("http://localhost:" + a.getAddress().getPort() + "/", "http://localhost:" + b.getAddress().getPort() + "/")));
        DesktopClient dc = new DesktopClient(wc);
        AutoSizePane pane = new AutoSizePane();
        View view = fx(() -> new View(dc, vc, pane));
        dc.getViews().add(view);
        view.start();
        // The page has loaded once the pane shows this view's own WebView.
        await(() -> pane.getNode() != null && pane.getNode() == view.getWebView());
        String firstUrl = view.getCurrentUrl();

        // the page reports the lost connection: the other server's page takes over the pane
        fx(() -> view.getWebView().getEngine().executeScript("thickClient.failoverMode(2)"));
        // Failover is done once the client's first view is a ReplacementView whose WebView fills
        // the pane.
        await(() -> dc.getViews().get(0) instanceof ReplacementView && pane.getNode() == dc.getViews().get(0).getWebView());
        assertEquals(1, dc.getViews().size());
        assertNotEquals(firstUrl, dc.getViews().get(0).getCurrentUrl());
        assertNull(view.getWebView());

        // with both servers down the waiting label turns into the error
        a.stop(0);
        b.stop(0);
        AutoSizePane pane2 = new AutoSizePane();
        View view2 = fx(() -> new View(dc, vc, pane2));
        // The waiting label is set before start in the same FX call, so that label is there to
        // change into the error text.
        fx(() -> {
            view2.setContentLabel("pleaseWaitLabel", "wait");
            view2.start();
            return null;
        });
        await(() -> DesktopClient.getResources().getString("View.serversAreNotReachable").equals(view2.getContentLabelText()));
        // Both views are disposed on the FX thread.
        fx(() -> {
            view2.dispose();
            dc.getViews().get(0).dispose();
            return null;
        });
    }
}
