/*
 * Shows the user's friends or blocked people in one list, switched by a radio group between two
 * display modes. updateDisplayState applies the mode: it sets the header text and shows or hides
 * the search box and add button. It also builds a fresh PersonAdapter from the model's list and
 * checks the matching radio button. Search text filters the current adapter, and long-press
 * actions send remove, block or unblock requests to the shared model. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, rebuilds the list on friend or block changes.
 */
package com.evdara.vexo.people;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.parse.ParseException;
import com.evdara.vexo.R;
import com.evdara.vexo.model.Contact;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.shared.AlertHelper;

public class PeopleActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

  /**
   * Chooses both the controls shown and which model list PersonAdapter reads.
   */
  enum Display {
    Friend,
    Block,
  }

  private PersonAdapter mPersonAdapter;
  /**
   * Current mode; setDisplayType compares against it to skip rebuilding when nothing changed.
   */
  private Display mDisplayType;
  private BroadcastReceiver mReceiver;
  private Typeface mPandoTypefaceBold;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_friends);

    RadioGroup group = (RadioGroup) findViewById(R.id.person_list_group);
    group.setOnCheckedChangeListener(this);

    EditText search = (EditText) findViewById(R.id.friend_search);
    search.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }
      @Override
      public void afterTextChanged(Editable editable) {
        issueQuery();
      }
    });

    ListView peopleList = (ListView) findViewById(R.id.account_person_list);
    // Long-pressing a row opens the menu built in onCreateContextMenu for the current mode.
    registerForContextMenu(peopleList);

    // Set before the first updateDisplayState so the adapter exists before any search text or
    // context action can use it.
    mDisplayType = Display.Friend;
    updateDisplayState();

    // Any friend or block change rebuilds the adapter for the current mode. The new adapter starts
    // unfiltered, and text left in the search box is not reapplied until it changes.
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        updateDisplayState();
      }
    };
    IntentFilter changes = new IntentFilter(SharedModel.FRIEND_CHANGE_INTENT);
    changes.addAction(SharedModel.BLOCK_CHANGE_INTENT);
    LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, changes);

    mPandoTypefaceBold = Typeface.
            createFromAsset(getAssets(), getResources().getString(R.string.pando_typeface));
    TextView header = (TextView) findViewById(R.id.friends_title);
    header.setTypeface(mPandoTypefaceBold);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pairs with the registration in onCreate; without it the manager would keep delivering
    // broadcasts to a destroyed activity.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // Friend mode inflates the friend actions and block mode the block actions, so each item id
    // below only appears in its own mode.
    if (mDisplayType == Display.Friend) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.friend_actions, menu);
    } else if (mDisplayType == Display.Block) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.block_actions, menu);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // No header rows are added to this list, so the menu position is the adapter index directly.
    Contact person = (Contact)mPersonAdapter.getItem(info.position);

    switch(item.getItemId()) {
      case R.id.context_delete_friend:
        // Only the model is asked to change here; this method does not touch the adapter.
        SharedModel.sharedModel().removeFriend(person);
        break;
      case R.id.context_block_friend:
        SharedModel.sharedModel().addBlock(person);
        break;
      case R.id.context_unblock_block:
        SharedModel.sharedModel().removeBlock(person);
    }
    return true;
  }

  private void setDisplayType(Display type) {
    // updateDisplayState checks a radio button, which can fire onCheckedChanged and come back here
    // with the type already set; the guard turns that call into a no-op instead of a second
    // rebuild.
    if (mDisplayType != type) {
      mDisplayType = type;
      updateDisplayState();
    }
  }

  private void updateDisplayState() {
    EditText search = (EditText) findViewById(R.id.friend_search);
    ImageButton addFriendButton = (ImageButton) findViewById(R.id.add_friend_button);
    TextView title = (TextView) findViewById(R.id.friends_title);

    // Search and the add button exist only for friends; block mode hides them with GONE so they
    // take no space.
    if (mDisplayType == Display.Friend) {
      search.setVisibility(View.VISIBLE);
      addFriendButton.setVisibility(View.VISIBLE);
      title.setText(R.string.friend_list);
    } else {
      search.setVisibility(View.GONE);
      addFriendButton.setVisibility(View.GONE);
      title.setText(R.string.block_list);
    }
    ListView peopleList = (ListView)findViewById(R.id.account_person_list);
    // The adapter reads the model's list when it is built, so it is recreated on every mode change
    // and every friend or block broadcast.
    mPersonAdapter = new PersonAdapter(this, mDisplayType);
    // Toggle fast scroll so the section index is rebuilt for the new adapter
    peopleList.setFastScrollEnabled(false);
    peopleList.setAdapter(mPersonAdapter);
    peopleList.setFastScrollEnabled(true);

    // Keeps the radio group in step with the mode, including on the first call from onCreate and
    // on broadcast rebuilds.
    RadioButton toCheck = (RadioButton)
        findViewById(mDisplayType == Display.Friend ? R.id.friend_list : R.id.block_list);
    toCheck.setChecked(true);
  }

  private void issueQuery() {
    EditText search = (EditText) findViewById(R.id.friend_search);
    String queryString = search.getText().toString();
    // Filters the adapter built for the current mode, matching on username or full name.
    mPersonAdapter.setFilterString(queryString);
  }

  /**
   * Public with a single View parameter, the form a layout onClick attribute calls; opens the
   * add-friend search screen.
   */
  public void addFriendButtonClicked(View addFriendButton) {
    Intent intent = new Intent(this, AddFriendActivity.class);
    startActivity(intent);
  }

  public void updateFriendsClicked(View updateFriendsButton) {
    String message = getString(mDisplayType == Display.Friend ? R.string.updating_friends :
        R.string.updating_blocks);
    // Indeterminate dialog with an empty title, closed in the callback whether the redownload
    // succeeds or fails.
    final ProgressDialog dialog = ProgressDialog.show(this, "", message, true);
    if (mDisplayType == Display.Friend) {
      // An error is shown once the dialog closes.
      SharedModel.sharedModel().redownloadFriends(new SharedModel.ModelUpdateCallback() {
        @Override
        public void done(ParseException e) {
          dialog.dismiss();
          if (e != null) {
            AlertHelper.alertWithMessage(PeopleActivity.this, e.getLocalizedMessage());
          }
        }
      });
    } else {
      SharedModel.sharedModel().redownloadBlocks(new SharedModel.ModelUpdateCallback() {
        @Override
        public void done(ParseException e) {
          dialog.dismiss();
          if (e != null) {
            AlertHelper.alertWithMessage(PeopleActivity.this, e.getLocalizedMessage());
          }
        }
      });
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    // Any other id is ignored, leaving the mode as it was.
    if (checkedId == R.id.friend_list) {
      setDisplayType(Display.Friend);
    } else if (checkedId == R.id.block_list) {
      setDisplayType(Display.Block);
    }
  }
}
