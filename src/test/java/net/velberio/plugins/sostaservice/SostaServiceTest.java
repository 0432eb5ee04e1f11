/*
 * Tests SostaService's checks on a response body, and that a terminated sosta fails prolunga and
 * termina through the callback. Responses are built in memory with okhttp's builder, so no request
 * is sent.
 */
package net.velberio.plugins.sostaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.model.Sosta;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnparsableResponceException;
import net.velberio.plugins.sostaservice.exception.SostaServiceUnsuccessfulResponseException;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SostaServiceTest {

    private static Response response(int code, String body) {
        return new Response.Builder()
                .request(new Request.Builder().url("https://sosta.test/Account/SosteAttive").build())
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("status " + code)
                .body(ResponseBody.create(MediaType.parse("application/json"), body))
                .build();
    }

    @Test
    public void jsonResponseBodyChecksEsito() throws Exception {
        // Esito true with status 200 returns the parsed body object, here with its three-item
        // Data.
        assertEquals(3, SostaService.getJsonResponseBody(response(200, "{\"Esito\":true,\"Data\":[1,2,3]}"))
                .getJSONArray("Data").length());

        // Status 200 with Esito false is still refused, with the message taken from MsgEsito.
        SostaServiceUnsuccessfulResponseException refused = assertThrows(SostaServiceUnsuccessfulResponseException.class,
                () -> SostaService.getJsonResponseBody(response(200, "{\"Esito\":false,\"MsgEsito\":\"Tessera non valida\"}")));
        assertEquals("Tessera non valida", refused.getMessage());

        // A null response and an HTTP 500 are both refused with no message, even when the body
        // says Esito true.
        assertNull(assertThrows(SostaServiceUnsuccessfulResponseException.class,
                () -> SostaService.getJsonResponseBody(null)).getMessage());
        assertNull(assertThrows(SostaServiceUnsuccessfulResponseException.class,
                () -> SostaService.getJsonResponseBody(response(500, "{\"Esito\":true}"))).getMessage());

        // A body that is not JSON gives the unparsable exception instead.
        assertThrows(SostaServiceUnparsableResponceException.class,
                () -> SostaService.getJsonResponseBody(response(200, "<html>gateway</html>")));
    }

    @Test
    public void terminatedSostaIsRefusedBeforeAnyCall() {
        final List<Sosta> failed = new ArrayList<>();
        final List<Exception> causes = new ArrayList<>();
        SostaServiceCallback<Sosta> callback = new SostaServiceCallback<Sosta>() {
            // Fails the test if any success is reported.
            @Override public void onSuccess(Sosta response) { throw new AssertionError("no success expected"); }
            @Override public void onFailure(Sosta errorResponse, Exception exception) {
                failed.add(errorResponse);
                causes.add(exception);
            }
        };
        Sosta sosta = new Sosta();
        sosta.rifVendita = "42";
        // From here the sosta counts as ended, and both calls below fail because of it.
        sosta.setTerminata();

        sosta.prolunga(RuntimeEnvironment.getApplication(), DateTime.now().plusHours(1), callback);
        sosta.termina(RuntimeEnvironment.getApplication(), callback);

        // Both failures are reported before the calls return, each with the same sosta and an
        // exception of exactly the RuntimeException class.
        assertEquals(2, failed.size());
        assertSame(sosta, failed.get(0));
        assertSame(sosta, failed.get(1));
        assertEquals(RuntimeException.class, causes.get(0).getClass());
        assertEquals(RuntimeException.class, causes.get(1).getClass());
    }
}
