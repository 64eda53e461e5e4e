/*
 * Hosts the orders web site in a WebView and links its pages to device features. After each page
 * finishes loading, its URL is checked for four page names, and the query parameters drive a
 * contact picker, a local notification, a receipt printout through GCAndroidPrint, or an
 * SMS-sending activity. The return and cancel page names are kept in the shared fields ok_pag and
 * cancl_pag. onActivityResult and the printer message handler later load one of those pages, so a
 * page must set them before its result comes back. Runtime permissions are asked one at a time at
 * startup: location, then contacts, then SMS.
 */
package com.norterex.gramitch.ZadOrders;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evsavex.gcprinter.GCAndroidPrint;

import java.util.Date;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the contact picker started from the load_contact page; its result loads
     * ok_pag with the returned value or cancl_pag.
     */
    public static final int REQUEST_CODE_FUNCTONE = 100;
    /**
     * Shared by the newer file chooser and the SMS activity; onActivityResult tells the two apart
     * by whether uploadMessage is still pending.
     */
    public static final int REQUEST_CODE_FUNCTONE2 = 101;
    /**
     * Used by the openFileChooser overloads, whose single-Uri callback is kept in mUploadMessage
     * until onActivityResult answers it.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser; at most one is held, and it is answered and cleared
     * in onActivityResult or replaced after answering it with null.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    WebView webView;
    String cancl_pag;
    /**
     * Page to open at launch, taken from the ok_pag extra that a notification tap puts on the
     * intent; empty means the site root.
     */
    String ok_pag2 = "";
    /**
     * askNextPermission depends on the numeric order of these codes (111 < 112 < 114) to know
     * which request comes after the one just answered.
     */
    private static final int ACCESS_FINE_LOCATION = 111;
    private static final int READ_CONTACTS = 112;
    private static final int SEND_SMS = 114;
    /**
     * Success page taken from the return query parameter of the last device-action page;
     * onActivityResult loads it when the action succeeds.
     */
    String ok_pag;

    /**
     * Printer library instance, set up in onCreate and released in onDestroy.
     */
    GCAndroidPrint mGcAndroidPrint = new GCAndroidPrint();

    /**
     * Receives printer status messages. It is built on the main looper, so it can show toasts and
     * drive webView directly.
     */
    public class GcMsgHandler extends Handler {

        public GcMsgHandler(Looper looper) {
            super(looper);
        }

        /**
         * Callers catch any exception from here, so a sound failure does not skip the toast and
         * page load that follow it.
         */
        public void defaultMediaPlayer() throws Exception {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(MainActivity.this, notification);
            r.play();
        }

        @Override
        public void handleMessage(Message message) {
            String toastStr;
            // Paper-out and overheating both send the user to the cancel page of the last print
            // with the message as id; any other message code is ignored.
            switch (message.what) {
                //***NO PAPER***
                case GCAndroidPrint.GC_MSG_PAPER:
                    toastStr = "No paper!";
                    try {
                        defaultMediaPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(MainActivity.this, toastStr, Toast.LENGTH_LONG).show();
                    // For example, with cancl_pag "ord1" this loads the orders base address
                    // followed by ord1?id=No paper!.
                    webView.loadUrl("https://orders-host.example/orders/" +cancl_pag+ "?id=" +toastStr);
                    break;

                //***PRINTER TOO HOT***
                case GCAndroidPrint.GC_MSG_HOT:
                    toastStr = "Too hot!";
                    try {
                        defaultMediaPlayer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(MainActivity.this, toastStr, Toast.LENGTH_LONG).show();
                    webView.loadUrl("https://orders-host.example/orders/" +cancl_pag+ "?id=" +toastStr);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each branch only warns on a denial; the request chain continues whatever the answer.
        switch (requestCode) {
            case READ_CONTACTS:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(
                            this,
                            "The app was not allowed to get your phone Contact. Hence, it cannot function properly. Please consider granting it this permission",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case ACCESS_FINE_LOCATION:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(
                            this,
                            "The app was not allowed to get your location. Hence, it cannot function properly. Please consider granting it this permission",
                            Toast.LENGTH_LONG).show();
                }
                break;

            // SMS is the last link: askNextPermission(SEND_SMS) matches neither of its branches,
            // so nothing more is asked.
            case SEND_SMS:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(
                            this,
                            "The app was not allowed to Send SMS. Hence, it cannot function properly. Please consider granting it this permission",
                            Toast.LENGTH_LONG).show();
                }
        }
        // Passing the answered code lets the chain resume after it, so a denial never stops the
        // later requests.
        askNextPermission(requestCode);


    }

    // Android takes one permission request at a time and cancels any other asked meanwhile, so
    // contacts and then SMS are asked for in turn, each after the answer before it.
    private void askNextPermission(int answered) {
        // Trace: after 111 contacts is asked if missing, otherwise SMS; after 112 only SMS can be
        // asked; after 114 nothing. A permission that is already granted is skipped in favour of
        // the next one.
        if (answered < READ_CONTACTS && ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, READ_CONTACTS);
        } else if (answered < SEND_SMS && ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, SEND_SMS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The loading image stays in front until the first onPageFinished swaps the two views.
        findViewById(R.id.imageLoading1).setVisibility(View.VISIBLE);
        findViewById(R.id.web).setVisibility(View.GONE);


        // If printer setup throws, a toast says so and the rest of the app still starts.
        try{
            mGcAndroidPrint.GcPRNInit();
            // Bound to the main looper so printer messages are handled on the UI thread.
            GcMsgHandler mGcAndroidMsgHandler = new GcMsgHandler(getMainLooper());

            //set MessageHandler

            mGcAndroidPrint.GcSetMsgHandler(mGcAndroidMsgHandler);

            mGcAndroidPrint.GcSeLanguageType(GCAndroidPrint.GC_LANG_ARAB, 0);

            mGcAndroidPrint.GcSetBarcodeType(GCAndroidPrint.GC_BARCODE_CODE93);
        }
        catch (Exception e){
            Toast.makeText(this, "Printing Orders Not Available", Toast.LENGTH_SHORT).show();
        }

        // Location is asked first; if it is already granted, the chain starts as though location
        // had just been answered.
        boolean hasPermissionLocation = (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if(!hasPermissionLocation)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION

                    }, ACCESS_FINE_LOCATION);
        }
        else
        {
            askNextPermission(ACCESS_FINE_LOCATION);
        }

        webView = findViewById(R.id.web);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);

        ConnectivityManager conMgr = (ConnectivityManager)
        getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // Connectivity is checked once here. When offline, no page is loaded and the loading image
        // stays visible, because onPageFinished never runs.
        boolean isOnline = netInfo != null && netInfo.isConnected() && netInfo.isAvailable();

        final Bundle bundle  = getIntent().getExtras();
        // A launch with no extras, or a bundle without ok_pag, leaves ok_pag2 empty so the site
        // root loads.
        if(bundle != null){
            try{
                // throws when the extra is missing
                bundle .getString("ok_pag").length();
                ok_pag2  = bundle .getString("ok_pag");
            }catch(Exception e){
                ok_pag2  ="";
            }

        }else{
            ok_pag2 ="";
        }

        if(isOnline){
            if(ok_pag2.isEmpty()) {
                webView.loadUrl("https://orders-host.example/orders/");
            }else{
                // For example, a notification tap carrying ok_pag "list.aspx" opens the base
                // address followed by list.aspx.
                webView.loadUrl("https://orders-host.example/orders/" +ok_pag2);
            }
        }else{
            Toast toast = Toast.makeText(MainActivity.this, "no intenet.", Toast.LENGTH_SHORT);
                toast.show();
        }

        webView.setPadding(0, 0, 0, 0);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);

        // Handles location prompts and file uploads. The openFileChooser methods carry no
        // @Override and share FILECHOOSER_RESULTCODE, while onShowFileChooser uses
        // REQUEST_CODE_FUNCTONE2.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin that asks gets location access for this session, and the choice is
                // not stored.
                callback.invoke(origin, true, false);
            }

             protected  void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                 mUploadMessage = uploadMsg;

                 Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                 i.addCategory(Intent.CATEGORY_OPENABLE);
                 i.setType("image/*");

                 // On select image call onActivityResult method of activity
                 startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_RESULTCODE);

            }
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Answering the older callback with null before replacing it means a second
                // request never leaves the first one waiting.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                uploadMessage = filePathCallback;
                // The intent is built from the page's own file-input parameters, such as its
                // accepted types.
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_CODE_FUNCTONE2);
                } catch (ActivityNotFoundException e) {
                    // Clearing the callback and returning false tells the WebView that no chooser
                    // opened, so it expects no later answer.
                    uploadMessage = null;
                    Toast.makeText(MainActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                startActivityForResult( Intent.createChooser( i, "File Browser" ),
                        FILECHOOSER_RESULTCODE );

            }
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

        });

        //---------------------------------

            webView.setWebViewClient(new WebViewClient() {

                // Any load error shows the same toast and replaces the page with about:blank. That
                // blank page matches none of the page names checked in onPageFinished.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(MainActivity.this,"No Internet Connection found." , Toast.LENGTH_SHORT).show();
                    webView.loadUrl("about:blank");
                }

                @Override
                public void onPageStarted(WebView view, String url,Bitmap favicon)
                {
                    super.onPageStarted( view, url, favicon );
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Only the first finished load changes anything here; later calls set the same
                    // visibility again.
                    findViewById(R.id.imageLoading1).setVisibility(View.GONE);
                    findViewById(R.id.web).setVisibility(View.VISIBLE);

                    // The current URL is matched by substring in this order, and only the first
                    // matching branch runs per load.
                    if (webView.getUrl().contains("load_contact.aspx"))
                    {
                        Uri uri = Uri.parse(webView.getUrl());
                        // Stored for onActivityResult, which loads one of them when the picker
                        // returns under REQUEST_CODE_FUNCTONE.
                        cancl_pag = uri.getQueryParameter("cancel");
                        ok_pag = uri.getQueryParameter("return");

                            Intent intent = new Intent(getApplicationContext(), srch_contact.class);
                            intent.putExtra("var1", "sd");
                            startActivityForResult(intent, REQUEST_CODE_FUNCTONE);

                    }else if  (webView.getUrl().contains("mobile_not.aspx")) {
                        Uri uri = Uri.parse(webView.getUrl());
                        // The page encodes spaces as "$"; for example, "New$order" becomes "New
                        // order".
                        String tap = uri.getQueryParameter("tap").replace("$"," ");
                        String title = uri.getQueryParameter("title").replace("$"," ");
                        String body = uri.getQueryParameter("body").replace("$"," ");
                        String cur_pag = uri.getQueryParameter("cur").replace("$"," ");
                        ok_pag = uri.getQueryParameter("return");

                        // The notification carries ok_pag, so a tap reopens MainActivity on that
                        // page through ok_pag2.
                        shownotification(title, body,tap, ok_pag);
                        // The browser returns to the cur page at once, while the notification
                        // stays for later.
                        webView.loadUrl("https://orders-host.example/orders/" + cur_pag);
                    }
                    else if  (webView.getUrl().contains("pr_order.aspx")) {
                        Uri uri = Uri.parse(webView.getUrl());
                        // Print specification of "@"-separated lines; for example, "CBTotal$10"
                        // gives a centred, big line "Total 10".
                        String pr = uri.getQueryParameter("pr");
                        cancl_pag = uri.getQueryParameter("cancel");
                        ok_pag = uri.getQueryParameter("return");

                        // each "@"-separated line: alignment char, size char, then the text
                        String[] lines = pr.split("@");
                        for (String line : lines) {
                            String s = line.trim();
                            try
                            {
                                if (!s.equals("")) {

                                    // A one-character line makes substring(1, 2) throw, and the
                                    // catch below skips it; a two-character line prints empty
                                    // text.
                                    String align = s.substring(0, 1);

                                    String size = s.substring(1, 2);

                                    String text = s.substring(2, s.length());

                                    text=text.replace("$"," ");

                                    int fontSz = 0;
                                    // B selects the big font, N the small one, and any other
                                    // character the medium one.
                                    if (size.trim().equals("B")) {
                                        fontSz = GCAndroidPrint.GC_FONT_Big;
                                    } else if (size.trim().equals("N")) {
                                        fontSz = GCAndroidPrint.GC_FONT_Small;
                                    } else {
                                        fontSz = GCAndroidPrint.GC_FONT_Medium;
                                    }

                                    // GcDrawText takes three text and size pairs; filling the
                                    // first pair aligns left, the third aligns right, and anything
                                    // other than L or R uses the middle pair.
                                    if (align.trim().equals("L")) {
                                        mGcAndroidPrint.GcDrawText(text.toCharArray(), fontSz, null, 0, null, 0);
                                    } else if (align.trim().equals("R")) {
                                        mGcAndroidPrint.GcDrawText(null, 0, null, 0, text.toCharArray(), fontSz);
                                    } else {
                                        mGcAndroidPrint.GcDrawText(null, 0, text.toCharArray(), fontSz, null, 0);
                                    }

                                }
                            } catch (Exception ex)
                            {

                            }
                        }
                        // All queued lines print only after the loop. Paper or heat problems
                        // arrive later through GcMsgHandler, which then loads cancl_pag.
                        mGcAndroidPrint.GcPrintText(true);
                        webView.loadUrl("https://orders-host.example/orders/"+ok_pag.toString());
                    }
                    else if  (webView.getUrl().contains("send_sms.aspx")) {
                        Uri uri = Uri.parse(webView.getUrl());
                        cancl_pag = uri.getQueryParameter("cancel");
                        ok_pag = uri.getQueryParameter("return");

                        // The SMS activity reads recipients from var1 and text from var2. Its
                        // result comes back under REQUEST_CODE_FUNCTONE2, and with no upload
                        // pending it reaches the SMS branch of onActivityResult.
                        Intent intent = new Intent(getApplicationContext(), send_sms_to_cont.class);
                        intent.putExtra("var1", uri.getQueryParameter("to"));
                        intent.putExtra("var2", uri.getQueryParameter("msg").replace("$", " "));
                        startActivityForResult(intent, REQUEST_CODE_FUNCTONE2);
                    }
                }
            });
    }

    /**
     * Posts a high-priority public notification whose tap relaunches MainActivity on the given
     * ok_pag.
     */
    public void shownotification(String tit, String body,String tap, String ok_pag)
    {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notificationIntent.putExtra("ok_pag", ok_pag);
        // A data URI that differs on each call keeps the PendingIntents, all made with request
        // code 0, from matching one another, so each keeps its own ok_pag extra.
        notificationIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),0,
                notificationIntent, 0);
        mBuilder.setContentIntent(contentIntent);

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        mBuilder.setContentTitle(tit);
        mBuilder.setContentText(body);
        mBuilder.setSubText(tap);
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setPriority(4);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        mBuilder.setAutoCancel(true);

        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The ID comes from whole seconds since the epoch, so notifications in different seconds
        // don't replace each other, while two in the same second share an ID. For example, 5000
        // seconds gives ID 5100.
        int m = (int) ((new Date().getTime()/1000L) % Integer.MAX_VALUE);
        mNotifyMgr.notify(m + 100, mBuilder.build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The upload check comes first because REQUEST_CODE_FUNCTONE2 is shared with the SMS
        // activity. A pending uploadMessage marks the result as a file choice.
        if (requestCode == REQUEST_CODE_FUNCTONE2 && uploadMessage != null) {
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
        } else if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            // A cancelled chooser, or one that returns no data, answers the page with null.
            mUploadMessage.onReceiveValue(resultCode == RESULT_OK && data != null ? data.getData() : null);
            mUploadMessage = null;
        } else if (requestCode == REQUEST_CODE_FUNCTONE) {
            if (resultCode == RESULT_OK) {
                String number = data.getStringExtra("var1");
                // For example, with ok_pag "add.aspx" and var1 "0500", this loads the base address
                // followed by add.aspx?id=0500.
                webView.loadUrl("https://orders-host.example/orders/" + ok_pag + "?id=" + number);

            }
            else {
                webView.loadUrl("https://orders-host.example/orders/" + cancl_pag );
            }
        } else if (requestCode == REQUEST_CODE_FUNCTONE2) {
            if (resultCode == RESULT_OK) {
                data.getStringExtra("var1");
                webView.loadUrl("https://orders-host.example/orders/" + ok_pag);

            } else {
                webView.loadUrl("https://orders-host.example/orders/" + cancl_pag );
            }
        } else{
            webView.loadUrl("https://orders-host.example/orders/" + cancl_pag );
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onDestroy() {
        // The printer is released before the activity finishes tearing down.
        mGcAndroidPrint.GcPRNFree();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first. Yes finishes through the default back handling, and No
        // only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("ZadOrders")
                .setMessage("Do you really want to Exit ZadOrders?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The qualified super call is needed inside the listener; calling
                        // onBackPressed() there would show this dialog again.
                        MainActivity.super.onBackPressed();
                    }
                }).setNegativeButton(android.R.string.no, null).show();
    }
}
