package de.brataLio.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentCookieStoreTest {

    /** The cookie handler as the client installs it: a cookie set on / goes out once on every path. */
    @Test
    void aCookieIsSentOnceOnEveryPath(@TempDir Path folder) throws Exception {
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(folder.resolve("cookies.json")), CookiePolicy.ACCEPT_ALL);
        cookieManager.put(URI.create("http://127.0.0.1/"), Map.of("Set-Cookie", List.of("session=1; Max-Age=3600; Path=/")));
        for (String path : List.of("/echo", "/cmd/1.js", "/a/b/c.js")) {
            String header = String.join("; ", cookieManager.get(URI.create("http://127.0.0.1" + path), Map.of()).get("Cookie"));
            assertEquals(header.indexOf("session="), header.lastIndexOf("session="), header);
        }
    }

    /** A host's cookies reach neither a host whose name begins with it; a bare host address gets them. */
    @Test
    void aCookieStaysWithItsHost(@TempDir Path folder) throws Exception {
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(folder.resolve("cookies.json")), CookiePolicy.ACCEPT_ALL);
        cookieManager.put(URI.create("http://wallboard/"), Map.of("Set-Cookie", List.of("session=1; Max-Age=3600; Path=/")));
        assertEquals(List.of(), cookieManager.get(URI.create("http://wallboard2/echo"), Map.of()).get("Cookie"));
        assertTrue(cookieManager.get(URI.create("http://wallboard"), Map.of()).get("Cookie").toString().contains("session="));
    }
}
