package com.nornelio.volly;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import velvilia.com.velvilia.AppTest;
import velvilia.com.velvilia.model.CommonModel;
import velvilia.com.velvilia.model.LoginModel;
import velvilia.com.velvilia.util.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The network layer as the screens call it: form posts to the server, replies in the caller's model.
 */
public class PostLibResponseTest extends AppTest {

    /**
     * JUnit builds a new instance for each test, so these start as null, null and 0 every time.
     */
    private Object reply;
    private String error;
    private int replyCode;

    private final LibPostListner listener = new LibPostListner() {
        @Override
        public void onPostResponseComplete(Object clsGson, int requestCode) {
            reply = clsGson;
            replyCode = requestCode;
        }

        @Override
        public void onPostResponseError(String errorMessage, int requestCode) {
            error = errorMessage;
            replyCode = requestCode;
        }
    };

    private Map<String, Object> login(String password) {
        Map<String, Object> pars = new HashMap<>();
        pars.put("username", EMAIL);
        pars.put("Password", password);
        pars.put("grant_type", "password");
        pars.put("application", "driver");
        pars.put("deviceId", "device-1");
        return pars;
    }

    @Test
    public void aReplyIsParsedIntoTheCallersModel() throws Exception {
        new PostLibResponse(listener, new LoginModel(), RuntimeEnvironment.getApplication(), login(PASSWORD),
                Constants.BASE_URL + "Login", 7);
        // The reply is delivered through the main looper, so the test must poll with await rather
        // than read it at once.
        await(() -> reply != null);
        LoginModel model = (LoginModel) reply;
        assertEquals(7, replyCode);
        assertFalse(model.access_token.isEmpty());
        assertTrue(model.expires_in > 0);
        assertEquals("-1", model.activeTrip);
    }

    @Test
    public void anEmptyReplyReachesTheCallerAsANullModel() throws Exception {
        server.emptyNext("Login");
        new PostLibResponse(listener, new LoginModel(), RuntimeEnvironment.getApplication(), login(PASSWORD),
                Constants.BASE_URL + "Login", 7);
        await(() -> replyCode == 7);
        assertNull(reply);
        assertNull(error);
    }

    @Test
    public void anErrorBodyReachesOnPostResponseError() throws Exception {
        new PostLibResponse(listener, new LoginModel(), RuntimeEnvironment.getApplication(), login("wrong"),
                Constants.BASE_URL + "Login", 3);
        await(() -> error != null);
        assertEquals(3, replyCode);
        assertTrue(error.contains("The user name or password is incorrect."));
    }

    @Test
    public void aFailedGetReachesItsListener() throws Exception {
        // A GET with no Authorization header to a protected path. The denial body reaches
        // onResponseError verbatim, JSON and all.
        new GetLibArrayResponse(new LibListner() {
            @Override
            public void onResponseComplete(Object[] response, int requestCode) {
                reply = response;
            }

            @Override
            public void onResponseError(String errorMessage, int requestCode) {
                error = errorMessage;
                replyCode = requestCode;
            }
        }, new CommonModel[0], RuntimeEnvironment.getApplication(), Constants.BASE_URL + Constants.PROFILE_URL, 4);
        await(() -> error != null);
        assertEquals(4, replyCode);
        assertEquals("{\"message\":\"Authorization has been denied for this request.\"}", error);
        assertNull(reply);
    }

    @Test
    public void aRefusedTokenGetsTheDeniedMessage() throws Exception {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer not-a-token");
        // The overload with a header map sends this bearer token. An unknown token is refused with
        // the same body as no token at all.
        new PostLibResponse(listener, new CommonModel(), RuntimeEnvironment.getApplication(), new HashMap<String, Object>(),
                header, Constants.BASE_URL + Constants.PROFILE_URL, 5);
        await(() -> error != null);
        assertEquals("{\"message\":\"Authorization has been denied for this request.\"}", error);
    }
}
