/*
 * Lets Gson turn a Date into a bare JSON number of milliseconds since the epoch, and back again,
 * instead of a formatted date string.
 */
package com.taltarex.companion;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapter writing and reading a Date as milliseconds since the epoch.
 */
public class UnixDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	@Override
	public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(date.getTime());
	}

	@Override
	public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		// The number is read back as the same millisecond count that serialize writes, so a round
		// trip gives an equal Date.
		return new Date(json.getAsLong());
	}
}
