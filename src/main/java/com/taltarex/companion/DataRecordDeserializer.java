/*
 * Builds a DataRecord from a Gson JSON object by copying its two boolean flags and appending the
 * dataPoints array, which the context deserializes as DataPoint[]. deserialize only delegates to
 * parseRecord.
 */
package com.taltarex.companion;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;

public class DataRecordDeserializer implements JsonDeserializer<DataRecord> {
    @Override
    public DataRecord deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return parseRecord(json, typeOfT, context);
    }

    public DataRecord parseRecord(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        DataRecord result = new DataRecord();
        // All three keys are required: an absent key makes get return null, and the call made on
        // that null throws.
        result.setHrPresent(json.getAsJsonObject().get("hrPresent").getAsBoolean());
        result.setPacePresent(json.getAsJsonObject().get("pacePresent").getAsBoolean());
        result.getDataPoints().addAll(Arrays.asList(context.<DataPoint[]>deserialize(json.getAsJsonObject().get("dataPoints"),
                DataPoint[].class))
        );
        return result;
    }
}
