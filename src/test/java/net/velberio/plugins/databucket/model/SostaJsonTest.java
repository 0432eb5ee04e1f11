/*
 * Checks Sosta's JSON mapping of the service's varied field names, of ISO dates with their
 * offsets, and of the ambiente text, including null and unknown values.
 */
package net.velberio.plugins.databucket.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonParser;

import java.util.List;

import net.velberio.plugins.databucket.helpers.SostaDateHelper;
import net.velberio.plusnetworking.Ambiente;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SostaJsonTest {

    @Test
    public void parsesServiceNamesDatesAndAmbiente() throws Exception {
        // RifVendita and RifSosta, like RiferimentoSosta below, all land in rifVendita;
        // CodParcheggio and CodStallo fill the codice fields.
        List<Sosta> soste = Sosta.JsonHelpers.fromJsonArray(new JSONArray("["
                + "{\"RifVendita\":\"7\",\"CodParcheggio\":\"P1\",\"CodStallo\":\"S2\","
                + "\"DataInizio\":\"2026-12-15T10:00:00+01:00\",\"DataFine\":\"2026-12-15T11:30:00.250Z\","
                + "\"Prolungabile\":true,\"ambiente\":\"STAGE\"},"
                + "{\"RifSosta\":\"8\",\"DataFine\":null,\"ambiente\":\"Mars\"}]"));

        Sosta first = soste.get(0);
        assertEquals("7", first.rifVendita);
        assertEquals("P1", first.codiceParcheggio);
        assertEquals("S2", first.codiceStallo);
        // The +01:00 offset survives parsing; this matters because DateTime equality compares the
        // zone as well as the instant.
        assertEquals(new DateTime(2026, 12, 15, 10, 0, DateTimeZone.forOffsetHours(1)), first.dataInizio);
        assertEquals(new DateTime(2026, 12, 15, 11, 30, 0, 250, DateTimeZone.UTC), first.dataFine);
        assertEquals(true, first.prolungabile);
        assertEquals(Ambiente.Stage, first.ambiente);
        // 10:00 at +01:00 printed for UTC is 09:00, with milliseconds shown.
        assertEquals("2026-12-15T09:00:00.000Z", SostaDateHelper.toISO8601(first.dataInizio, DateTimeZone.UTC));

        Sosta second = soste.get(1);
        assertEquals("8", second.rifVendita);
        // A JSON null date stays null, and an ambiente that is no Ambiente name gives null rather
        // than an error.
        assertNull(second.dataFine);
        assertNull(second.ambiente);

        Sosta single = Sosta.JsonHelpers.fromJson(JsonParser.parseString(
                "{\"RiferimentoSosta\":\"9\",\"CodiceStallo\":\"S9\",\"ambiente\":\"test\"}"));
        assertEquals("9", single.rifVendita);
        assertEquals("S9", single.codiceStallo);
        // Lower-case test still maps to Ambiente.Test.
        assertEquals(Ambiente.Test, single.ambiente);
    }
}
