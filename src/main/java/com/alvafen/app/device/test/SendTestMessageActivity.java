/*
 * Lets a user type a hex string with the custom keyboard and send it as raw bytes to the device
 * named by deviceId, listing each request and any answer. A send validates the text, decodes it to
 * bytes and attaches a response callback only when the fifth byte is nonzero. It then hands the
 * bytes to the BLE service, adds a REQUEST row and hides the keyboard. The callback later adds a
 * RESPONSE or ACK row through updateDisplay, which runs on the UI thread.
 */
package com.alvafen.app.device.test;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_send_test_message)
public class SendTestMessageActivity extends AuthorizedAviOnActivity implements OnHexKeyboardChangedListener {
    @Bean
    TestMessageAdapter testMessageAdapter;

    @ViewById
    ListView list;

    @ViewById(R.id.messageToSend)
    protected EditText messageToSend;

    @ViewById(R.id.sendButton)
    protected Button sendButton;

    protected HexKeyboard hexKeyboard;

    /**
     * Target device from the launching intent; stays 0 when the extra is absent.
     */
    @Extra
    protected int deviceId = 0;

    private static final String TAG = SendTestMessageActivity.class.getSimpleName();

    /**
     * Limits count hex characters, so a valid message is 5 to 10 bytes.
     */
    private static final int MSG_MIN_LENGTH = 10;
    private static final int MSG_MAX_LENGTH = 20;

    /**
     * Runs after views are bound, since HexKeyboard looks up the keyboard view and the message
     * field by id.
     */
    @AfterViews
    protected void registerViews() {

        messageToSend.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                return true;
            }
        });

        messageToSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessageToTheMesh();
                    return true;
                }
                return false;
            }
        });

        this.hexKeyboard = new HexKeyboard(this, R.id.keyboardView, R.xml.hex_keyboard);
        this.hexKeyboard.registerEditText(R.id.messageToSend);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageToTheMesh();
            }
        });

        list.setAdapter(testMessageAdapter);
    }

    @Click
    protected void clearButton() {
        messageToSend.getText().clear();
    }

    private void sendMessageToTheMesh() {
        if (!validMessageFormat()) {
            return;
        }

        // Validation guarantees an even length of 10 to 20 characters, so data has at least five
        // bytes and data[4] exists.
        final byte[] data = getBytesFromHexString(messageToSend.getText().toString());

        boolean shouldWaitResponse = shouldWaitResponse(data);

        MessageResponseCallback<MessageResponse> responseCallback = null;

        if (shouldWaitResponse) {
            responseCallback = new MessageResponseCallback<MessageResponse>() {
                @Override
                public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                    // The request's verb and noun are kept when the send fails, and the row then
                    // shows empty text with the failing code. On SUCCESS they come from the first
                    // two body bytes; the row is a RESPONSE only for a READ verb, otherwise an
                    // ACK.
                    TestTypeMessage messageType = TestTypeMessage.RESPONSE;
                    String responseMessage = "";
                    Verb verb = Verb.fromCode(data[0]);
                    Noun noun = Noun.fromCode(data[1]);

                    if (messageResponseCode.equals(MessageResponseCode.SUCCESS)) {
                        byte[] bData = messageResponse.getBody();
                        verb = Verb.fromCode(bData[0]);
                        noun = Noun.fromCode(bData[1]);
                        messageType = verb.equals(Verb.READ) ? messageType : TestTypeMessage.ACK;
                        responseMessage = messageResponse.getBodyString();
                    }

                    updateDisplay(new TestMessage(responseMessage, messageType, deviceId, verb, noun, messageResponseCode));
                }
            };
        }

        // The callback is null when the fifth byte is zero, so the message is sent without waiting
        // for an answer.
        getBLEService().sendRawMessage(deviceId, data, responseCallback);

        // The first two hex characters give the verb code and the next two the noun code; "0A0B…"
        // yields verb code 10 and noun code 11.
        updateDisplay(new TestMessage(messageToSend.getText().toString(), TestTypeMessage.REQUEST, deviceId, Verb.fromCode(Integer.parseInt(messageToSend.getText().toString().substring(0,2), 16)), Noun.fromCode(Integer.parseInt(messageToSend.getText().toString().substring(2,4), 16)), MessageResponseCode.UNKNOWN));

        hideKeyboard();
    }

    private boolean shouldWaitResponse(byte[] data) {
        // Masking with 0xFF reads the byte as unsigned, so 0x80 counts as 128 rather than -128;
        // any nonzero value waits.
        return (data[4] & 0xFF) > 0;
    }

    /**
     * Response callbacks may arrive off the main thread; the annotation runs this on the UI thread
     * before the adapter is changed and notified.
     */
    @UiThread
    protected void updateDisplay(TestMessage message) {
        testMessageAdapter.addMessage(message);
        testMessageAdapter.notifyDataSetChanged();
    }

    @Override
    public void sendMessage() {
        sendMessageToTheMesh();
    }

    /**
     * Serves the keyboard's clear keys. deleteAll empties the field; otherwise only the last
     * character is removed, whatever the cursor position, so "0A0B" becomes "0A0". An empty field
     * is left alone.
     */
    @Override
    public void clear(boolean deleteAll) {
        int contactLength = messageToSend.getText().length();

        if (contactLength <= 0) {
            return;
        }

        if (deleteAll) {
            messageToSend.getText().clear();
        } else {
            messageToSend.getText().delete(contactLength - 1, contactLength);
        }
    }

    /**
     * Each pair of characters forms one byte, with the first as the high nibble: "A5" gives (10 <<
     * 4) + 5 = 165, stored as the byte -91. An odd length makes charAt(i + 1) throw.
     */
    public static byte[] getBytesFromHexString(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    private void hideKeyboard() {
        if (this.hexKeyboard.isCustomKeyboardVisible()) {
            this.hexKeyboard.hideCustomKeyboard();
        }
    }

    /**
     * Checks only the length, in this order: too short, too long, then odd. For example, 11
     * characters passes both limits but fails the even check.
     */
    private boolean validMessageFormat() {
        if (messageToSend.length() < MSG_MIN_LENGTH) {
            Toast.makeText(this, getString(R.string.msg_min_characters), Toast.LENGTH_SHORT).show();
            return false;
        } else if (messageToSend.length() > MSG_MAX_LENGTH) {
            Toast.makeText(this, getString(R.string.msg_max_characters), Toast.LENGTH_SHORT).show();
            return false;
        } else if (messageToSend.length() % 2 != 0) {
            Toast.makeText(this, getString(R.string.msg_even_characters), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The first back press only hides a visible keyboard; the next one closes the screen. The home
     * button comes here too.
     */
    @Override
    public void onBackPressed() {
        if (this.hexKeyboard.isCustomKeyboardVisible()) {
            this.hexKeyboard.hideCustomKeyboard();
        } else {
            this.finish();
        }
    }
}
