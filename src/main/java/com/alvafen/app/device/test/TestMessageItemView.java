/*
 * Shows one TestMessage as a list row: the raw text broken into two-character groups, then an
 * arrow and the type name, in a color set by the type. RESPONSE and ACK rows add a second line
 * with verb, noun and code, and the device id goes in its own TextView. The two TextView fields
 * are filled by the subclass's view binding before bind can be used.
 */
package com.alvafen.app.device.test;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_test_message)
public class TestMessageItemView extends LinearLayout {

    @ViewById(R.id.message_raw)
    TextView messageText;
    @ViewById(R.id.device_id)
    TextView deviceIdText;

    public TestMessageItemView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TestMessageItemView(final Context context) {
        super(context);
    }

    public void bind(TestMessage message) {
        // Each insert lands at 2 + 3i. For "A1B2C3" (length 6) the loop runs 3 times, inserting at
        // 2, 5 and 8, which gives "A1 B2 C3 " with a trailing space. Odd lengths leave the last
        // character alone: "ABC" becomes "AB C".
        int position = 2;
        StringBuilder builder = new StringBuilder(message.toString());
        // Separate the raw message into space-delimited pairs of characters
        for (int i = 0; i < message.toString().length() / 2; i++) {
            builder.insert(position + i * 2, ' ');
            position++;
        }
        String messageToPrint;
        // name() is called before the switch, so a null type fails here with a
        // NullPointerException.
        messageToPrint = builder.toString() + " -> " + message.getTestTypeMessage().name();

        deviceIdText.setText(message.getDeviceID());

        switch (message.getTestTypeMessage()) {
            case REQUEST:
                messageText.setTextColor(Color.DKGRAY);
                break;
            case RESPONSE:
                messageText.setTextColor(Color.BLUE);
                // String concatenation prints a null verb, noun or code as "null".
                messageToPrint = messageToPrint + "\n" + message.getVerb() + " " + message.getNoun() + " " + message.getCode();
                break;
            case ACK:
                messageText.setTextColor(Color.YELLOW);
                messageToPrint = messageToPrint + "\n" + message.getVerb() + " " + message.getNoun() + " " + message.getCode();
                break;
            case OTHER:
            default:
                messageText.setTextColor(Color.BLACK);
                break;
        }

        messageText.setText(messageToPrint);
    }
}
