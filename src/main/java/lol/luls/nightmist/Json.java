/*
 * Small helpers over org.json that build, parse, read and copy objects, rethrowing any exception
 * unchanged so callers need no try blocks.
 */
package lol.luls.nightmist;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Json
{
    private Json() {}
    /**
     * Reads arguments as key, value pairs; an odd count fails on the last key.
     */
    public static JSONObject obj(Object... values) { try { JSONObject out = new JSONObject(); for (int i = 0; i < values.length; i += 2) out.put(String.valueOf(values[i]), values[i + 1]); return out; } catch (Throwable e) { throw sneakyThrow(e); } }
    public static JSONObject parse(String text) { try { return new JSONObject(text); } catch (Throwable e) { throw sneakyThrow(e); } }
    /**
     * Returns a new empty array when the key is missing or not an array.
     */
    public static JSONArray array(JSONObject owner, String key) { JSONArray value = owner.optJSONArray(key); return value == null ? new JSONArray() : value; }
    /**
     * Copies by serializing and reparsing, so nested changes to the copy leave the source
     * untouched.
     */
    public static JSONObject copy(JSONObject value) { return parse(value.toString()); }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
}
