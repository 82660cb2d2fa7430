/*
 * Checks two ways configuration is read. Path lookups go through ConfigManager and
 * RemoteConfigKeys on the bundled config, with defaults for missing or mistyped entries.
 * EncryptedJsonParser reads raw bytes. It is given plain JSON and the same JSON deflated,
 * AES-encrypted and prefixed with a header, and both must produce equal maps.
 */
package net.vallara.common.utils;

import static org.junit.Assert.*;

import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.storage.RemoteConfigKeys;

import java.io.*;
import java.util.*;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    private static Map<String, Object> parse(byte[] bytes) {
        return EncryptedJsonParser.parse(new ByteArrayInputStream(bytes));
    }

    @Test
    public void bundledConfigIsReadByPath() {
        assertEquals("http://127.0.0.1:8719/", RemoteConfigKeys.getIpLocaleServerUrl());
        assertEquals("standin-iplocale-key", RemoteConfigKeys.getIpLocaleKey());
        assertEquals("remoteconfig_standin-sig-key", RemoteConfigKeys.getServerSigKeyName());
        String[] theme = {"Application", "CurrentTheme", "ThemeName"};
        assertEquals("Dark Knight Theme", ConfigManager.getString(theme));
        // A missing path returns the given default.
        assertEquals("d", ConfigManager.getString("d", new String[]{"Application", "None"}));
        assertEquals(3000, ConfigManager.getInteger(7, new String[]{"Application", "CurrentTheme", "LaunchDelayTime"}));
        // ThemeName holds a string, so getInteger falls back to the default 7.
        assertEquals(7, ConfigManager.getInteger(7, theme));
        assertEquals(7, ConfigManager.getInteger(7, new String[]{"None"}));
        assertTrue(ConfigManager.getBoolean(false, new String[]{"libCommons", "Analytics", "EnableFlurryEventStore"}));
        assertTrue(ConfigManager.getBoolean(true, new String[]{"libCommons", "None"}));
        assertEquals(4, ConfigManager.getList("Application", "RecommendThemes").size());
        // A missing list comes back empty, not null.
        assertTrue(ConfigManager.getList("Application", "None").isEmpty());
    }

    @Test
    public void parsesPlainAndHeaderMarkedJson() throws Exception {
        String json = "{\"i\":3,\"d\":1.5,\"a\":[1,true],\"o\":{\"k\":2,\"n\":null}}";
        Map<String, Object> plain = parse(json.getBytes("UTF-8"));
        assertEquals(Integer.valueOf(3), plain.get("i"));
        assertEquals(Double.valueOf(1.5), plain.get("d"));
        // Integers stay Integer and decimals become Double, inside lists as well.
        assertEquals(Arrays.asList(1, true), plain.get("a"));
        // The null-valued key "n" is absent from the parsed object, so it equals a map holding
        // only "k".
        assertEquals(Collections.singletonMap("k", 2), plain.get("o"));
        // A top-level array yields an empty map.
        assertTrue(parse("[1,2]".getBytes()).isEmpty());

        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
            out.write(json.getBytes("UTF-8"));
        }
        String k = "Iu[Ki}96TZp]pri/";
        // Swaps the key's four-character quarters pairwise; the final assertion passes only if the
        // result matches the key the parser decrypts with.
        k = k.substring(4, 8) + k.substring(0, 4) + k.substring(12, 16) + k.substring(8, 12);
        // PKCS5 padding gives the same bytes as the parser's PKCS7 for AES.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k.getBytes("UTF-8"), "AES"));
        ByteArrayOutputStream marked = new ByteArrayOutputStream();
        // These header bytes go before the cipher text, and the parser treats input with this
        // prefix as encrypted and compressed.
        marked.write(new byte[]{'A', 'C', 'B', 'J', 'A', 1, 0});
        marked.write(cipher.doFinal(deflated.toByteArray()));
        // Decrypting and then inflating must give the same map as the plain parse.
        assertEquals(plain, parse(marked.toByteArray()));
    }
}
