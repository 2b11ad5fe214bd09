/*
 * Runs ApiRequest and ApiDataExchange against a local JDK HttpServer that answers every path with
 * the status and body a test sets beforehand, and records what it got. Each test reads the request
 * back from mReceived and checks how a status and body pair becomes a JSON value or an
 * ApiRequest.Error.
 */
package ru.obnevel.vk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ApiRequest's outcomes and ApiDataExchange's sync calls against a server that answers what each test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private HttpServer mServer;
    private int mCode;
    /**
     * mCode and mBody must be set before a request starts, because the handler reads them on the
     * server's own thread.
     */
    private String mBody;
    private String mReceived;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build api.url.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            // The method, URI and body are joined by spaces. A GET has an empty body, so its
            // record ends in a space, which the first check in outcomes relies on.
            mReceived = ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = mBody.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(mCode, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        mServer.start();
        System.setProperty("api.url", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        mServer.stop(0);
    }

    /**
     * A HashMap of parameters goes out as a query string, here id=7. The result is whatever
     * startRequest returns: a JSONObject, a JSONArray or an ApiRequest.Error.
     */
    private Object answer(int code, String body) {
        mCode = code;
        mBody = body;
        HashMap<String, String> params = new HashMap<>();
        params.put("id", "7");
        return new ApiRequest(false, "ios_api/x.json", params).startRequest();
    }

    @Test
    public void outcomes() {
        Object ok = answer(200, "{\"a\":1}");
        assertEquals(1, ((JSONObject) ok).optInt("a"));
        assertTrue(mReceived, mReceived.startsWith("GET /ios_api/x.json?id=7 "));

        ApiRequest.Error fail = (ApiRequest.Error) answer(200, "{\"fail\":true,\"err\":\"no coins\"}");
        assertEquals(ApiRequest.Status.SERVER_ERROR, fail.getStatus());
        assertEquals("no coins", fail.getMessage());

        // A 201 still counts as success. The 500 gives a network error even though its body is
        // valid JSON, and an HTML body under 200 gives a parse error.
        assertEquals(2, ((JSONArray) answer(201, "[1,2]")).length());
        assertEquals(ApiRequest.Status.EXCHANGE_ERROR_NETWORK, ((ApiRequest.Error) answer(500, "{}")).getStatus());
        assertEquals(ApiRequest.Status.EXCHANGE_ERROR_PARSE, ((ApiRequest.Error) answer(200, "<html>")).getStatus());
    }

    @Test
    public void jsonBodyIsPosted() {
        mCode = 200;
        mBody = "{}";
        // A JSONObject in place of a parameter map is sent as a POST body instead of a query.
        new ApiRequest(false, "p.json", new JSONObject()).startRequest();
        assertEquals("POST /p.json {}", mReceived);
    }

    @Test
    public void syncCallsTurnErrorsIntoNullOrFalse() throws Exception {
        mCode = 500;
        mBody = "{}";
        // A 500 makes this sync call return false, and a fail answer below makes the rollback
        // return null.
        assertEquals(false, ApiDataExchange.syncSetGcmToken("android_guestfree7", "t"));
        mCode = 200;
        mBody = "{\"fail\":true}";
        RlTask task = new RlTask(new JSONObject("{\"status\":true,\"id\":3,\"url\":\"https://vk.com/id5\"}"));
        assertNull(ApiDataExchange.syncRollbackTask(7, task));
        // The rollback names its user as every other call does.
        assertTrue(mReceived, mReceived.contains("\"vk_id\":\"android_guestfree7\""));
    }
}
