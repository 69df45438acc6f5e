/*
 * Starts a CloudStandIn server for each test, points the app's RestAPI_ client at it through the
 * alvafen.server.url system property, and signs up one user before the test signs in over HTTP.
 * The property is set before RestAPI_ is constructed and cleared in tearDown, so each test's
 * client targets that test's server. The ResponseErrorHandler is installed so that a refused
 * request surfaces as HttpResponseErrorException carrying parsed field errors.
 */
package com.alvafen.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.cloud.CloudStandIn;

/**
 * The app's own client (RestAPI_) against the cloud stand-in, its root pointed there by
 * alvafen.server.url; errors parsed by the app's ResponseErrorHandler as the sign-in screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class RestAPISignInTest {

    private CloudStandIn standIn;
    private RestAPI_ restClient;

    @Before
    public void pointClientAtStandIn() throws IOException {
        standIn = CloudStandIn.start();
        System.setProperty("alvafen.server.url", standIn.getUrl());
        restClient = new RestAPI_(RuntimeEnvironment.getApplication());
        // Without this handler the refusal in wrongPasswordIsRefused would not arrive as an
        // HttpResponseErrorException with its parsed error.
        restClient.getRestTemplate().setErrorHandler(new ResponseErrorHandler());
        CreateUser user = new CreateUser();
        user.setEmail("ana@example.org");
        user.setPassword("lights123");
        user.setFirstName("Ana");
        user.setLastName("Diaz");
        // Sign-up runs in setUp, so every test starts with this account; asserting on the token
        // makes setUp fail if registration fails.
        assertNotNull(restClient.createUser(user).getCredentials().getAuthToken());
    }

    @After
    public void stopStandIn() {
        // Cleared so that no later test's client is pointed at this test's server after it stops.
        System.clearProperty("alvafen.server.url");
        standIn.stop();
    }

    private CreateSession signIn(String password) {
        CreateSession session = new CreateSession();
        session.setEmail("ana@example.org");
        session.setPassword(password);
        return session;
    }

    @Test
    public void signUpThenSignIn() {
        CreateSessionResponse.Credentials first = restClient.createSession(signIn("lights123")).getCredentials();
        CreateSessionResponse.Credentials second = restClient.createSession(signIn("lights123")).getCredentials();
        assertNotNull(first.getAuthToken());
        // Two sign-ins with the same password are expected to give different tokens, one for each
        // session.
        assertNotEquals(first.getAuthToken(), second.getAuthToken());
    }

    @Test
    public void wrongPasswordIsRefused() {
        try {
            restClient.createSession(signIn("lights124"));
            // Reached only if createSession returns normally, that is, if the wrong password is
            // accepted.
            fail("signed in with a wrong password");
        } catch (HttpResponseErrorException refused) {
            // The refusal is expected under the "auth" key, with exactly one message there.
            assertTrue(refused.getError().hasError("auth"));
            assertEquals(1, refused.getError().getErrors("auth").size());
        }
    }
}
