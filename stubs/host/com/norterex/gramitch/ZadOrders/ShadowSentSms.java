package com.norterex.gramitch.ZadOrders;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the phone's stand-in: Robolectric's SmsManager shadow, which keeps only the last text
 * message sent, here also keeping each one in {@link #sent} for the start and the tests.
 */
@Implements(SmsManager.class)
public class ShadowSentSms extends ShadowSmsManager {
    public static final List<TextSmsParams> sent = new ArrayList<>();

    @Override
    @Implementation
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        sent.add(getLastSentTextMessageParams());
    }
}
