/*
 * Holds a date as a device sends it and converts it to the conventions that Calendar uses.
 */
package com.alvafen.app.ble.response;

import java.util.Calendar;
import java.util.Date;

public class ReadDateMessageResponse extends MessageResponse {

    private int year;
    private int month;
    private int day;

    public ReadDateMessageResponse(int year, int month, int day) {

        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * The stored year counts from 2000, so 24 becomes 2024.
     */
    public int getYear() {

        return year + 2000;
    }

    public int getMonth() {

        return month - 1; // Calendar months are zero-based
    }

    public int getDay() {

        return day;
    }

    /**
     * Calendar.set replaces only the year, month and day, so the time of day stays at the current
     * moment; for example stored 24, 3, 15 gives 15 March 2024.
     */
    public Date getDateFromDevice() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(getYear(), getMonth(), getDay());
        return calendar.getTime();
    }
}
