/*
 * Checks how a sosta updates and cancels the host's local notifications, found through the
 * plug-in's Manager. Two are tied to a sosta: the warning whose id is the rifVendita, and the
 * ongoing one whose data names the rifVendita. Notifications of other soste, and ones without
 * data, must stay as they were.
 */
package net.velberio.plugins.databucket.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import de.appplant.cordova.plugin.notification.Manager;
import de.appplant.cordova.plugin.notification.Notification;
import de.appplant.cordova.plugin.notification.Options;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SostaNotificationsTest {

    /**
     * The warning's id 123 equals the rifVendita used below. at is in seconds, since schedule
     * multiplies it by 1000.
     */
    private static final String WARNING = "{\"id\":123,\"at\":1000,\"text\":\"avviso\"}";
    /**
     * data is itself a JSON string, matched on its rifVendita.
     */
    private static final String ONGOING = "{\"id\":1,\"ongoing\":true,\"at\":1000,\"text\":\"in corso\",\"data\":\"{\\\"rifVendita\\\":\\\"123\\\"}\"}";
    private static final String OTHER = "{\"id\":2,\"ongoing\":true,\"at\":1000,\"text\":\"altra\",\"data\":\"{\\\"rifVendita\\\":\\\"456\\\"}\"}";
    // An ongoing notification of the host with no data extra; id 0 puts it first in the scan.
    private static final String NO_DATA = "{\"id\":0,\"ongoing\":true,\"at\":1000,\"text\":\"host\"}";

    private Context context;

    @Before
    public void scheduleAsTheHostWould() throws Exception {
        context = RuntimeEnvironment.getApplication();
        for (String options : new String[]{NO_DATA, WARNING, ONGOING, OTHER}) {
            // An at of 1000 seconds is long past, so schedule shows each notification at once and
            // keeps its options.
            new Notification(context, new Options(context).parse(new JSONObject(options)), null, null).schedule();
        }
    }

    private Map<Integer, JSONObject> scheduled() {
        Map<Integer, JSONObject> out = new TreeMap<>();
        for (Notification notification : Manager.getInstance(context).getAll()) {
            out.put(notification.getId(), notification.getOptions().getDict());
        }
        return out;
    }

    @Test
    public void updateMovesBothNotificationsOfTheSosta() throws Exception {
        DateTime inizio = new DateTime(2026, 12, 15, 10, 0);
        DateTime fine = inizio.plusHours(2);
        Sosta sosta = new Sosta();
        sosta.rifVendita = "123";
        sosta.dataInizio = inizio;
        sosta.dataFine = fine;

        sosta.updateNotifications(context);

        Map<Integer, JSONObject> scheduled = scheduled();
        // The warning moves to 15 minutes before dataFine, stored in seconds: a fine of 12:00
        // gives 11:45. Its text is kept.
        assertEquals(fine.minusMinutes(15).getMillis() / 1000, scheduled.get(123).getLong("at"));
        assertEquals("avviso", scheduled.get(123).getString("text"));
        JSONObject ongoing = scheduled.get(1);
        assertEquals(inizio.getMillis() / 1000, ongoing.getLong("at"));
        // The ongoing notification starts at dataInizio and shows the end time in the medium
        // date-time format; its data gains endTime in ISO form.
        assertEquals(DateTimeFormat.mediumDateTime().print(fine), ongoing.getString("text"));
        JSONObject data = new JSONObject(ongoing.getString("data"));
        assertEquals("123", data.getString("rifVendita"));
        assertEquals(ISODateTimeFormat.dateTime().print(fine), data.getString("endTime"));
        // The other sosta's notification and the data-less one are compared whole, which proves
        // they were not rewritten.
        assertEquals(new JSONObject(OTHER).toString(), scheduled.get(2).toString());
        assertEquals(new JSONObject(NO_DATA).toString(), scheduled.get(0).toString());
    }

    @Test
    public void clearCancelsOnlyTheNotificationsOfTheSosta() {
        // A rifVendita that is not a number cancels nothing.
        Sosta.clearNotificationsForRifVendita(context, "not-a-number");
        assertEquals(Set.of(0, 1, 2, 123), scheduled().keySet());

        // Cancels the warning with id 123 and the ongoing notification whose data says 123.
        Sosta.clearNotificationsForRifVendita(context, 123);
        assertEquals(Set.of(0, 2), scheduled().keySet());

        Sosta other = new Sosta();
        other.rifVendita = "456";
        // The instance form uses its own rifVendita, here removing id 2. Id 0 stays because it has
        // no data.
        other.clearNotifications(context);
        assertEquals(Set.of(0), scheduled().keySet());
    }
}
