package com.alvafen.app.ble.gateway.csr;

/**
 * Exception thrown when an invalid MAC Address is given to the MACAddressSanitizer.
 */
public class InvalidMACAddressException extends Exception {

    /**
     * Checked exception, so callers of the sanitizer methods must catch or declare it.
     */
    public InvalidMACAddressException(String message){
        super(message);
    }
}
