/*
 * Lets the user pick message recipients from the shared model's friend list and hands them to the
 * send screen. The adapter reads `SharedModel.sharedModel().friends()` on every call and keeps no
 * copy, so list position i always means `friends().get(i)`. Checked state lives in the `ListView`
 * by position. Saving and restoring turns those positions into contact ids and back, so the
 * selection survives recreation. Returning from the add-friend screen reloads the list, and
 * pressing send stores the checked contacts in `TempMessage.sTempMessage` before opening
 * `SendMessageActivity`.
 */
package com.evdara.vexo.recipients;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.Contact;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.model.TempMessage;
import com.evdara.vexo.people.AddFriendActivity;
import com.evdara.vexo.sendmessage.SendMessageActivity;

import java.util.ArrayList;
import java.util.List;

public class RecipientsActivity extends Activity {

    /**
     * Request code that lets `onActivityResult` recognise the return from the add-friend screen.
     */
    private static final int ADD_FRIENDS_CODE = 222;

    /**
     * Bundle key under which the ids of the checked friends are saved.
     */
    private static final String RECIPIENTS_KEY = "com.evdara.vexo.recipients.recipients_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipients);

        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(new RecipientAdapter(this));

        // The font comes from the asset path held in a string resource, and is applied to the
        // header and the send button.
        Typeface pandoTypefaceBold = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.pando_typeface));
        TextView header = (TextView)findViewById(R.id.recipients_title);
        header.setTypeface(pandoTypefaceBold);

        Button sendButton = (Button)findViewById(R.id.sendButton);
        sendButton.setTypeface(pandoTypefaceBold);
    }

    /**
     * Update the recipients list again
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so returning from the add-friend screen reloads the list
        // even when nothing was added.
        if (requestCode == ADD_FRIENDS_CODE) {
            ListView listView = (ListView)findViewById(R.id.listView);
            RecipientAdapter adapter = (RecipientAdapter)listView.getAdapter();
            adapter.reload();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ListView listView = (ListView) findViewById(R.id.listView);

        // Ids rather than positions are saved, so restore matches each friend by id; a friend at a
        // different index after recreation still keeps its check.
        List<Contact> friends = SharedModel.sharedModel().friends();

        ArrayList<String> recipients = new ArrayList<String>();

        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < friends.size(); i++) {
            // `SparseBooleanArray.get` returns false for positions that were never recorded, so
            // those friends are left out.
            if (checked.get(i)) {
                recipients.add(friends.get(i).id());
            }
        }
        outState.putStringArrayList(RECIPIENTS_KEY, recipients);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ListView listView = (ListView)findViewById(R.id.listView);

        ArrayList<String> recipients = savedInstanceState.getStringArrayList(RECIPIENTS_KEY);

        List<Contact> friends = SharedModel.sharedModel().friends();

        for (int i = 0; i < friends.size(); i++) {
            // Every friend is set explicitly, checked or unchecked. Example: with saved ids
            // ["a","c"] and friends a, b, c, positions 0 and 2 are checked and 1 is cleared.
            listView.setItemChecked(i, recipients.indexOf(friends.get(i).id()) != -1);
        }
    }

    public void addFriendButtonPressed(View sender) {
        Intent intent = new Intent(this, AddFriendActivity.class);
        startActivityForResult(intent, ADD_FRIENDS_CODE);
    }

    /**
     * Gathers the checked contacts in list order and passes them through the static `TempMessage`,
     * so they must be set before the send screen starts. With nothing checked, an empty list is
     * still set and the screen still opens.
     */
    public void sendButtonPressed(View sender) {
        ListView listView = (ListView)findViewById(R.id.listView);

        List<Contact> friends = SharedModel.sharedModel().friends();
        List<Contact> recipients = new ArrayList<Contact>();

        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < friends.size(); i++) {
            if (checked.get(i)) {
                recipients.add(friends.get(i));
            }
        }

        TempMessage.sTempMessage.setRecipients(recipients);

        Intent intent = new Intent(this, SendMessageActivity.class);
        startActivity(intent);
    }

    private class RecipientAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public RecipientAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * `notifyDataSetChanged` makes the `ListView` query `getCount` and `getView` again, which
         * re-read the current friend list.
         */
        public void reload() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return SharedModel.sharedModel().friends().size();
        }

        @Override
        public Contact getItem(int position) {
            return SharedModel.sharedModel().friends().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View contactView = convertView;

            // A recycled row is reused and only its text and font are reset.
            if (contactView == null) {
                // The platform's multiple-choice row provides a checkable `text1` view.
                contactView = mInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent,false);
            }

            TextView textView = (TextView)contactView.findViewById(android.R.id.text1);

            Contact contact = this.getItem(position);
            textView.setText(contact.fullName());

            Typeface pandoTypefaceBold = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.pando_typeface));
            textView.setTypeface(pandoTypefaceBold);

            return contactView;
        }
    }

}
