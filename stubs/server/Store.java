// Stand-in for the app's server: the data store of server.StandInServer, seeded from stubs/server/seed.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rows kept per kind (a table name or a record kind like "logins"). Every row carries a hidden "_v", the
 * store version at its last change; the tables named under "tables" in the seed are the ones sync serves.
 */
public class Store {
	public final JsonObject seed;
	final Map<String, List<JsonObject>> kinds = new LinkedHashMap<>();
	final Set<String> synced = new LinkedHashSet<>();
	final Map<String, Integer> versions = new LinkedHashMap<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();
	/** Versions start at the start time in seconds, so that versions a device got from an earlier run are all older. */
	public final int base = (int) (System.currentTimeMillis() / 1000);
	int counter = base;

	public Store(Path seedFile) throws IOException {
		seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
		resolveDates(seed);
		JsonObject tables = seed.getAsJsonObject("tables");
		for (String name : tables.keySet()) {
			synced.add(name);
			for (JsonElement e : tables.getAsJsonArray(name))
				insert(name, withFiles(e.getAsJsonObject().deepCopy(), seedFile));
		}
		JsonObject records = seed.has("records") ? seed.getAsJsonObject("records") : new JsonObject();
		for (String name : records.keySet())
			for (JsonElement e : records.getAsJsonArray(name))
				insert(name, e.getAsJsonObject().deepCopy());
		JsonObject f = seed.has("files") ? seed.getAsJsonObject("files") : new JsonObject();
		for (String name : f.keySet())
			files.put(name, Base64.getDecoder().decode(f.get(name).getAsString()));
	}

	/** The seed path: system property standin.seed, else stubs/server/seed.json under the working directory. */
	public static Path defaultSeed() {
		return Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json"));
	}

	/** A value "$file:printer.lua" becomes the text of that file beside the seed. */
	static JsonObject withFiles(JsonObject row, Path seedFile) throws IOException {
		for (String k : row.keySet())
			if (row.get(k).isJsonPrimitive() && row.get(k).getAsString().startsWith("$file:"))
				row.addProperty(k, new String(Files.readAllBytes(seedFile.resolveSibling(row.get(k).getAsString().substring(6))), StandardCharsets.UTF_8));
		return row;
	}

	/** "$now", "$now+3600" (epoch seconds) and "$today-2" (local midnight, days) become numbers. */
	static void resolveDates(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			for (String k : new ArrayList<>(o.keySet())) {
				JsonElement v = o.get(k);
				if (isDate(v))
					o.addProperty(k, dateValue(v.getAsString()));
				else
					resolveDates(v);
			}
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) {
				if (isDate(a.get(i)))
					a.set(i, new JsonPrimitive(dateValue(a.get(i).getAsString())));
				else
					resolveDates(a.get(i));
			}
		}
	}

	static boolean isDate(JsonElement v) {
		return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().matches("\\$(now|today)([+-]\\d+)?");
	}

	static long dateValue(String s) {
		long n = s.length() > 6 && s.startsWith("$today") ? Long.parseLong(s.substring(6).replace("+", "")) : s.length() > 4 && s.startsWith("$now") ? Long.parseLong(s.substring(4).replace("+", "")) : 0;
		if (s.startsWith("$now"))
			return System.currentTimeMillis() / 1000 + n;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000 + n * 86400;
	}

	public synchronized List<JsonObject> rows(String kind) {
		return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	/** Copies of the rows of a kind, without the store's own "_v". */
	public synchronized List<JsonObject> stored(String kind) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : rows(kind)) {
			JsonObject c = r.deepCopy();
			c.remove("_v");
			out.add(c);
		}
		return out;
	}

	public synchronized JsonObject insert(String kind, JsonObject row) {
		rows(kind).add(row);
		touch(kind, row);
		return row;
	}

	/** Marks a row changed, so the next sync serves it again. */
	public synchronized void touch(String kind, JsonObject row) {
		row.addProperty("_v", ++counter);
		versions.put(kind, counter);
	}

	public synchronized int version(String kind) {
		return versions.getOrDefault(kind, 0);
	}

	/** One past the highest "id" of the kind, at least 1000 so that new ids never meet seeded ones. */
	public synchronized int nextId(String kind) {
		int max = 999;
		for (JsonObject r : rows(kind))
			if (r.has("id") && !r.get("id").isJsonNull())
				max = Math.max(max, r.get("id").getAsInt());
		return max + 1;
	}

	/** The first row whose fields equal the given key/value pairs (compared as text). */
	public synchronized JsonObject find(String kind, String... keyValues) {
		List<JsonObject> l = findAll(kind, keyValues);
		return l.isEmpty() ? null : l.get(0);
	}

	public synchronized List<JsonObject> findAll(String kind, String... keyValues) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : rows(kind)) {
			boolean ok = true;
			for (int i = 0; i < keyValues.length; i += 2)
				ok &= keyValues[i + 1] != null && keyValues[i + 1].equalsIgnoreCase(str(r, keyValues[i]));
			if (ok)
				out.add(r);
		}
		return out;
	}

	public synchronized void putFile(String name, byte[] data) {
		files.put(name, data);
	}

	/** A stored file by its path under /files/, else by its base name. */
	public synchronized byte[] file(String path) {
		if (files.containsKey(path))
			return files.get(path);
		String base = path.substring(path.lastIndexOf('/') + 1);
		for (Map.Entry<String, byte[]> e : files.entrySet())
			if (e.getKey().equals(base) || e.getKey().endsWith("/" + base))
				return e.getValue();
		return null;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}
}
