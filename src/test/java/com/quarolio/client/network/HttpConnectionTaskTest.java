/*
 * Runs HttpConnectionTask the way the app does, with a Handler on the main looper, and checks the
 * handler messages and the parsed HttpResponse. The post helper waits for the task's result and
 * then drains the main looper, where the handler messages are queued. Exactly MSG_TASK_START
 * followed by MSG_TASK_FINISHED must arrive. The tests cover a sign-up then a login whose token
 * the test recomputes, a 404 whose body is kept, and status 1001 when the server address points at
 * a port with nothing listening.
 */
package com.quarolio.client.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quarolio.client.AppTestSupport;
import com.quarolio.client.common.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTaskTest {
    private AppTestSupport app;
    private final List<Integer> whats = new ArrayList<>();
    private HttpResponse response;

    @Before
    public void startServer() throws Exception {
        app = AppTestSupport.start();
    }

    @After
    public void stopServer() {
        app.close();
    }

    /** Runs the task as the app does and delivers its messages to a main-looper handler. */
    private HttpResponse post(String url, HashMap<String, String> params) throws Exception {
        // Cleared on every call, so one test can post twice and check each sequence separately.
        whats.clear();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
                if (msg.what == HttpConnectionTask.MSG_TASK_FINISHED) {
                    response = msg.getData().getParcelable(HttpConnectionTask.KEY_HTTP_RESPONSE_PARCELABLE);
                }
            }
        };
        HttpConnectionTask task = new HttpConnectionTask(RuntimeEnvironment.getApplication(), handler, url, params);
        task.execute();
        task.get(20, TimeUnit.SECONDS);
        // task.get only waits for the background work. The handler messages run when the main
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(HttpConnectionTask.MSG_TASK_START, HttpConnectionTask.MSG_TASK_FINISHED), whats);
        return response;
    }

    @Test
    public void loginReplyReachesHandlerWithTheTokenLoginChecks() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("vAccount", "amy@mail.example");
        params.put("vPassword", Utility.encryptMD5("s3cret & more"));
        assertEquals("1", post("https://www.signup-service.example/doRegisterApp", params).getValue("status"));

        params.put("vUID", "amy-carrier-id");
        HttpResponse login = post("https://www.login-service.example/doLoginApp", params);

        assertEquals(200, login.getStatusCode());
        assertEquals("1", login.getValue("status"));
        assertEquals("amy@mail.example", login.getValue("userinfo", "account"));
        // The expected token is the SHA-256 of session, user_code and the MD5 of a fixed seed,
        // concatenated in that order.
        String expected = Utility.encryptSHA256(login.getValue("userinfo", "session")
                + login.getValue("userinfo", "user_code") + Utility.encryptMD5("APP_TOKEN_SEED_PLACEHOLDER"));
        assertEquals(expected, login.getValue("userinfo", "token"));
    }

    @Test
    public void errorReplyKeepsItsCodeAndBody() throws Exception {
        HttpResponse reply = post("https://api.service.example/api/no_such_path", new HashMap<String, String>());

        assertEquals(404, reply.getStatusCode());
        assertEquals("/api/no_such_path", reply.getValue("error"));
    }

    @Test
    public void unreachableServerGives1001() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port. Closing the socket at once leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // With the server property pointed at the closed port, the connection fails and the task
        // must report status code 1001.
        System.setProperty(HttpManager.SERVER_URL_PROPERTY, "http://127.0.0.1:" + closedPort);

        assertEquals(1001, post("https://api.service.example/api/app/log", new HashMap<String, String>()).getStatusCode());
    }
}
