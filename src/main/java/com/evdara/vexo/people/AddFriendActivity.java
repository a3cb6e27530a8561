/*
 * Lets the user search for people to add as friends, or invite others. Typing in the search box
 * schedules a query on the main-thread handler, and each edit cancels the pending one. Only text
 * left unchanged for QUERY_DELAY milliseconds reaches NewFriendsAdapter.setQueryString, which asks
 * the shared model and fills the list. Tapping the first row opens a share chooser with an invite
 * message. Tapping any other row asks for confirmation before adding that contact as a friend and
 * closing the screen.
 */
package com.evdara.vexo.people;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.Contact;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.shared.AlertHelper;

public class AddFriendActivity extends Activity {
  /**
   * Pause in milliseconds, as postDelayed reads it, that typing must hold before a search runs.
   */
  private static final int QUERY_DELAY = 1000;

  private NewFriendsAdapter mAdapter;

  /**
   * Static, so one handler on the main looper serves every instance; each instance only removes
   * its own runnable.
   */
  private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
  /**
   * One runnable object is kept for the activity so that removeCallbacks can find and cancel the
   * one posted earlier.
   */
  private Runnable mQueryRunnable = new Runnable() {
    @Override
    public void run() {
      issueQuery();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_add_friend);

    EditText search = (EditText) findViewById(R.id.add_friend_search);
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
      @Override
      public void afterTextChanged(Editable editable) {
        waitForQuery();
      }
    });

    ListView resultsList = (ListView) findViewById(R.id.add_friend_list);
    mAdapter = new NewFriendsAdapter(this);
    resultsList.setAdapter(mAdapter);
    resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The first row is the invite cell; the rest are search results
        if (position == 0) {
          String subject = getString(R.string.invite_subject);
          String message = getString(R.string.invite_message);

          Intent sharingIntent = new Intent(Intent.ACTION_SEND);
          sharingIntent.setType("text/plain");
          sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
          sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

          startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
        } else {
          Activity activity = AddFriendActivity.this;
          // Rows from 1 up map to result index position minus 1 inside the adapter, so this is
          // never the null invite item.
          final Contact toAdd = (Contact) mAdapter.getItem(position);
          String formattedMsg = getString(R.string.add_friend_format, toAdd.username());
          String yes = getString(R.string.add_friend_yes);
          String no = getString(R.string.add_friend_no);
          AlertHelper.promptWithMessage(activity, formattedMsg, new String[]{yes, no},
              new AlertHelper.AlertCallback() {
            @Override
            public void done(AlertDialog dialog, int buttonIndex) {
              // Index 0 is the first button, the yes label; any other index does nothing here.
              if (buttonIndex == 0) {
                SharedModel.sharedModel().addFriend(toAdd);
                finish();
              }
            }
          });
        }
      }
    });

    Typeface pandoTypefaceBold = Typeface.
        createFromAsset(getAssets(), getResources().getString(R.string.pando_typeface));
    TextView header = (TextView) findViewById(R.id.add_friends_title);
    header.setTypeface(pandoTypefaceBold);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A query still waiting for the typing pause is dropped with the screen.
    mMainHandler.removeCallbacks(mQueryRunnable);
  }

  // Debounces typing so a query is only issued once input pauses
  private void waitForQuery() {
    // Example: typing 'a' then 'ab' 400 ms later cancels the first post, so a single query for
    // 'ab' runs 1400 ms after the first keystroke.
    mMainHandler.removeCallbacks(mQueryRunnable);
    mMainHandler.postDelayed(mQueryRunnable, QUERY_DELAY);
  }

  private void issueQuery() {
    // The box is read when the delay expires, not when the edit happened, so the newest text is
    // the one sent.
    EditText editText = (EditText) findViewById(R.id.add_friend_search);
    String queryString = editText.getText().toString();
    mAdapter.setQueryString(queryString);
  }
}
