package com.norterex.gramitch.ZadOrders;

import android.app.PendingIntent;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the phone's stand-in: Robolectric's SmsManager shadow, which keeps only the last text
 * message sent, here also keeping each one, with its parts, in {@link #sent} for the start and
 * the tests. divideMessage asks the phone's SMS service for the subscription, and Robolectric has
 * none, so the text is divided here by the framework's own SmsMessage.fragmentText.
 */
@Implements(SmsManager.class)
public class ShadowSentSms extends ShadowSmsManager {
    public static final List<TextMultipartParams> sent = new ArrayList<>();

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text);
    }

    @Override
    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        sent.add(getLastSentMultipartTextMessageParams());
    }
}
