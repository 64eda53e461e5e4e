package com.norterex.gramitch.ZadOrders;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.ShadowNotificationSound;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.evsavex.drv.ShadowPrint;
import com.evsavex.gcprinter.GCAndroidPrint;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The start's runner, a stand-in for the phone: launches MainActivity under Robolectric as the
 * phone's launcher does, with its permissions granted, and plays the WebView, which loads nothing
 * here. Each page given is loaded and finished through the app's WebViewClient, and so is each
 * page that the app opens in turn; the app's own activities started for a result are run with the
 * app's intent and their answer handed back. It prints what the app did and the paper printed.
 *
 * Arguments: [--contacts NAME=NUMBER,...] [--search TEXT] [--paper-out] [--hot] PAGE_URL...
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        System.setProperty("zadorders.args", String.join("\n", args));
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    String search;
    MainActivity app;
    WebViewClient client;
    String finished;
    int toasts;
    int notifications;
    AlertDialog dialog;

    @Test
    public void play() throws Exception {
        List<String> pages = new ArrayList<>();
        List<String> contacts = new ArrayList<>();
        String[] args = System.getProperty("zadorders.args", "").split("\n");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--contacts")) {
                for (String contact : args[++i].split(",")) {
                    String[] nameNumber = contact.split("=", 2);
                    contacts.add(nameNumber[0]);
                    contacts.add(nameNumber.length > 1 ? nameNumber[1] : "");
                }
            } else if (args[i].equals("--search")) {
                search = args[++i];
            } else if (args[i].equals("--paper-out")) {
                ShadowPrint.paperOut = true;
            } else if (args[i].equals("--hot")) {
                ShadowPrint.hot = true;
            } else if (!args[i].isEmpty()) {
                pages.add(args[i]);
            }
        }
        PhoneContacts.install(contacts.toArray(new String[0]));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);

        System.out.println("start: MainActivity");
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(app.webView).getWebViewClient();
        settle();
        for (String page : pages) {
            System.out.println("open: " + page);
            // loadUrl fetches nothing under Robolectric, so the page only counts as finished once
            // settle passes its URL to the app's WebViewClient.
            app.webView.loadUrl(page);
            finished = null;
            settle();
        }
        System.out.println("shown: " + app.webView.getUrl());
        printPaper();
    }

    /** Plays what follows a page load: printing, alerts, activities for a result, further pages. */
    void settle() throws InterruptedException {
        // On a phone the WebView reports each finished page itself. Here settle does it, calling
        // onPageFinished once for each URL that differs from the last finished one. It stops after
        // 20 rounds, and each wait for a busy printer gives up after 20 seconds.
        for (int step = 0; step < 20; step++) {
            long end = System.currentTimeMillis() + 20000;
            while (app.mGcAndroidPrint.GcGetPrnStatus() == GCAndroidPrint.GC_PRN_BUSY && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            report();
            ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            if (started != null) {
                answer(started.intent);
                continue;
            }
            String url = app.webView.getUrl();
            if (url == null || url.equals(finished)) {
                return;
            }
            finished = url;
            System.out.println("page: " + url);
            client.onPageFinished(app.webView, url);
        }
    }

    /** Runs one of the app's own activities with the app's intent and hands its answer back. */
    void answer(Intent intent) {
        System.out.println("started: " + intent.getComponent() + " " + extras(intent));
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        Activity activity;
        // Only these two of the app's activities are run. Any other activity started for a result
        // is skipped, and no answer reaches the app, where a phone would start it.
        if (name.equals(send_sms_to_cont.class.getName())) {
            activity = Robolectric.buildActivity(send_sms_to_cont.class, intent).setup().get();
            for (ShadowSmsManager.TextMultipartParams sms : ShadowSentSms.sent) {
                System.out.println("sms to " + sms.getDestinationAddress() + ": " + String.join(" | ", sms.getParts()));
            }
            ShadowSentSms.sent.clear();
        } else if (name.equals(srch_contact.class.getName())) {
            activity = Robolectric.buildActivity(srch_contact.class, intent).setup().get();
            answerSearch(activity);
        } else {
            return;
        }
        report();
        int code = shadowOf(activity).getResultCode();
        Intent data = shadowOf(activity).getResultIntent();
        System.out.println("answer: " + (code == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED") + " " + extras(data));
        shadowOf(app).receiveResult(intent, code, data);
    }

    /** Types the search text and taps the first match, or presses Back. */
    void answerSearch(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        if (search != null) {
            System.out.println("search: " + search);
            ((EditText) activity.findViewById(R.id.search)).setText(search);
        }
        if (search != null && list.getCount() > 0) {
            // A user's tap is stood in for by always choosing the first row of the filtered list.
            // Back is pressed when no search text was given or nothing matched.
            list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        } else {
            System.out.println("back");
            activity.onBackPressed();
        }
    }

    static String extras(Intent intent) {
        Bundle bundle = intent == null ? null : intent.getExtras();
        StringBuilder text = new StringBuilder();
        for (String key : bundle == null ? new ArrayList<String>() : bundle.keySet()) {
            text.append(key).append('=').append(bundle.get(key)).append(' ');
        }
        return text.toString().trim();
    }

    void report() {
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        for (Uri sound : ShadowNotificationSound.played) {
            System.out.println("sound: " + sound);
        }
        ShadowNotificationSound.played.clear();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog) {
            dialog = latest;
            System.out.println("dialog: " + shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage());
        }
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notifications < all.size(); notifications++) {
            Notification n = all.get(notifications);
            System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / "
                    + n.extras.get(Notification.EXTRA_TEXT) + " / " + n.extras.get(Notification.EXTRA_SUB_TEXT)
                    + "; tap opens " + extras(shadowOf(n.contentIntent).getSavedIntent()));
        }
    }

    /** The paper: text pieces by their dots from the left edge, images as # per 8 x 8 dots. */
    static void printPaper() {
        System.out.println("paper:");
        for (ShadowPrint.Line line : new ArrayList<>(ShadowPrint.paper)) {
            if (line.feed > 0) {
                System.out.println("  ~ fed " + line.feed + " dots");
            }
            for (ShadowPrint.Piece piece : line.pieces) {
                System.out.println(String.format("  dots %3d-%3d font %d: %s", piece.x, piece.end, piece.font, piece.text));
            }
            for (int r = 0; r < line.dots.size(); r += 8) {
                StringBuilder cells = new StringBuilder("  |");
                for (int c = 0; c < ShadowPrint.WIDTH; c += 8) {
                    boolean ink = false;
                    for (int i = r; i < r + 8 && i < line.dots.size(); i++) {
                        for (int j = c; j < c + 8; j++) {
                            ink |= line.dots.get(i)[j];
                        }
                    }
                    cells.append(ink ? '#' : ' ');
                }
                System.out.println(cells.append('|'));
            }
        }
    }
}
