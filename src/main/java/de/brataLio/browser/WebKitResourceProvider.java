/*
 * Creates URL stream handlers for two kinds of URLs. For http and https, a wrapper opens
 * connections through the JDK's default handlers, reached by reflection, and caches each
 * connection by URL for five seconds so its response code can be read later. For internal URLs, a
 * numeric host id selects a registered in-process provider whose bytes are served as the response.
 * registerProvider hands out the base URL for a provider. The provider map is static and guarded
 * by the class lock.
 */
package de.brataLio.browser;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Permission;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebKitResourceProvider implements URLStreamHandlerFactory {

    public interface ResourceProvider {
        byte[] getResourceForWebKit(String filename);
    }

    /**
     * Incremented before use, so the first registered provider gets the id "1".
     */
    protected static int providerID;
    protected static Map<String, ResourceProvider> providerMap = new HashMap<>();
    /**
     * Filled once by the static block. If the reflection there fails, openDefaultConnection logs
     * the error and returns null.
     */
    protected static Map<String, URLStreamHandler> defaultURLStreamHandlers = new HashMap<>();
    protected static Method openConnectionMethod;
    /**
     * Keyed by the full URL string. Entries expire five seconds after being written, and a newer
     * connection to the same URL replaces the older one.
     */
    protected static Cache<String, HttpURLConnection> latestCreatedHttpURLConnections = CacheBuilder
            .newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS)
            .build();

    static {
        try {
            // getURLStreamHandler and openConnection(URL, Proxy) are not public, so they are made
            // accessible by reflection to reach the JDK's built-in http and https handlers.
            Method method = URL.class.getDeclaredMethod("getURLStreamHandler", String.class);
            method.setAccessible(true);
            defaultURLStreamHandlers.put("http", (URLStreamHandler) method.invoke(null, "http"));
            defaultURLStreamHandlers.put("https", (URLStreamHandler) method.invoke(null, "https"));
            openConnectionMethod = URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class, Proxy.class);
            openConnectionMethod.setAccessible(true);
        } catch (Exception e) {
            LogManager.getLogger(WebKitResourceProvider.class).error("Could not retrieve defaultURLStreamHandlers", e);
        }
    }


    // Registry of providers serving the internal:// protocol to WebKit

    public static synchronized void unRegisterProvider(ResourceProvider provider) {
        // Removes only the first entry holding this exact provider instance, compared by identity.
        // Returning right after the removal ends the iteration, so the map is not iterated again
        // after it changed.
        for (Map.Entry<String, ResourceProvider> entry : providerMap.entrySet()) {
            if (entry.getValue() == provider) {
                providerMap.remove(entry.getKey());
                return;
            }
        }
    }

    public static synchronized String registerProvider(ResourceProvider provider) {
        String id = String.valueOf(++providerID);
        providerMap.put(id, provider);
        return "internal://" + id + "/";
    }

    protected static class InternalURLHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(final URL url) {
            return new InternalURLConnection(url);
        }
    }

    protected static class HttpWrapperURLHandler extends URLStreamHandler {

        protected Logger logger = LogManager.getLogger(getClass());

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) {

            // The cast relies on the default http and https handlers returning an
            // HttpURLConnection.
            HttpURLConnection httpUrlConnection = (HttpURLConnection) openDefaultConnection(url, proxy);
            latestCreatedHttpURLConnections.put(url.toString(), httpUrlConnection);
            return httpUrlConnection;
        }

        @Override
        protected URLConnection openConnection(URL url) {

            try {

                // The proxy is chosen per URL, then the request goes through the two-argument
                // overload so the connection is also cached.
                Proxy proxy = ProxyHelper.getProxy(url.toString());

                logger.debug("Requesting: {} via proxy: {}", url, proxy);

                return openConnection(url, proxy);

            } catch (Exception e) {

                logger.error("Requesting: {} - Error in openConnection", url, e);
                // The method declares no checked exceptions, so only unchecked ones arrive here;
                // they are logged and rethrown unchanged.
                throw e;

            }
        }
    }

    /*
     * Opens a connection with Java's default handler
     * for the protocol of the URL
     */
    public static URLConnection openDefaultConnection(URL url, Proxy proxy) {

        try {
            // Only http and https have entries, so any other protocol looks up nothing.
            final URLStreamHandler s = defaultURLStreamHandlers.get(url.getProtocol());

            // Use reflection here since the method is
            // declared as protected and therefore not visible

            URLConnection connection = (URLConnection) openConnectionMethod.invoke(s, url, proxy);
            return connection;
        } catch (Exception e) {
            LogManager.getLogger(WebKitResourceProvider.class).error("Could notopenDefaultConnection for url {}", url, e);
            return null;
        }

    }

    protected static class InternalURLConnection extends URLConnection {
        private byte[] data;

        public InternalURLConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            // connect runs its lookup once. getInputStream calls it, so reading works without an
            // explicit connect.
            if (connected) {
                return;
            }

            ResourceProvider provider;
            synchronized (WebKitResourceProvider.class) {
                // The host part of an internal URL is the provider id handed out by
                // registerProvider.
                provider = providerMap.get(url.getHost());
            }
            if (provider != null) {
                data = provider.getResourceForWebKit(url.getPath());
            }
            // Marked connected even when no provider matched. data then stays null, and
            // getInputStream throws.
            connected = true;
        }

        @Override
        public String getHeaderField(String name) {
            // Only Content-Type and Content-Length are answered; every other header is null.
            if ("Content-Type".equalsIgnoreCase(name)) {
                return getContentType();
            } else if ("Content-Length".equalsIgnoreCase(name)) {
                return String.valueOf(getContentLength());
            }

            return null;
        }

        @Override
        public String getContentType() {
            String file = getURL().getFile();
            // The type is built from the file extension. For example, "/img/a.png" gives
            // "image/png".
            return "image/" + file.substring(file.lastIndexOf('.') + 1);
        }

        @Override
        public int getContentLength() {
            // -1 means unknown, either before connect or when no resource was found.
            return data == null ? -1 : data.length;
        }

        @Override
        public long getContentLengthLong() {
            return data == null ? -1 : data.length;
        }

        @Override
        public boolean getDoInput() {
            return true;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (data == null) {
                throw new IOException("No resource for " + url);
            }
            return new ByteArrayInputStream(data);
        }

        @Override
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public Permission getPermission() {
            return null;
        }
    }

    public static int getLatestResultCode(String url) {
        // getIfPresent does not create entries, so an unknown or expired URL yields -1.
        final HttpURLConnection httpURLConnection = latestCreatedHttpURLConnections.getIfPresent(url);
        if (httpURLConnection != null) {
            try {
                // An IOException while reading the code also falls through to -1.
                return httpURLConnection.getResponseCode();
            } catch (IOException e) {
                // ignore
            }
        }
        return -1;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(final String protocol) {
        // startsWith("http") matches both http and https. Returning null for other protocols
        // leaves URL to use its built-in handler.
        if (protocol.startsWith("http")) {
            return new HttpWrapperURLHandler();
        } else if (protocol.equals("internal")) {
            return new InternalURLHandler();
        } else {
            return null;
        }
    }

}
