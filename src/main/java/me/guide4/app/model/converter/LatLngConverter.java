/*
 * Converts Maps LatLng values to and from two-element JSON arrays in longitude, latitude order,
 * the order GeoJSON positions use.
 */
package me.guide4.app.model.converter;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;

public class LatLngConverter implements JsonDeserializer<LatLng>, JsonSerializer<LatLng>{

    @Override
    public JsonElement serialize(
            LatLng src,
            Type typeOfSrc,
            JsonSerializationContext context) {
        // Writes [longitude, latitude] as a JSON array, the form deserialize reads; on
        // JSONException, null is returned.
        JSONArray json = new JSONArray();
        JsonElement array = null;
        try {
            json.put(src.longitude);
            json.put(src.latitude);
            // The org.json array text is parsed again into a Gson element, so LatLng(48.2, 16.4)
            // becomes [16.4,48.2].
            array = new JsonParser().parse(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    @Override
    public LatLng deserialize(final JsonElement json, final Type type,
                              final JsonDeserializationContext context) throws JsonParseException {
        // Expects an array of at least two numbers; a non-array or a shorter array throws instead
        // of returning null. For example, [16.4,48.2] gives latitude 48.2 and longitude 16.4.
        final JsonArray jsonArray = json.getAsJsonArray();

        // Swap lat and long due to geojson standard
        return new LatLng(jsonArray.get(1).getAsDouble(), jsonArray.get(0).getAsDouble());
    }
}
