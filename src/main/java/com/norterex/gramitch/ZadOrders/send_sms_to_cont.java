/*
 * Sends one SMS to each comma-separated number passed in, then finishes with a result for its
 * caller. The recipients come from extra var1 and the text from extra var2. Missing extras or a
 * thrown error end it with RESULT_CANCELED. A completed loop returns RESULT_OK with var1 set, even
 * when every number was blank.
 */
package com.norterex.gramitch.ZadOrders;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;

public class send_sms_to_cont extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_sms_to_cont);

        String numberList = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            numberList = extras.getString("var1");
        }else{

            Intent returnIntent = new Intent();

            Toast toast = Toast.makeText(send_sms_to_cont.this, "No Contact", Toast.LENGTH_LONG);
            toast.show();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            return;

        }

        String msg="";
        extras = getIntent().getExtras();
        if(extras != null){
            msg = extras.getString("var2");
            //The key argument here must match that used in the other activity
        }else{

            Intent returnIntent = new Intent();

            Toast toast = Toast.makeText(send_sms_to_cont.this, "No Message", Toast.LENGTH_LONG);
            toast.show();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            return;

        }

        try {
            SmsManager smsManager = SmsManager.getDefault();
            // For example, "0501, ,0502" sends two messages, because blank entries are skipped.
            String[] parts = numberList.split(",");
            boolean sent = false;
            for (String number : parts) {

                if (!number.trim().equals("")) {


                    // divideMessage splits long text into SMS-sized parts sent as one multipart
                    // message. No sent or delivery intents are passed, so the result does not
                    // confirm delivery.
                    ArrayList<String> message = smsManager.divideMessage(msg);
                    smsManager.sendMultipartTextMessage(number, null, message, null, null);
                    sent = true;
                }
            }
            // sent stays false only when every entry is blank, and that case shows "No Contact"
            // but still returns RESULT_OK.
            if(sent){
                Toast toast = Toast.makeText(send_sms_to_cont.this, "Message Sent!", Toast.LENGTH_LONG);
                toast.show();

            }else{
                Toast toast = Toast.makeText(send_sms_to_cont.this, "No Contact", Toast.LENGTH_LONG);
                toast.show();

            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra("var1","sd");
            setResult(RESULT_OK, returnIntent);
            finish();

        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), "SMS faild, please try again later!"+e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();

            Intent returnIntent = new Intent();

            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }
}
