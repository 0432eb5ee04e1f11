/*
 * Runs the whole round trip of Sosta's repository methods against Robolectric's SQLite. It saves
 * service JSON; reads all soste, the active ones and one by rifVendita; replaces them with built
 * objects; and deletes, while a listener records the transaction events.
 */
package net.velberio.plugins.databucket.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.velberio.plusnetworking.Ambiente;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SostaRepositoryTest {

    /**
     * A fixed offset keeps the zone identical after the round trip, which DateTime equality needs.
     */
    private static final DateTimeZone ROME = DateTimeZone.forOffsetHours(1);

    /**
     * Builds one element shaped like the service's data, with DataInizio two hours before
     * DataFine, both as ISO text from toString.
     */
    private static JSONObject sosta(String rifVendita, DateTime dataFine) throws Exception {
        return new JSONObject()
                .put("RifVendita", rifVendita)
                .put("DataInizio", dataFine.minusHours(2).toString())
                .put("DataFine", dataFine.toString())
                .put("Targa", "AB123CD")
                .put("Importo", 2.5)
                .put("Minuti", 120)
                .put("tessera", "T-" + rifVendita)
                .put("guidAccount", "G-1")
                .put("ambiente", "prod");
    }

    /**
     * The result is sorted because the queries set no order, so row order cannot be relied on.
     */
    private static List<String> rifVendite(List<Sosta> soste) {
        List<String> out = new ArrayList<>();
        for (Sosta sosta : soste) {
            out.add(sosta.rifVendita);
        }
        Collections.sort(out);
        return out;
    }

    private static final class Recorder implements SQLiteTransactionListener {
        final List<String> events = new ArrayList<>();

        @Override public void onBegin() { events.add("begin"); }
        @Override public void onCommit() { events.add("commit"); }
        @Override public void onRollback() { events.add("rollback"); }
    }

    @Test
    public void savesReadsReplacesAndDeletesSoste() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One hour ahead, so 101 and 103 (90 minutes ahead) are active, while 102, two hours back,
        // is not.
        DateTime later = DateTime.now(ROME).plusHours(1).withMillisOfSecond(0);
        JSONArray fromService = new JSONArray()
                .put(sosta("101", later))
                .put(sosta("102", later.minusHours(3)))
                .put(sosta("103", later.plusMinutes(30)));

        Recorder saving = new Recorder();
        Sosta.saveToRepository(context, fromService, saving);
        // begin then commit, with no rollback: the whole save is one transaction.
        assertEquals(List.of("begin", "commit"), saving.events);

        assertEquals(List.of("101", "102", "103"), rifVendite(Sosta.allFromRepository(context)));
        assertEquals(List.of("101", "103"), rifVendite(Sosta.attiveFromRepository(context)));
        Sosta read = Sosta.fromRepository(context, "101");
        // The dates are equal as DateTime values, so both the instant and the offset came back
        // unchanged from the JSON column.
        assertEquals(later, read.dataFine);
        assertEquals(later.minusHours(2), read.dataInizio);
        assertEquals("AB123CD", read.targa);
        assertEquals(2.5, read.importo, 0);
        assertEquals(120, read.minuti);
        assertEquals("T-101", read.tessera);
        assertEquals("G-1", read.guidAccount);
        // The lower-case prod written above maps to Ambiente.Prod.
        assertEquals(Ambiente.Prod, read.ambiente);
        // An absent rifVendita gives null, not an exception.
        assertNull(Sosta.fromRepository(context, "999"));

        Sosta replacement = new Sosta("200", later, later.plusHours(1), "V", "ZZ999ZZ", 1.0, "P1", "S1",
                "Centro", 60, 60, true, "Roma", "T-200", "G-2", Ambiente.Stage);
        // The list form replaces the three saved rows with this one.
        Sosta.saveToRepository(context, List.of(replacement));
        assertEquals(List.of("200"), rifVendite(Sosta.allFromRepository(context)));
        assertEquals(Ambiente.Stage, Sosta.fromRepository(context, "200").ambiente);

        Recorder deleting = new Recorder();
        // Deleting also runs as one committed transaction.
        Sosta.deleteAllFromRepository(context, deleting);
        assertEquals(List.of("begin", "commit"), deleting.events);
        assertTrue(Sosta.allFromRepository(context).isEmpty());
    }
}
