/*
 * Writes Date values as quoted dd/MM/yyyy HH:mm strings when requests are serialized, and supplies
 * the format that DateFactory parses with.
 */
package com.telsaria.taxidroid.client.ws;

import flexjson.transformer.AbstractTransformer;
import flexjson.transformer.Transformer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTransformer extends AbstractTransformer {

    private static volatile DateTransformer instance;
    /**
     * Minutes are the finest unit kept, so seconds and milliseconds are lost on output.
     */
    public final SimpleDateFormat format  = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    public static Transformer getInstance() {
        if (instance == null) {
            synchronized (DateTransformer.class) {
                if (instance == null) {
                    instance = new DateTransformer();
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized void transform(Object object) {
        format.setTimeZone(TimeZone.getDefault());
        getContext().writeQuoted(format.format((Date)object));
    }
}
