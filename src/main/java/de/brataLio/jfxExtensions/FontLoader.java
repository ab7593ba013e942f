/*
 * Loads bundled font resources as JavaFX fonts through a cache keyed by resource name and size. On
 * a miss, the resource is copied into a file in the system temp directory and then loaded from
 * that file's URI. Cached fonts are held by soft references, so they can be reloaded after memory
 * pressure.
 */
package de.brataLio.jfxExtensions;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.brataLio.DesktopClient;
import de.zalvaRen.ApplicationHelper;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutionException;

import javafx.scene.text.Font;

public class FontLoader {

  /**
   * equals and hashCode use both fields, so one font in two sizes gives two cache entries.
   */
  protected static class NameAndSize {

    String name;
    int size;

    public NameAndSize(String name, int size) {
      this.name = name;
      this.size = size;
    }

    public Path getTmpFile() {
      // The path depends only on the name, for example the application name followed by "
      // FontAwesome.otf", so every size of a font shares one temp file.
      return Paths.get(System.getProperty("java.io.tmpdir"), DesktopClient.getApplicationHelper().getApplicationName() + " " + name);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      result = prime * result + size;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      NameAndSize other = (NameAndSize) obj;
      if (name == null) {
        if (other.name != null) {
          return false;
        }
      } else if (!name.equals(other.name)) {
        return false;
      }
      if (size != other.size) {
        return false;
      }
      return true;
    }

  }

  protected static LoadingCache<NameAndSize, Font> cache = CacheBuilder.newBuilder().concurrencyLevel(1).softValues().build(new CacheLoader<NameAndSize, Font>() {

    @Override
    public Font load(NameAndSize nameAndSize) {
      try {
        Path tmpFile = nameAndSize.getTmpFile();
        String uri = tmpFile.toUri().toASCIIString();
        uri = URLDecoder.decode(uri);
        try {
          // Copies the resource only when no readable file exists, so later loads and later runs
          // reuse the existing file.
          if (!Files.isReadable(tmpFile)) {
            try (InputStream in = ApplicationHelper.ResourceLoader.openStream(nameAndSize.name)) {
              Files.copy(in, tmpFile);
            }
          }
          Font result = Font.loadFont(uri, nameAndSize.size);
          // Font.loadFont signals failure with null, so null becomes an exception carrying the
          // font name and URI.
          if (result == null) {
            throw new Exception("Got null.");
          }
          return result;
        } catch (Exception e) {
          throw new Exception("Could not load font " + nameAndSize.name + " from " + uri, e);
        }
      } catch (Throwable undeclared) {
        // Checked exceptions leave load undeclared. The cache's get reports them to getFontAwesome
        // as an ExecutionException.
        throw rethrow(undeclared);
      }
    }

    /**
     * Throws the given throwable unchecked, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }

  });

  /**
   * Loads the bundled FontAwesome font in the given size.
   */
  public static Font getFontAwesome(int nodeSize) throws ExecutionException {
    // Repeated calls with the same size return the cached Font while its soft reference lives.
    return cache.get(new NameAndSize("FontAwesome.otf", nodeSize));
  }

}
