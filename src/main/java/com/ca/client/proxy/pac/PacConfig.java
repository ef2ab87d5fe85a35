package com.ca.client.proxy.pac;

import java.util.Calendar;

/** Settings of proxy auto-configuration; its clock is the local time. */
public class PacConfig {

    public Calendar getCalendar() {
        return Calendar.getInstance();
    }
}
