/*
 * Lets the user pick one phone number from the device's contacts and hands it back to the activity
 * that started this one. A two-line list shows each phone entry's name and number, and a search
 * box swaps in a newly filtered cursor on every edit. A tap returns the chosen number under the
 * extra "var1" with RESULT_OK, then closes. The first list and every search both draw their rows
 * from findContacts.
 */
package com.norterex.gramitch.ZadOrders;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class srch_contact extends AppCompatActivity {

    SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srch_contact);

        // Starts with an empty search, whose pattern "%%" matches every non-null name or number.
        // The name and number columns fill the row's text1 and text2, and flag 0 turns off
        // automatic requerying.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, findContacts(""),
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A cursor adapter's item is its cursor moved to that row, so the number is read
                // from the tapped entry.
                Cursor contact = (Cursor) adapter.getItem(position);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("var1", contact.getString(contact.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // changeCursor closes the previous cursor; the text is trimmed first, so " 765 "
                // searches for "765".
                adapter.changeCursor(findContacts(s.toString().trim()));
            }
        });
    }

    // The phone's numbers whose contact name or number holds the search text.
    Cursor findContacts(String text) {
        // _ID stays in the projection because a cursor adapter needs an _id column. The text goes
        // in as selection arguments, not into the SQL, and a % or _ in it still acts as a LIKE
        // wildcard.
        return getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ? OR "
                        + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?",
                new String[]{"%" + text + "%", "%" + text + "%"},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    }
}
