/*
 * Checked exception for an incorrect image; the no-argument form uses its own class name as the
 * message.
 */
package com.alvafen.app.ota;

class IncorrectImageException extends Exception {

    private static final long serialVersionUID = 1L;

    public IncorrectImageException() {
        super("IncorrectImageException");
    }

    public IncorrectImageException(String msg) {
        super(msg);
    }
}
