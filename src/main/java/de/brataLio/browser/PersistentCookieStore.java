package de.brataLio.browser;

import com.google.common.base.Joiner;
import com.google.gson.stream.JsonReader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// CookieStore implementation with persistence
// Only persistent, non-expired cookies are written to disk

public class PersistentCookieStore implements CookieStore {

    protected static Logger logger = LogManager.getLogger(PersistentCookieStore.class);

    /**
     * Named subclasses give Gson a concrete generic type, so fromJson builds HttpCookie lists
     * instead of plain maps.
     */
    @SuppressWarnings("serial")
	static class CookieMap extends HashMap<String, CookieList> {
    }

    @SuppressWarnings("serial")
	static class CookieList extends ArrayList<HttpCookie> {
    }

    protected Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    protected Path storageFile;
    // registry by host name
    protected CookieMap cookieMap;

    // delayed write, but make sure we write it
    protected Timer saveTimer;

    // true if both are the same reference or path starts with prefix at a path boundary
    private boolean pathMatches(String path, String prefix) {
        // Compares references first, so two nulls also count as a match.
        if (path == prefix) {
            return true;
        } else if (path == null || prefix == null) {
            // trivial case
            return false;
        } else if (path.startsWith(prefix)
                && (path.length() == prefix.length() || path.charAt(prefix.length()) == '/')) {
            return true;
        }
        return false;
    }

    protected synchronized void internalSaveToDisk() {
        // Every write rewrites the whole file from the current in-memory map.
        try (OutputStream fos = Files.newOutputStream(storageFile, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE)) {
            CookieMap m = new CookieMap();
            // filter Cookies with max-age == persistent cookie
            for (Map.Entry<String, CookieList> entry : cookieMap.entrySet()) {
                for (HttpCookie httpCookie : entry.getValue()) {
                    // A max-age of -1 marks a session cookie. Session and expired cookies stay
                    // only in memory and never reach the file.
                    if (httpCookie.getMaxAge() > -1 && !httpCookie.hasExpired()) {
                        CookieList cookieList = m.get(entry.getKey());
                        if (cookieList == null) {
                            cookieList = new CookieList();
                            m.put(entry.getKey(), cookieList);
                        }
                        cookieList.add(httpCookie);
                    }
                }
            }
            fos.write(gson.toJson(m).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable e) {
            LogManager.getLogger(getClass()).error("Error writing PersistentCookieStore", e);
        }

    }

    // stop any scheduled writes
    protected synchronized void cancelSaveTimer() {
        if (saveTimer != null) {
            saveTimer.cancel();
            saveTimer = null;
        }
    }

    // only schedule one
    protected synchronized  void startSaveTimer() {
        if (saveTimer == null) {
            // Daemon thread, so a pending write does not keep the JVM running.
            final Timer timer = new Timer("PersistentCookieStoreWriterThread", true);
            saveTimer = timer;
            // Only one write is pending at a time. All changes within the 1000 ms delay land in
            // that single write.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cleared before writing, so a change made during the write schedules a new
                    // timer.
                    synchronized (PersistentCookieStore.this) {
                        timer.cancel();
                        if (saveTimer == timer) {
                            saveTimer = null; // reusable
                        }
                    }
                    internalSaveToDisk();
                }
            }, 1000);
        }
    }

    protected void saveToDisk(boolean immediate) {
        if (immediate) {
            // Drops any pending delayed write before writing at once.
            cancelSaveTimer();
            internalSaveToDisk();
        } else {
            startSaveTimer();
        }
    }


    // Constructor - stores cookies in JSON file, and loads again as needed
    public PersistentCookieStore(Path storageFile) {
        this.storageFile = storageFile;
        try (JsonReader r = new JsonReader(Files.newBufferedReader(storageFile, StandardCharsets.UTF_8))) {
            // Lenient parsing also accepts JSON that strict mode rejects. A missing file is
            // expected, and any other read error leaves the store empty.
            r.setLenient(true);
            cookieMap = (CookieMap) gson.fromJson(r, TypeToken.get((Type) CookieMap.class));
        } catch (NoSuchFileException e) {
            LogManager.getLogger(getClass()).debug("Not reading from disk, because file {} does not exist.", storageFile);
        } catch (Throwable e) {
            LogManager.getLogger(getClass()).error("Error reading PersistentCookieStore", e);
        }
        // Covers a missing file, a read error and a file whose content parses to null.
        if (cookieMap == null) {
            cookieMap = new CookieMap();
        }
    }

	/*
      Cookies are stored under a key made of the URI host and the path
      minus its last element.
    */

    protected CookieList getJarOfURI(URI uri, HttpCookie cookie, boolean create) {
        // The key is the host plus a directory path. For host "h" and cookie path "/a/b/c", the
        // key is "h/a/b".
        String key;
        if (cookie == null) {
            key = getKeyFromURI(uri);
        } else {
            key = getKeyFromURI(uri, cookie);
        }

        for (Map.Entry<String, CookieList> entry : cookieMap.entrySet()) {
            // The first stored key that is a prefix of this key wins. HashMap order decides which
            // one when several keys qualify.
            if (pathMatches(key, entry.getKey())) {
                // doing an equals match can miss subtle variations in path, so we do a subset match
                return entry.getValue();
            }
        }
        // Only add creates a jar. Lookups and removals get null for an unknown key.
        if (create) {
            CookieList c = new CookieList();
            cookieMap.put(key, c);
            return c;
        } else {
            return null;
        }
    }

    // For uri, inspect host and path elements.
    protected String getKeyFromURI(URI uri) {
        // path interpreted here to be one directory element removed from end
        // EG: url path /path/subpath/name.jsp corresponds to key path /path/subpath
        String path = uri.getPath();
        // A path without a '/' gives the bare host. For "/x/y/z.jsp" the key is host +
        // "/x/y".
        int i = path.lastIndexOf('/');
        return uri.getHost() + (i < 0 ? "" : path.substring(0, i));
    }

    protected String getKeyFromURI(URI uri, HttpCookie cookie) {
        // path directly supplied in cookie itself as the path
        String path = cookie.getPath();
        // A cookie path of "/" gives the bare host, which prefix-matches every key of that host.
        return uri.getHost() + path.substring(0, path.lastIndexOf('/'));
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        logger.debug("Adding cookie for URI {} {}", getKeyFromURI(uri, cookie), cookie);
        // A cookie with the same name in the jar is replaced. The new cookie goes to the end of
        // the list.
        List<HttpCookie> cookies = getJarOfURI(uri, cookie, true);
        for (Iterator<HttpCookie> it = cookies.iterator(); it.hasNext(); ) {
            // remove this cookie if it exists
            HttpCookie simile = it.next();
            if (simile.getName().equals(cookie.getName())) {
                it.remove();
            }
        }
        cookies.add(cookie);
        saveToDisk(false);
    }

    /**
     * Drops the last path segment, so "/a/b" becomes "/a". Returns null once only one segment is
     * left, as in "/a" or "/".
     */
    protected URI getParentURI(URI uri) {
        String path = uri.getPath();
        int i = path.lastIndexOf('/');
        if (i > 0) {
            String newPath = path.substring(0, i);
            try {
                return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
                        uri.getPort(), newPath,
                        uri.getQuery(), uri.getFragment());
            } catch (URISyntaxException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        // start with parents (recursively) as a starting point for this set
        List<HttpCookie> result;
        URI parent = getParentURI(uri);
        if (parent != null) {
            // Ancestors are collected first, so their cookies come before this level's. Each call
            // returns a new list, so adding to it is fine.
            result = get(parent);
        } else {
            result = new ArrayList<HttpCookie>();
        }
        List<HttpCookie> cookies = getJarOfURI(uri, null, false);
        if (cookies != null) {
            // A parent's lookup can reach the same jar (its key prefix-matches), so cookies it already gave are not added again.
            for (HttpCookie cookie : cookies) {
                if (!result.contains(cookie)) {
                    result.add(cookie);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Getting cookies for URI {}, returning {} items: {}", getKeyFromURI(uri), cookies.size(),
                        Joiner.on(',').join(cookies));
            }
        } else if (logger.isDebugEnabled()) {
            logger.debug("Getting cookies for URI {}, returning 0 items.", getKeyFromURI(uri));
        }
        return result;

    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        // Includes session cookies, which the file never holds.
        for (List<HttpCookie> s : cookieMap.values()) {
            result.addAll(s);
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        return null;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The log shows the key taken from the URI path, but the jar is looked up by the cookie's
        // own path.
        logger.debug("Removing cookie for URI {} {}", getKeyFromURI(uri), cookie);
        // the cookie just needs to be the same as one we have, whose path
        // matches this uri
        List<HttpCookie> cookies = getJarOfURI(uri, cookie, false);
        if (cookies != null) {
            for (Iterator<HttpCookie> it = cookies.iterator(); it.hasNext(); ) {
                HttpCookie next = it.next();
                // Removes only the first cookie with this name. A write is scheduled only when
                // something was removed.
                if (next.getName().equals(cookie.getName())) {
                    it.remove();
                    saveToDisk(false);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public synchronized boolean removeAll() {
        // The file is emptied on the next delayed write, not at once.
        cookieMap.clear();
        saveToDisk(false);
        return true;
    }

}
