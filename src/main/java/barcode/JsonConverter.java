/*
 * Converts ordinary Java values into values that org.json can hold, recursing through collections,
 * arrays and maps. null and existing JSON objects or arrays pass through unchanged. Boxed
 * primitives and strings are returned as they are. Any other class from a java. package becomes
 * its toString text: a java.math.BigDecimal of 1.5 becomes "1.5". Every remaining type, and any
 * conversion that throws, yields null after the stack trace is printed.
 */
package barcode;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConverter {

    public static Object toJsonValue(Object obj) {
        if (obj == null) {
            return null;
        }

        if (obj instanceof JSONArray || obj instanceof JSONObject) {
            return obj;
        }

        try {
            if (obj instanceof Collection) {
                Collection collection = (Collection) obj;
                JSONArray jsonArray = new JSONArray();
                for (Object item : collection) {
                    jsonArray.put(toJsonValue(item));
                }
                return jsonArray;
            }

            if (obj.getClass().isArray()) {
                return arrayToJson(obj);
            }

            if (obj instanceof Map) {
                return mapToJson((Map) obj);
            }

            if (obj instanceof Boolean ||
                    obj instanceof Byte ||
                    obj instanceof Character ||
                    obj instanceof Double ||
                    obj instanceof Float ||
                    obj instanceof Integer ||
                    obj instanceof Long ||
                    obj instanceof Short ||
                    obj instanceof String) {

                return obj;
            }

            if (obj.getClass().getPackage().getName().startsWith("java.")) {
                return obj.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses reflection so primitive arrays work too: int[]{1, 2} is read as boxed Integers and
     * becomes [1,2]. Each element goes back through toJsonValue.
     */
    public static JSONArray arrayToJson(Object array) throws JSONException {
        if (!array.getClass().isArray())
            throw new JSONException("Not a primitive data: " + array.getClass());
        final int length = Array.getLength(array);
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < length; ++i) {
            jsonArray.put(toJsonValue(Array.get(array, i)));
        }

        return jsonArray;
    }

    /**
     * Keys must be Strings, otherwise the cast throws ClassCastException, and a null key throws
     * NullPointerException. A value that converts to null leaves no entry, because JSONObject.put
     * with null removes the name. An entry whose put throws, such as a non-finite double, is
     * printed and skipped.
     */
    public static JSONObject mapToJson(Map<?, ?> m) {
        JSONObject result = new JSONObject();
        Map map = m;
        for (Object obj : map.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException("key == null");
            }
            try {
                result.put(key, toJsonValue(entry.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
