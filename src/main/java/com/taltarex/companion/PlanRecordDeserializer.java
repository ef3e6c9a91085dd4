/*
 * Gson deserializer that builds a fresh PlanRecord from the JSON object's "locations" array alone,
 * reading it as RecordedLocation values and appending them to the record's location list. All
 * other record fields keep PlanRecord's defaults.
 */
package com.taltarex.companion;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Arrays;

public class PlanRecordDeserializer implements JsonDeserializer<PlanRecord> {

	public PlanRecord deserializeRecord(JsonElement json, Type type,
			JsonDeserializationContext context) {
		JsonObject j = json.getAsJsonObject();
		PlanRecord record = new PlanRecord();

		RecordedLocation[] locs = context.deserialize(j.get("locations"),
				RecordedLocation[].class);

		record.getLocations().addAll(Arrays.asList(locs));

		return record;
	}

	@Override
	public PlanRecord deserialize(JsonElement json, Type type,
			JsonDeserializationContext context) {
		return this.deserializeRecord(json, type, context);
	}

}
