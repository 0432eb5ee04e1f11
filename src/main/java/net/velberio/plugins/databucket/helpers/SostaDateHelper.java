/*
 * Gson adapter that turns joda DateTime values into ISO-8601 text and back. It keeps the offset in
 * both directions, so a stored date reads back with the zone it was written with.
 */
package net.velberio.plugins.databucket.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Adapter Gson per le date joda: legge e scrive stringhe ISO-8601. La data letta mantiene
 * l'offset indicato nella stringa. Gson lascia null un valore JSON null.
 */
public class SostaDateHelper implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    /**
     * Prints the instant in the given zone, always with milliseconds: 2026-12-15T10:00+01:00
     * printed for UTC gives 2026-12-15T09:00:00.000Z.
     */
    public static String toISO8601(DateTime dateTime, DateTimeZone zone) {
        return ISODateTimeFormat.dateTime().withZone(zone).print(dateTime);
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // withOffsetParsed keeps the offset written in the text instead of converting to the
        // default zone.
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(json.getAsString());
    }

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(toISO8601(src, src.getZone()));
    }
}
