/*
 * Proxy choice runs through shared static state: the current search, swapped whole when the event
 * listener sees a new proxy type, and a synchronized cache from scheme, host and port to the
 * chosen proxy. getProxy answers from the cache or asks the search's selector and stores the
 * result. The error handling of a view drops one cache entry so that the next getProxy for that
 * host detects again.
 */
package de.brataLio.browser;

import com.github.markusbernhardt.proxy.ProxySearch;

import de.brataLio.Helper;
import de.brataLio.config.DesktopClientConfiguration.ProxyType;
import de.brataLio.eventBus.EventBus;
import de.brataLio.eventBus.events.ProxyTypeChangedEvent;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks the proxy for the web views' connections by the configured proxy type. The detection is
 * done by proxy-vole; its result is cached per scheme, host and port until a connection error.
 */
public class ProxyHelper {

    protected final static Logger logger = LogManager.getLogger(ProxyHelper.class);

    /**
     * The search for the current proxy type, null for {@link ProxyType#none}.
     */
    protected static volatile ProxySearch proxySearch = createProxySearch(ProxyType.automatic);

    /**
     * Also holds Proxy.NO_PROXY results, so a host without a proxy is not searched again either.
     */
    protected static final Map<String, Proxy> detectedProxies = Collections.synchronizedMap(new HashMap<>());

    public static void createEventListener() {
        EventBus.get().addEventListener(ProxyTypeChangedEvent.class, EventBus.ExecutionContext.IMMEDIATE, (event) -> {
            ProxyType proxyType = ((ProxyTypeChangedEvent) event).getProxyType();
            logger.info("Proxy type changed to {}", proxyType);
            proxySearch = createProxySearch(proxyType);
            // Cleared so that every host is detected again with the new search.
            detectedProxies.clear();
        });
    }

    protected static ProxySearch createProxySearch(ProxyType proxyType) {
        // A null type counts as none: getProxy then gives Proxy.NO_PROXY.
        if (proxyType == null || ProxyType.none.equals(proxyType)) {
            return null;
        }
        ProxySearch search = new ProxySearch();
        // automatic searches the OS settings first, then the Firefox profile
        if (!ProxyType.firefox.equals(proxyType)) {
            search.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
            search.addStrategy(ProxySearch.Strategy.ENV_VAR);
        }
        if (!ProxyType.os.equals(proxyType)) {
            search.addStrategy(ProxySearch.Strategy.FIREFOX);
        }
        return search;
    }

    public static Proxy getProxy(String url) {
        try {
            String key = Helper.getURLTillHostAndPort(url);
            Proxy proxy = detectedProxies.get(key);
            if (proxy == null) {
                proxy = Proxy.NO_PROXY;
                // Read once, so a concurrent type change cannot swap the search between the null
                // check and its use.
                ProxySearch search = proxySearch;
                ProxySelector selector = search == null ? null : search.getProxySelector();
                if (selector != null) {
                    List<Proxy> proxies = selector.select(new URI(url));
                    if (!proxies.isEmpty()) {
                        // Only the first proxy the selector offers is used.
                        proxy = proxies.get(0);
                    }
                }
                logger.info("Detected proxy for {}: {}", key, proxy);
                detectedProxies.put(key, proxy);
            }
            return proxy;
        } catch (Exception e) {
            logger.error("Error detecting proxy for {}", url, e);
            return Proxy.NO_PROXY;
        }
    }

    public static void removeDetectedProxyFromCache(String url) {
        if (url != null) {
            detectedProxies.remove(Helper.getURLTillHostAndPort(url));
        }
    }
}
