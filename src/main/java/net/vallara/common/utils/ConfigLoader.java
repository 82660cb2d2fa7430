/*
 * Opens a named asset and hands the stream to EncryptedJsonParser, closing the stream afterwards
 * whether parsing succeeds or not. An IOException from opening or parsing is logged and turned
 * into an empty map, so I/O failure gives callers a map rather than an exception.
 */
package net.vallara.common.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigLoader {
    /**
     * Parses a config asset, plain or header-marked; a missing asset gives an empty map.
     */
    public static Map<String, Object> loadFromAssets(AssetManager assets, String name) {
        InputStream inputStream = null;
        try {
            inputStream = assets.open(name);
            return EncryptedJsonParser.parse(inputStream);
        } catch (IOException e) {
            Logger.error("ConfigLoader", "cannot open " + name + ": " + e);
            return new LinkedHashMap<>();
        } finally {
            if (inputStream != null) {
                try {
                    // A failure to close is swallowed, so it cannot replace the parsed result or
                    // the empty map.
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
