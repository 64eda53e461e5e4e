package com.norterex.gramitch.ZadOrders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.evsavex.drv.ShadowPrint;
import com.evsavex.gcprinter.GCAndroidPrint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String SITE = "https://orders-host.example/orders/";
    MainActivity app;
    WebView web;
    Intent started;

    @Before
    public void newPhone() {
        ShadowPrint.reset();
        ShadowSentSms.sent.clear();
    }

    void start(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = app.test;
    }

    /** Opens a page as the WebView does, and lets the printer finish. */
    void open(String page) throws InterruptedException {
        web.loadUrl(SITE + page);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        while (app.mGcAndroidPrint.GcGetPrnStatus() == GCAndroidPrint.GC_PRN_BUSY) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the app started for a result, with the app's intent. */
    <T extends Activity> T startedActivity(Class<T> type) {
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    void answer(Activity activity) {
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
        assertEquals(SITE + "r.aspx?id=0507654321", web.getUrl());

        open("load_contact.aspx?cancel=c.aspx&return=r.aspx");
        search = startedActivity(srch_contact.class);
        search.onBackPressed();
        answer(search);
        assertEquals(SITE + "c.aspx", web.getUrl());
    }

    @Test
    public void smsPageSendsTheMessageToEachNumberAndOpensReturnPage() throws Exception {
        start(null);
        open("send_sms.aspx?to=0501234567,0507654321&msg=Order$ready&cancel=c.aspx&return=r.aspx");
        answer(startedActivity(send_sms_to_cont.class));

        assertEquals(2, ShadowSentSms.sent.size());
        assertEquals("0501234567", ShadowSentSms.sent.get(0).getDestinationAddress());
        assertEquals("0507654321", ShadowSentSms.sent.get(1).getDestinationAddress());
        assertEquals("Order ready", ShadowSentSms.sent.get(1).getText());
        assertEquals("Message Sent!", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE + "r.aspx", web.getUrl());
    }

    @Test
    public void smsPageWithNoNumberSendsNothing() throws Exception {
        start(null);
        open("send_sms.aspx?to=&msg=Order$ready&cancel=c.aspx&return=r.aspx");
        startedActivity(send_sms_to_cont.class);

        assertEquals(0, ShadowSentSms.sent.size());
        assertEquals("No Contact", ShadowToast.getTextOfLatestToast());
    }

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

        chrome.onShowFileChooser(web, page, new Chooser());
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(0));
        assertEquals(SITE + "upload.aspx", web.getUrl());

        chrome.onShowFileChooser(web, page, new Chooser());
        chrome.onShowFileChooser(web, page, new Chooser());
        assertNull(picked.get(1));
        started = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(2));
        assertEquals(3, picked.size());
        assertEquals(SITE + "upload.aspx", web.getUrl());
    }
}
