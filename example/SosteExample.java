/*
 * Runs under Robolectric as a JUnit test, so the Sosta store gets a real Application context and
 * SQLite database. It reads one JSON array from the file named by the soste system property and
 * saves it. It then prints the lists the store gives back and one entry looked up by rifVendita,
 * deletes everything, and prints the now empty list.
 */
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.velberio.plugins.databucket.model.Sosta;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part on the Robolectric application: saves the soste of a JSON file (an array
 * shaped like the service's Data), prints what the store gives back, then deletes them.
 * Run with: mvn -q test -Dtest=SosteExample -Dsoste=example/soste.json
 */
@RunWith(RobolectricTestRunner.class)
public class SosteExample {

    private static void print(String title, List<Sosta> soste) {
        System.out.println(title + " (" + soste.size() + "):");
        for (Sosta sosta : soste) {
            print(sosta);
        }
    }

    private static void print(Sosta sosta) {
        System.out.println("  " + sosta.rifVendita + "  " + sosta.targa + "  " + sosta.parcheggio
                + "  " + sosta.dataInizio + " -> " + sosta.dataFine + "  " + sosta.importo + " EUR  " + sosta.ambiente);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONArray soste = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("soste"))), "UTF-8"));

        Sosta.saveToRepository(context, soste);
        print("allFromRepository", Sosta.allFromRepository(context));
        print("attiveFromRepository", Sosta.attiveFromRepository(context));
        // The rifVendita of the file's first element is the key looked up, so the file must hold
        // at least one element or get(0) throws.
        String first = Sosta.JsonHelpers.fromJsonArray(soste).get(0).rifVendita;
        Sosta one = Sosta.fromRepository(context, first);
        System.out.println("fromRepository(" + first + "):");
        // fromRepository gives null when no row has that rifVendita; then only the heading is
        // printed.
        if (one != null) {
            print(one);
        }
        Sosta.deleteAllFromRepository(context);
        print("after deleteAllFromRepository", Sosta.allFromRepository(context));
    }
}
