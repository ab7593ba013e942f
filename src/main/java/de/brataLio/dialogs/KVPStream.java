/*
 * Parses key-value lines from a text stream lazily, reading only as far as needed to find a
 * requested key and caching every pair seen on the way.
 */
package de.brataLio.dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class KVPStream {
    protected BufferedReader reader;
    protected Map<String, String> kvps = new HashMap();

    /**
     * Bytes are decoded with the platform default charset.
     */
    public KVPStream(InputStream inputStream) {
        this.reader = new BufferedReader(new InputStreamReader(inputStream));
    }

    /**
     * Answers from the cache when possible. Otherwise it blocks reading lines, skips lines without
     * the separator and stores each pair, with later duplicate keys overwriting earlier ones,
     * until the key appears. It returns null at end of stream.
     */
    public String get(String name) throws IOException {
        if (this.kvps.containsKey(name)) {
            return this.kvps.get(name);
        } else {
            String line;
            int idx;
            while((line = this.reader.readLine()) != null) {
                // Splits at the first separator, so a value may contain further separators.
                if ((idx = line.indexOf(61)) != -1) {
                    String kn = line.substring(0, idx);
                    String kv = line.substring(idx + 1);
                    this.kvps.put(kn, kv);
                    if (name.equals(kn)) {
                        return kv;
                    }
                }
            }

            return null;
        }
    }
}
