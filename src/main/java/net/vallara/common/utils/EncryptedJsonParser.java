/*
 * Turns a byte stream into plain Java values: maps for objects, lists for arrays, and Integer,
 * Double, Boolean or String for leaves. A stream that starts with a fixed seven-byte header has
 * that header dropped, and the rest is run through AES decryption and then zlib inflation. Any
 * other stream is parsed as it is, header bytes included. Nulls and unparseable numbers are
 * dropped from objects and arrays. A read or parse failure makes readStream return null, which
 * parse turns into an empty map.
 */
package net.vallara.common.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Parses JSON from a stream. A stream that starts with the header
 * is decrypted and then inflated before parsing.
 */
public final class EncryptedJsonParser {

    /**
     * Compared byte for byte against the first seven bytes read from each stream.
     */
    private static byte[] header = new byte[]{'A', 'C', 'B', 'J', 'A', 1, 0};

    private static Object readStream(InputStream stream) {
        byte[] header = new byte[EncryptedJsonParser.header.length];
        InputStream inputStream;
        try {
            stream.read(header);
        } catch (IOException e) {
            return null;
        }
        // On a match the header is consumed and not parsed. Decrypt must wrap the stream before
        // inflate does, because the order shows the data was compressed first and encrypted after.
        if (arrayEquals(header, EncryptedJsonParser.header)) {
            stream = decrypt(stream);
            stream = inflate(stream);
            inputStream = stream;
        } else {
            // put the bytes already read back in front of the stream
            ByteArrayInputStream headerStream = new ByteArrayInputStream(header);
            inputStream = new SequenceInputStream(headerStream, stream);
        }

        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            return readValue(reader);
        } catch (UnsupportedEncodingException ignore) {
            return null;
        } catch (IOException ignore) {
            return null;
        } catch (JsonTokenException e) {
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns a map: a top-level array, a scalar or a read failure yields a new empty
     * LinkedHashMap.
     */
    public static Map<String, Object> parse(InputStream stream) {
        Object json = readStream(stream);
        if (json == null || !(json instanceof Map)) {
            json = new LinkedHashMap<String, Object>();
        }
        return (Map) json;
    }

    /**
     * LinkedHashMap keeps keys in document order. A key whose value reads as null is left out, and
     * a repeated key keeps its last value.
     */
    private static Map readObject(JsonReader reader) throws IOException, JsonTokenException {
        Map map = new LinkedHashMap<String, Object>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            Object value = readValue(reader);
            if (value != null) {
                map.put(name, value);
            }
        }
        reader.endObject();

        return map;
    }

    private static Object readValue(JsonReader reader) throws IOException, JsonTokenException {
        JsonToken token = reader.peek();
        Object object;
        switch (token) {
            case BEGIN_OBJECT:
                object = readObject(reader);
                break;
            case BEGIN_ARRAY:
                object = readArray(reader);
                break;
            case BOOLEAN:
                object = reader.nextBoolean();
                break;
            // Integer is tried first, then Double: 42 becomes Integer 42, 3000000000 overflows int
            // and becomes Double 3.0E9, and 1.5 becomes Double 1.5. Text that neither accepts
            // becomes null and is dropped by the caller.
            case NUMBER:
                String tmp = reader.nextString();
                try {
                    object = Integer.parseInt(tmp);
                } catch (NumberFormatException e1) {
                    try {
                        object = Double.parseDouble(tmp);
                    } catch (NumberFormatException e2) {
                        object = null;
                    }
                }

                break;
            case STRING:
                object = reader.nextString();
                break;
            case NULL:
                // A null is skipped like an unreadable number: callers leave out null values.
                reader.nextNull();
                object = null;
                break;
            // Reached for END_OBJECT, END_ARRAY, NAME or END_DOCUMENT tokens, none of which starts
            // a value; readStream turns the exception into null.
            default:
                throw new JsonTokenException("Invalid jsonToke : " + token);
        }

        return object;
    }

    private static List readArray(JsonReader reader) throws IOException, JsonTokenException {
        List list = new ArrayList<Object>();
        reader.beginArray();
        while (reader.hasNext()) {
            Object value = readValue(reader);
            if (value != null) {
                list.add(value);
            }
        }
        reader.endArray();

        return list;
    }

    private static class JsonTokenException extends Exception {
        JsonTokenException(String message) {
            super(message);
        }
    }

    /**
     * Lengths must match first, then each position. The header buffer is always allocated at the
     * constant's length, so only its contents decide.
     */
    private static boolean arrayEquals(byte[] array, byte[] value) {
        if (array.length != value.length) return false;

        for (int i = 0; i < value.length; i++) {
            if (array[i] != value[i]) return false;
        }

        return true;
    }

    /**
     * ECB mode needs no IV, so decryption can start on the first byte after the header. The key is
     * built from the four 4-character quarters of the literal, placed in the order 2, 1, 4, 3 to
     * give 16 characters. Any setup error yields null, which inflate passes through unchanged.
     */
    private static InputStream decrypt(InputStream stream) {
        if (stream == null) {
            return null;
        }
        StringBuilder key = new StringBuilder()
                .append("Iu[Ki}96TZp]pri/".subSequence(4, 8))
                .append("Iu[Ki}96TZp]pri/".subSequence(0, 4))
                .append("Iu[Ki}96TZp]pri/".subSequence(12, 16))
                .append("Iu[Ki}96TZp]pri/".subSequence(8, 12));
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.toString().getBytes("UTF-8"), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            stream = new CipherInputStream(stream, cipher);
            return stream;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the default Inflater, which expects zlib-wrapped deflate data. Bytes are decompressed
     * lazily as the JSON reader pulls them.
     */
    private static InputStream inflate(InputStream stream) {
        if (stream == null) {
            return null;
        }
        Inflater decompresser = new Inflater();
        stream = new InflaterInputStream(stream, decompresser);
        return stream;
    }
}
