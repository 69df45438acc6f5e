/*
 * Carries one phone code value, set in the constructor and returned by getPhoneCode().
 */
package com.alvafen.bus;

import com.alvafen.domain.PhoneCode;
import com.alvafen.event.Event;

public final class PhoneCodeEvent implements Event {

    PhoneCode phoneCode;

    public PhoneCodeEvent(PhoneCode phoneCode) {
        this.phoneCode = phoneCode;
    }

    public PhoneCode getPhoneCode() {
        return phoneCode;
    }
}
