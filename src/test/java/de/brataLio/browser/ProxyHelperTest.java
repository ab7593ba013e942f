/*
 * Checks how ProxyHelper picks a proxy for a URL. With the proxy type set to none it must return a
 * direct connection; with firefox it must read the proxy from a Firefox profile and keep it
 * cached. A loopback HTTP server acts as that proxy, and the profile naming it is written into a
 * temporary home that the system property points at. Type changes travel over the EventBus, so the
 * listener is created before any event is fired.
 */
package de.brataLio.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import de.brataLio.config.DesktopClientConfiguration.ProxyType;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.ProxyTypeChangedEvent;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyHelperTest {

    static final String URL = "http://wallboard.invalid/page";

    @Test
    void firefoxProfileProxyIsUsedNoneIsDirectAndErrorDropsCache(@TempDir Path home) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for prefs.js; the
        // server answers every path with "proxied " plus the request URI.
        HttpServer proxyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxyServer.createContext("/", exchange -> {
            byte[] body = ("proxied " + exchange.getRequestURI()).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxyServer.start();
        Path profile = Files.createDirectories(home.resolve(".mozilla/firefox/test.default"));
        Files.writeString(home.resolve(".mozilla/firefox/profiles.ini"), "[Profile0]\nName=default\nIsRelative=1\nPath=test.default\nDefault=1\n");
        Path prefs = Files.writeString(profile.resolve("prefs.js"), "user_pref(\"network.proxy.type\", 1);\nuser_pref(\"network.proxy.http\", \"localhost\");\n"
                + "user_pref(\"network.proxy.http_port\", " + proxyServer.getAddress().getPort() + ");\n");
        System.setProperty("com.btr.proxy.user.home", home.toString());
        try {
            ProxyHelper.createEventListener();
            EventBus.get().fireEvent(new ProxyTypeChangedEvent(ProxyType.none));
            assertEquals(Proxy.NO_PROXY, ProxyHelper.getProxy(URL));

            EventBus.get().fireEvent(new ProxyTypeChangedEvent(ProxyType.firefox));
            Proxy proxy = ProxyHelper.getProxy(URL);
            assertEquals("proxied " + URL, new String(new URL(URL).openConnection(proxy).getInputStream().readAllBytes()));

            // the detected proxy stays cached until an error drops it
            Files.writeString(prefs, "user_pref(\"network.proxy.type\", 0);\n");
            assertEquals(proxy, ProxyHelper.getProxy(URL));
            // Dropping the entry makes the next lookup read prefs.js again, which now turns the
            // proxy off.
            ProxyHelper.removeDetectedProxyFromCache(URL);
            assertEquals(Proxy.NO_PROXY, ProxyHelper.getProxy(URL));
        } finally {
            proxyServer.stop(0);
            // Cleared so later tests do not read this temporary home.
            System.clearProperty("com.btr.proxy.user.home");
        }
    }
}
