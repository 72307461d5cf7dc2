/*
 * Validates a Gson JSON tree against a parsed schema object and returns every problem found as a
 * path-prefixed message instead of stopping at the first one. validate starts the recursion at
 * "$", and check applies each keyword to one node before descending into object properties and
 * array items with extended paths such as "$.kits[2].name".
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Just enough JSON Schema validation for a small, fixed schema grammar:
 * type, enum, pattern (regex find), minimum/maximum, properties,
 * additionalProperties:false, items.
 */
final class MiniSchema {
	private MiniSchema() {}

	static JsonObject parse(String schemaText) {
		return JsonParser.parseString(schemaText).getAsJsonObject();
	}

	/**
	 * An empty list means the node conforms; messages appear in traversal order.
	 */
	static List<String> validate(JsonElement node, JsonObject schema) {
		List<String> errs = new ArrayList<>();
		check(node, schema, "$", errs);
		return errs;
	}

	private static void check(JsonElement node, JsonObject s, String path, List<String> errs) {
		// A type mismatch returns at once, so no other keyword reports on a node of the wrong
		// kind.
		if (s.has("type") && !typeOk(node, s.get("type").getAsString())) {
			errs.add(path + ": expected " + s.get("type").getAsString());
			return;
		}
		if (s.has("enum") && node.isJsonPrimitive()) {
			boolean found = false;
			// Gson compares elements by value, so 1 and "1" are different enum entries.
			for (JsonElement e : s.getAsJsonArray("enum")) if (e.equals(node)) found = true;
			if (!found) errs.add(path + ": not one of " + s.get("enum"));
		}
		if (node.isJsonPrimitive()) {
			JsonPrimitive p = node.getAsJsonPrimitive();
			if (p.isString() && s.has("pattern")) {
				// find() does not anchor, so pattern "ab" accepts "xaby"; the pattern is
				// recompiled on every check.
				if (!Pattern.compile(s.get("pattern").getAsString()).matcher(p.getAsString()).find()) {
					errs.add(path + ": does not match " + s.get("pattern").getAsString());
				}
			}
			if (p.isNumber()) {
				double v = p.getAsDouble();
				if (s.has("minimum") && v < s.get("minimum").getAsDouble()) {
					errs.add(path + ": below minimum " + s.get("minimum").getAsString());
				}
				if (s.has("maximum") && v > s.get("maximum").getAsDouble()) {
					errs.add(path + ": above maximum " + s.get("maximum").getAsString());
				}
			}
		}
		if (node.isJsonObject() && s.has("properties")) {
			JsonObject props = s.getAsJsonObject("properties");
			// Only keys present in the node are visited, so a property missing from the node is
			// never reported.
			for (Map.Entry<String, JsonElement> e : node.getAsJsonObject().entrySet()) {
				if (props.has(e.getKey())) {
					check(e.getValue(), props.getAsJsonObject(e.getKey()), path + "." + e.getKey(), errs);
				} else if (s.has("additionalProperties") && !s.get("additionalProperties").getAsBoolean()) {
					errs.add(path + "." + e.getKey() + ": unknown key");
				}
			}
		}
		if (node.isJsonArray() && s.has("items")) {
			JsonArray arr = node.getAsJsonArray();
			JsonObject items = s.getAsJsonObject("items");
			for (int i = 0; i < arr.size(); i++) {
				check(arr.get(i), items, path + "[" + i + "]", errs);
			}
		}
	}

	private static boolean typeOk(JsonElement n, String type) {
		return switch (type) {
			case "object" -> n.isJsonObject();
			case "array" -> n.isJsonArray();
			case "string" -> n.isJsonPrimitive() && n.getAsJsonPrimitive().isString();
			case "boolean" -> n.isJsonPrimitive() && n.getAsJsonPrimitive().isBoolean();
			case "number" -> n.isJsonPrimitive() && n.getAsJsonPrimitive().isNumber();
			case "integer" -> {
				if (!n.isJsonPrimitive() || !n.getAsJsonPrimitive().isNumber()) yield false;
				double v = n.getAsDouble();
				// 3.0 passes as an integer while 3.5 does not.
				yield v == Math.rint(v);
			}
			// An unrecognised type name accepts any node.
			default -> true;
		};
	}
}
