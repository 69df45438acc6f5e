package com.alvafen.app.ble.response;

import com.alvafen.util.DataUtils;

/**
 * Base of every reply a gateway hands to a MessageResponseCallback. The parsers keep the raw
 * bytes of the reply in it: verb, noun, message id, then the data.
 */
public abstract class MessageResponse {

    private byte[] body;

    public void setBody(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The body in hexadecimal, two upper-case digits per byte.
     */
    public String getBodyString() {
        return DataUtils.bytesToHex(body);
    }
}
