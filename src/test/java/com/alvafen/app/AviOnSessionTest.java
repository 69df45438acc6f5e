/*
 * Drives AviOnSession against a local HTTP server whose reply status each test chooses, and checks
 * when the session counts as authenticated or ready and how logout reports to its listener. setUp
 * clears the current user, starts the server on a free port, points the alvafen.server.url
 * property at it and gives the session a fresh REST client. tearDown stops the server and clears
 * the property. Tests sign in by installing a User built from credentials, and the Listener
 * records which logout callback fired.
 */
package com.alvafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvafen.domain.Location;
import com.alvafen.domain.User;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.RestAPI_;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.HttpClientErrorException;

@RunWith(RobolectricTestRunner.class)
public class AviOnSessionTest {

    private AviOnSession session;
    private HttpServer server;
    /**
     * Status the /sessions handler sends back; it stays 0 until a test assigns it.
     */
    private int sessionStatus;

    @Before
    public void setUp() throws Exception {
        session = AviOnSession_.getInstance_(RuntimeEnvironment.getApplication());
        User.setCurrentUser(null);

        // The account service answers DELETE /sessions with the status a test picks.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server.createContext("/sessions", exchange -> {
            // A response length of -1 tells HttpServer the reply has no body.
            exchange.sendResponseHeaders(sessionStatus, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("alvafen.server.url", "http://localhost:" + server.getAddress().getPort());
        // The client is built after the property is set, and it replaces whatever client the
        // session already held.
        session.myRestClient = new RestAPI_(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("alvafen.server.url");
    }

    @Test
    public void authenticatedWithCredentialsAndReadyWithALocationPassphrase() {
        assertFalse(session.isAuthenticated());

        signIn();
        assertTrue(session.isAuthenticated());

        session.setLocation(new Location(RuntimeEnvironment.getApplication()));
        assertFalse(session.isReady());

        // The instance initializer of this anonymous subclass sets the passphrase field, which is
        // the only difference from the location above.
        session.setLocation(new Location(RuntimeEnvironment.getApplication()) {{
            passphrase = "mesh passphrase";
        }});
        assertTrue(session.isReady());
    }

    @Test
    public void logoutClearsTheUserWhenTheServerEndsOrNoLongerKnowsTheSession() throws Exception {
        // 204 is a normal end and 401 a session the server no longer knows. Each round signs in
        // again because the previous logout cleared the user.
        for (int status : new int[] {204, 401}) {
            signIn();
            sessionStatus = status;
            Listener listener = new Listener();

            session.logout(listener);

            // The counts are read as soon as logout returns, so success has to be reported before
            // then.
            assertEquals(1, listener.succeeded);
            assertEquals(0, listener.failed);
            assertFalse(User.isAuthenticated());
        }
    }

    @Test
    public void logoutRefusedByTheServerFailsWhenTheTimeoutEnds() throws Exception {
        // Shortens the private static LOGOUT_TIMEOUT so the later failure arrives well inside the
        // five-second wait.
        setLogoutTimeout(2000);
        signIn();
        sessionStatus = 403;
        Listener listener = new Listener();

        try {
            session.logout(listener);
            fail("the refusal reaches the caller");
        } catch (HttpClientErrorException expected) {
            // When the 403 surfaces as a client error, the listener has not yet been told.
            assertEquals(0, listener.failed);
        }

        // The failure comes later, once the timeout ends, and the user stays signed in.
        assertTrue(listener.failedLatch.await(5, TimeUnit.SECONDS));
        assertTrue(User.isAuthenticated());
    }

    @Test
    public void logoutNeedsAListenerAndASignedInUser() {
        try {
            session.logout(null);
            fail("a listener is required");
        } catch (RuntimeException expected) {
        }

        // setUp left no current user, so this logout fails at once and never succeeds.
        Listener listener = new Listener();
        session.logout(listener);
        assertEquals(1, listener.failed);
        assertEquals(0, listener.succeeded);
    }

    private void signIn() {
        // Credentials is an inner class, so it needs an enclosing CreateSessionResponse instance.
        // The expiration date lies far ahead, so the token stays valid.
        CreateSessionResponse.Credentials credentials = new CreateSessionResponse().new Credentials();
        credentials.setAuthToken("token");
        credentials.setExpirationDate("2030-01-01T00:00:00+0000");
        User user = User.getNewUser();
        user.updateCredentials(credentials);
        User.setCurrentUser(user);
    }

    private static void setLogoutTimeout(int milliseconds) throws Exception {
        Field timeout = AviOnSession.class.getDeclaredField("LOGOUT_TIMEOUT");
        timeout.setAccessible(true);
        timeout.setInt(null, milliseconds);
    }

    private static class Listener implements AviOnSession.LogoutListener {
        int succeeded;
        int failed;
        /**
         * The count is 1, so the first onLogoutFailed releases the await in the refusal test.
         */
        final CountDownLatch failedLatch = new CountDownLatch(1);

        @Override
        public void onLogoutSucceed() {
            succeeded++;
        }

        @Override
        public void onLogoutFailed() {
            failed++;
            failedLatch.countDown();
        }
    }
}
