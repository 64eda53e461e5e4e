/*
 * Robolectric tests of MainActivity, a WebView shell that loads the order site and acts on special
 * pages: printing an order, picking a contact, sending SMS, choosing a file and posting a
 * notification. Each action then opens the page's return or cancel address. Tests start the
 * activity through its controller and open pages by loading a URL and firing onPageFinished by
 * hand. They answer activities the app started for a result, then read printed pieces, sent
 * messages, toasts and played sounds from shadows reset before each test.
 */
package com.norterex.gramitch.ZadOrders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ShadowNotificationSound;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import com.evsavex.drv.ShadowPrint;
import com.evsavex.gcprinter.GCAndroidPrint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every page address is built on this base, and the pages' relative "return" and "cancel"
     * values are joined to it.
     */
    static final String SITE = "https://orders-host.example/orders/";
    ActivityController<MainActivity> controller;
    MainActivity app;
    WebView web;
    /**
     * The intent of the last activity the app started for a result, kept so answer delivers its
     * result to that same request.
     */
    Intent started;

    @Before
    public void newPhone() {
        ShadowPrint.reset();
        ShadowSentSms.sent.clear();
        ShadowNotificationSound.played.clear();
    }

    /** Closes the app, and with it the printer's worker. */
    @After
    public void closeApp() {
        // A test may already have closed the app, so a second destroy is skipped.
        if (controller != null && !app.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    void start(Intent intent) {
        closeApp();
        // setup runs the activity through create, start and resume, so the first page load and
        // permission request have already happened.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        app = controller.get();
        web = app.webView;
    }

    /** Opens a page as the WebView does, and lets the printer finish. */
    void open(String page) throws InterruptedException {
        web.loadUrl(SITE + page);
        // The shadow WebView fires no page callbacks on loadUrl, so onPageFinished is called here
        // with the loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        // A page may start a print job on the printer's worker thread. Waiting out GC_PRN_BUSY and
        // then idling the main looper lets the job's results reach the WebView.
        while (app.mGcAndroidPrint.GcGetPrnStatus() == GCAndroidPrint.GC_PRN_BUSY) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the app started for a result, with the app's intent. */
    <T extends Activity> T startedActivity(Class<T> type) {
        // Fails unless the next activity started for a result has the given class. That activity
        // is then built from the app's own intent, so it sees the same extras.
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    void answer(Activity activity) {
        // Feeds the activity's result code and intent back to the app as the answer to the request
        // it started.
        shadowOf(app).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    static List<ShadowPrint.Piece> printed() {
        List<ShadowPrint.Piece> pieces = new ArrayList<>();
        for (ShadowPrint.Line line : ShadowPrint.paper) {
            pieces.addAll(line.pieces);
        }
        return pieces;
    }

    @Test
    public void startShowsLoadingImageThenHomePage() throws Exception {
        start(null);
        assertEquals(SITE, web.getUrl());
        assertEquals(View.VISIBLE, app.findViewById(R.id.imageLoading1).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        open("");
        assertEquals(View.GONE, app.findViewById(R.id.imageLoading1).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void orderPrintsEachLineAlignedAndOpensReturnPage() throws Exception {
        start(null);
        // The pr value holds '@'-separated lines with '$' for a space. Their first letter sets
        // alignment (L, C, R) and the second the font, with B giving 3, N 1 and S 2. "Total" in
        // font 1 is 60 dots, centred at (384-60)/2=162, and "12.50" ends at dot 384.
        open("pr_order.aspx?pr=LBHello$World@CNTotal@RS12.50&cancel=c.aspx&return=r.aspx");

        assertEquals(SITE + "r.aspx", web.getUrl());
        List<ShadowPrint.Piece> pieces = printed();
        assertEquals(3, pieces.size());
        assertEquals("Hello World", pieces.get(0).text);
        assertEquals(0, pieces.get(0).x);
        assertEquals(3, pieces.get(0).font);
        assertEquals("Total", pieces.get(1).text);
        assertEquals((384 - 5 * 12) / 2, pieces.get(1).x);
        assertEquals(1, pieces.get(1).font);
        assertEquals("12.50", pieces.get(2).text);
        assertEquals(384, pieces.get(2).end);
        assertEquals(2, pieces.get(2).font);
    }

    @Test
    public void pickedContactReachesReturnPageAndBackGivesCancelPage() throws Exception {
        PhoneContacts.install("Ann Lee", "0501234567", "Bob Ray", "0507654321");
        start(null);
        open("load_contact.aspx?cancel=c.aspx&return=r.aspx");
        srch_contact search = startedActivity(srch_contact.class);
        ListView list = search.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        ((EditText) search.findViewById(R.id.search)).setText("765");
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        answer(search);
        // The picked number is appended to the return page as id.
        assertEquals(SITE + "r.aspx?id=0507654321", web.getUrl());

        open("load_contact.aspx?cancel=c.aspx&return=r.aspx");
        search = startedActivity(srch_contact.class);
        // Backing out finishes with no number, so the cancel page opens without an id.
        search.onBackPressed();
        answer(search);
        assertEquals(SITE + "c.aspx", web.getUrl());
    }

    @Test
    public void smsPageSendsTheMessageToEachNumberAndOpensReturnPage() throws Exception {
        start(null);
        // "to" lists numbers split by commas, and '$' in msg becomes a space. Each number is sent
        // the message, then a toast shows and the return page opens.
        open("send_sms.aspx?to=0501234567,0507654321&msg=Order$ready&cancel=c.aspx&return=r.aspx");
        answer(startedActivity(send_sms_to_cont.class));

        assertEquals(2, ShadowSentSms.sent.size());
        assertEquals("0501234567", ShadowSentSms.sent.get(0).getDestinationAddress());
        assertEquals("0507654321", ShadowSentSms.sent.get(1).getDestinationAddress());
        assertEquals(List.of("Order ready"), ShadowSentSms.sent.get(1).getParts());
        assertEquals("Message Sent!", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE + "r.aspx", web.getUrl());

        // A text too long for one message goes in parts.
        String longText = "Order ready at table 4.".repeat(10);
        open("send_sms.aspx?to=0501234567&msg=" + longText.replace(" ", "$") + "&cancel=c.aspx&return=r.aspx");
        answer(startedActivity(send_sms_to_cont.class));
        List<String> parts = ShadowSentSms.sent.get(2).getParts();
        assertEquals(2, parts.size());
        assertEquals(longText, String.join("", parts));
    }

    @Test
    public void smsPageWithNoNumberSendsNothing() throws Exception {
        start(null);
        open("send_sms.aspx?to=&msg=Order$ready&cancel=c.aspx&return=r.aspx");
        // With no number nothing is sent and the activity toasts "No Contact". Started with no
        // extras at all, it also finishes with RESULT_CANCELED.
        startedActivity(send_sms_to_cont.class);

        assertEquals(0, ShadowSentSms.sent.size());
        assertEquals("No Contact", ShadowToast.getTextOfLatestToast());

        send_sms_to_cont noExtras = Robolectric.buildActivity(send_sms_to_cont.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noExtras).getResultCode());
        assertEquals("No Contact", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fixed chooser parameters: open one image, no capture, no title and no file name hint.
     */
    static class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    public void pickedFileReachesThePageAndACancelledPickHandsNull() throws Exception {
        start(null);
        open("upload.aspx");
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> page = picked::add;
        Uri file = Uri.parse("content://media/external/images/7");

        // A picked file reaches the page's callback as a one-item array, and the page stays where
        // it was.
        chrome.onShowFileChooser(web, page, new Chooser());
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));
        assertEquals(SITE + "upload.aspx", web.getUrl());

        // Opening a second chooser before the first returns hands null to the page at once. The
        // cancelled pick then hands null too, giving three deliveries in all.
        chrome.onShowFileChooser(web, page, new Chooser());
        chrome.onShowFileChooser(web, page, new Chooser());
        assertNull(picked.get(1));
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(2));
        assertEquals(3, picked.size());
        assertEquals(SITE + "upload.aspx", web.getUrl());

        // The older WebView's chooser hands back a single file.
        List<Uri> pickedOne = new ArrayList<>();
        // The older single-file chooser receives the picked Uri itself rather than an array.
        chrome.openFileChooser(pickedOne::add, "image/*", "");
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(List.of(file), pickedOne);
        assertEquals(SITE + "upload.aspx", web.getUrl());
    }

    @Test
    public void notificationShowsAndItsTapOpensTheAppAtTheReturnPage() throws Exception {
        start(null);
        // "cur" names the page to open now and "return" the one a tap on the notification opens.
        // tap, title and body fill the sub text, title and text, with '$' as a space.
        open("mobile_not.aspx?tap=Orders&title=New$order&body=Table$4&cur=list.aspx&return=o.aspx");
        assertEquals(SITE + "list.aspx", web.getUrl());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New order", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Table 4", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Orders", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());

        // Restarting with the notification's saved intent acts as the user's tap.
        start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(SITE + "o.aspx", web.getUrl());
    }

    @Test
    public void paperOutAndHotHeadDuringAnOrderOpenTheCancelPage() throws Exception {
        // With paper out, the order makes the app toast and open the cancel page with the message
        // as id. It also plays one notification sound.
        ShadowPrint.paperOut = true;
        start(null);
        open("pr_order.aspx?pr=LNTea&cancel=c.aspx&return=r.aspx");
        assertEquals("No paper!", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE + "c.aspx?id=No paper!", web.getUrl());
        assertEquals(1, ShadowNotificationSound.played.size());

        ShadowPrint.paperOut = false;
        ShadowPrint.hot = true;
        // The hot head is reported from the printer's worker, so each round idles the main looper
        // until "Too hot!" shows or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; !web.getUrl().endsWith("Too hot!") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Too hot!", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE + "c.aspx?id=Too hot!", web.getUrl());
    }

    @Test
    public void startWithoutNetworkOpensNoPage() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app toasts and loads no page at all.
        shadowOf(network).setActiveNetworkInfo(null);
        start(null);
        assertEquals("no intenet.", ShadowToast.getTextOfLatestToast());
        assertNull(web.getUrl());
    }

    @Test
    public void pageLoadErrorShowsBlankPage() {
        start(null);
        // A load error swaps the page for about:blank and shows a toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", SITE);
        assertEquals("No Internet Connection found.", ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", web.getUrl());
    }

    @Test
    public void backAsksBeforeClosingTheApp() {
        start(null);
        // Back only asks first; the app finishes after the positive button.
        app.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to Exit ZadOrders?", shadowOf(dialog).getMessage().toString());
        assertFalse(app.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void eachPermissionIsAskedInTurnAndARefusalGivesItsToast() {
        start(null);
        // The app asks for location, contacts and SMS one after another. Each refusal's toast
        // names what was refused before the next request goes out, and the last request is
        // SEND_SMS.
        String[] refused = {"get your location", "get your phone Contact", "Send SMS"};
        for (String what : refused) {
            ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
            // Android answers a permission request as an activity result of its own.
            Intent refusal = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
            // The request code and the "@android:requestPermissions:" key route the refusal into
            // the activity's permission result callback.
            shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, refusal);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to " + what + "."));
        }
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pageGeolocationPromptIsGranted() {
        start(null);
        boolean[] answer = new boolean[2];
        // The page's geolocation prompt is allowed for this visit without being remembered.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://orders-host.example",
                (origin, allow, retain) -> {
                    answer[0] = allow;
                    answer[1] = retain;
                });
        assertTrue(answer[0]);
        assertFalse(answer[1]);
    }

    @Test
    public void closingTheAppFreesThePrinter() {
        start(null);
        // Destroying the activity frees its printer, so a paper walk then returns 0.
        closeApp();
        assertEquals(0, app.mGcAndroidPrint.GcWalkPaper(1));
    }
}
