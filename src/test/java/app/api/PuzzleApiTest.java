/*
 * Tests PuzzleApi against a MockWebServer on a loopback port picked by the system, with baseUrl
 * pointed at it before each test. Replies are queued first, the async callbacks are awaited on a
 * CountDownLatch, and then the recorded request is checked. One test checks that the
 * section-header call is a POST whose JSON body carries the version and that its reply is parsed;
 * the other that an empty array and a 500 reply both end in onError.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleApiTest {

    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        PuzzleApi.baseUrl = server.url("/").toString();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void sectionHeadersArePostedAndTheReplyParsed() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"version\":4,\"sections\":[]}"));
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Both callbacks count down, so an error still ends the wait; a failed call then shows as
        // a null reply and a NullPointerException on the next assertion.
        PuzzleApi.getPuzzleSectionHeaders(3, new PuzzleApi.ObjectCallback() {
            public void onSuccess(JSONObject result) { reply.set(result); done.countDown(); }
            public void onError(Exception exp) { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(4, reply.get().getInt("version"));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        // Only the path prefix is checked; whatever follows q= is not asserted.
        assertTrue(request.getPath().startsWith("/getPuzzleSectionHeaders?q="));
        // The request body is JSON whose "version" is the 3 passed to the call.
        assertEquals(3, new JSONObject(request.getBody().readUtf8()).getInt("version"));
    }

    @Test
    public void emptyOrFailedRepliesAreErrors() throws Exception {
        // Replies are served in queue order: the first round gets the empty array, the second the
        // 500 with a non-empty body, so a body alone does not make a success.
        server.enqueue(new MockResponse().setBody("[]"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("[{\"uuid\":\"x\"}]"));
        for (int i = 0; i < 2; i++) {
            AtomicReference<Exception> error = new AtomicReference<>();
            CountDownLatch done = new CountDownLatch(1);
            PuzzleApi.getPuzzleSectionDetails(0, new PuzzleApi.ArrayCallback() {
                public void onSuccess(JSONArray result) { done.countDown(); }
                public void onError(Exception exp) { error.set(exp); done.countDown(); }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertNotNull(error.get());
        }
    }
}
