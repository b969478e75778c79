/*
 * Tests three service paths: HttpUtils's JSON get and post with its error message,
 * ClientService.checkDateTime's clock check, and ApiClient's handling of an unauthorized answer.
 * Each call answers on a callback. So each test stores the answer in a list, a one-element array
 * or a field, then blocks in ServerSession.await until that store changes. Two tests start with
 * ServerSession.fresh. The third starts with ServerSession.signIn and also sets the shared
 * SessionManager token and the ApiClient listener, putting the listener back to null in a finally
 * block so later tests don't inherit it.
 */
package com.gartevan.stc8usartisp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gartevan.stc8usartisp.services.ApiClient;
import com.gartevan.stc8usartisp.services.ClientService;
import com.gartevan.stc8usartisp.services.HttpUtils;
import com.gartevan.stc8usartisp.services.SessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public calls: HttpUtils, ClientService.checkDateTime and ApiClient's 401 handling. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** Collects what HttpUtils answers: the JSON on success, the message on error. */
    private static class Answers implements HttpUtils.HttpCallback {
        /**
         * Both callbacks add to this one list in the order answers arrive, so a test reads
         * successes and errors alike through next.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void onSuccess(JSONObject response) {
            got.add(response);
        }

        @Override
        public void onError(String errorMessage) {
            got.add(errorMessage);
        }

        /**
         * Waits until at least one answer is in, then removes and returns the oldest. A test that
         * calls next once per request reads each answer in turn, casting it to JSONObject for
         * onSuccess or taking the String from onError.
         */
        Object next() {
            ServerSession.await(() -> !got.isEmpty());
            return got.remove(0);
        }
    }

    @Test
    public void httpUtilsGetsAndPostsJsonAndReadsTheErrorMessage() throws Exception {
        ServerSession.fresh();
        HttpUtils http = HttpUtils.getInstance(RuntimeEnvironment.getApplication());
        Answers answers = new Answers();

        http.get("HexFile/HexFileList?deviceTypeId=1", answers);
        // The first item of data.items is expected to carry version 1.1.0.
        JSONObject list = (JSONObject) answers.next();
        assertEquals("1.1.0", list.getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("version"));

        // The login answer must have code 0 and echo the same userName under data.
        http.post("Auth/login", new JSONObject().put("userName", "solo").put("password", "solo456"), answers);
        JSONObject login = (JSONObject) answers.next();
        assertEquals(0, login.getInt("code"));
        assertEquals("solo", login.getJSONObject("data").getString("userName"));

        // HttpUtils sends no token: the server's 401 answer carries the message that is read.
        http.get("UserDevice/list", answers);
        // A String is compared here because the message reaches onError, not onSuccess.
        assertEquals("登录已过期，请重新登录", answers.next());
    }

    @Test
    public void checkDateTimeFindsThePhoneInStepWithTheServer() throws Exception {
        ServerSession.fresh();
        // A one-element array lets the lambda store both flags; it stays null until the callback
        // runs, which is what the await checks.
        boolean[][] got = {null};
        new ClientService(Robolectric.buildActivity(Activity.class).setup().get())
                .checkDateTime((success, isTimeValid) -> got[0] = new boolean[]{success, isTimeValid});
        ServerSession.await(() -> got[0] != null);
        // Both flags must hold: the call succeeded and the phone's time was judged in step with
        // the server.
        assertTrue(got[0][0]);
        assertTrue(got[0][1]);
    }

    @Test
    public void unauthorizedAnswerClearsTheTokenAndCallsTheListener() throws Exception {
        ServerSession.signIn("tester", "secret123");
        // A token the server never issued, so the authenticated request is refused.
        SessionManager.saveToken("a-token-the-server-never-gave");
        int[] calls = {0};
        String[] failure = {null};
        // The listener lives on the ApiClient singleton, which is why it is reset to null in the
        // finally block.
        ApiClient.getInstance().setUnAuthorizedListener(() -> calls[0]++);
        try {
            ApiClient.getInstance().get("/UserDevice/list", true, new ApiClient.ApiCallback<String>() {
                @Override
                public void onSuccess(String response) {
                    failure[0] = "answered " + response;
                }

                @Override
                public void onFailure(IOException e) {
                    failure[0] = e.getMessage();
                }
            });
            // An unexpected onSuccess also writes failure, with "answered" in front, so the wait
            // still ends and the message assertion fails instead of hanging.
            ServerSession.await(() -> failure[0] != null);
        } finally {
            ApiClient.getInstance().setUnAuthorizedListener(null);
        }
        assertEquals("未授权", failure[0]);
        // After the refusal, the saved token must be the empty string and the listener must have
        // run exactly once.
        assertEquals("", SessionManager.getSavedToken());
        assertEquals(1, calls[0]);
    }
}
