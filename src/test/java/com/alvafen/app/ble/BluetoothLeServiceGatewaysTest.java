/*
 * Checks which gateway carries Bluetooth commands and how answers come back. Before each test the
 * simulator device property is set; afterwards the property and the current user are cleared.
 * Answers reach the shared callback, which keeps the last response and code. Broadcasts reach
 * recorder receivers, which add to heard. The tests cover the factory's simulating gateway
 * directly, then a BluetoothLeService with no signed-in user, whose commands fail, and then one
 * with a signed-in full-UI user, whose ping succeeds.
 */
package com.alvafen.app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvafen.app.ble.gateway.BlueetoothLeServiceGatewayFactory;
import com.alvafen.app.ble.gateway.GenymotionServiceGateway;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.domain.User;
import com.alvafen.rest.CreateSessionResponse;
import com.genymotion.api.GenymotionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceGatewaysTest {

    /**
     * Filled by every recorder receiver of a test, in the order broadcasts are delivered.
     */
    private final List<Object> heard = new ArrayList<>();
    private MessageResponse response;
    private MessageResponseCode code;

    /**
     * Keeps only the latest answer; each call overwrites the previous one.
     */
    private final MessageResponseCallback<MessageResponse> callback = new MessageResponseCallback<MessageResponse>() {
        @Override
        public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
            response = messageResponse;
            code = messageResponseCode;
        }
    };

    private BroadcastReceiver recorder(final String extra) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no extra name the action is recorded; otherwise the int extra is recorded,
                // or -1 when the intent lacks it.
                heard.add(extra == null ? intent.getAction() : intent.getIntExtra(extra, -1));
            }
        };
    }

    @Before
    public void runInTheSimulator() {
        System.setProperty(GenymotionManager.DEVICE_PROPERTY, "true");
    }

    @After
    public void leaveTheSimulator() {
        System.clearProperty(GenymotionManager.DEVICE_PROPERTY);
        User.setCurrentUser(null);
    }

    @Test
    public void theSimulatorSettingPicksTheSimulatingGatewayWhichAnswersByCallbackAndBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> states = new ArrayList<>();
        BluetoothLeServiceGateway gateway = BlueetoothLeServiceGatewayFactory.create(app, new GatewayConnectionStateListener() {
            public void onConnecting() { states.add("connecting"); }
            public void onConnected() { states.add("connected"); }
            public void onDisconnecting() { states.add("disconnecting"); }
            public void onDisconnected() { states.add("disconnected"); }
        });
        assertTrue(gateway instanceof GenymotionServiceGateway);

        // Initializing reports connecting and then connected to the listener, with nothing else
        // before or between.
        assertTrue(gateway.initialize(null));
        assertEquals(Arrays.asList("connecting", "connected"), states);

        gateway.ping(0x8081, callback);
        // Read right after ping with no looper idle, so the simulated answer arrives during the
        // call itself.
        assertEquals(MessageResponseCode.SUCCESS, code);
        assertEquals("1.2.0", ((PingMessageResponse) response).toString());

        BluetoothLeServiceAction.ON_GROUP_REMOVED.register(app, recorder("GROUP_ID"));
        gateway.removeGroup(0x0102);
        // Broadcasts are delivered on the main looper, so it has to be idled before heard is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The group id passed to removeGroup comes back as the GROUP_ID extra.
        assertEquals(Arrays.<Object>asList(0x0102), heard);
    }

    @Test
    public void withoutASignedInSessionCommandsFallToTheNullGatewayAndTheScreensAreTold() {
        // No current user is set here, so the service's commands take the null-gateway fallback.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService_.class).create().get();
        BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.register(service, recorder(null));

        service.ping(0x8081, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessageResponseCode.FAIL, code);
        assertNull(response);
        // Exactly one ON_MESSAGE_NOT_SENT broadcast for the failed ping.
        assertEquals(1, heard.size());

        // A dim goes through the same fallback but announces nothing.
        service.dim(0x8081, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
    }

    @Test
    public void aSignedInSessionInFullUiModeSendsThroughTheBridgesGateway() {
        CreateSessionResponse.Credentials credentials = new CreateSessionResponse().new Credentials();
        credentials.setAuthToken("token");
        // A far-off expiration keeps the session valid while the test runs.
        credentials.setExpirationDate("2099-01-01T00:00:00+0000");
        User user = User.getNewUser();
        user.updateCredentials(credentials);
        // Full UI mode is set along with the session; with both, the ping below succeeds.
        user.setFullUiMode(true);
        User.setCurrentUser(user);

        BluetoothLeService service = Robolectric.buildService(BluetoothLeService_.class).create().get();
        BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.register(service, recorder(null));

        service.ping(0x8081, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MessageResponseCode.SUCCESS, code);
        assertEquals("1.2.0", response.toString());
        // No not-sent broadcast, unlike in the signed-out case.
        assertTrue(heard.isEmpty());
    }
}
