/*
 * Backs the add-friend search list: row 0 is a fixed invite message, and every later row shows one
 * contact from the latest search results. setQueryString sends the text to the shared model. When
 * the answer still matches the current text, it replaces the results and tells the list to redraw.
 */
package com.evdara.vexo.people;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.Contact;
import com.evdara.vexo.model.SharedModel;
import com.evdara.vexo.shared.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class NewFriendsAdapter extends BaseAdapter {
  private static final int TEXT_SIZE = 25;
  private static final int TEXT_PADDING_DP = 10;

  private Context mContext;
  /**
   * Screen density, read once from the display metrics at construction.
   */
  private double mDensity;

  /**
   * Starts empty, so before any answer arrives the list holds only the invite row.
   */
  private List<Contact> mResults;
  /**
   * Text of the most recent search, compared against each callback's own text.
   */
  private String mQueryString;

  public NewFriendsAdapter(Context context) {
    mContext = context;
    mDensity = context.getResources().getDisplayMetrics().density;
    mResults = new ArrayList<Contact>();
  }

  // One extra row at the top for the invite cell
  @Override
  public int getCount() {
    return mResults.size() + 1;
  }

  @Override
  public Object getItem(int i) {
    // Position 0 is the invite row and yields null; position n yields result n-1.
    return i == 0 ? null : mResults.get(i - 1);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    // Applied at the end to whichever view is returned, replacing any params set inside the
    // branches.
    AbsListView.LayoutParams params =
        new AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 0);
    if (i == 0) {
      TextView messageView;
      // A recycled view is reused only if its type matches the row kind; PersonView is a
      // ViewGroup, so it never passes as the invite TextView.
      if (view != null && view instanceof TextView) {
        messageView = (TextView) view;
      } else {
        messageView = new TextView(mContext);
        // Extra left padding is added only when the view is new, so rebinding a reused view does
        // not grow its padding each time.
        messageView.setPadding(messageView.getPaddingLeft() + (int) UiHelper.dipToPx(mContext,
            TEXT_PADDING_DP), messageView.getPaddingTop(), messageView.getPaddingRight(),
            messageView.getPaddingBottom());
      }

      messageView.setText(R.string.invite_cell_message);
      messageView.setTextSize(TEXT_SIZE);

      Typeface pandoTypefaceBold = Typeface.
          createFromAsset(mContext.getAssets(), mContext.getResources().getString(R.string.pando_typeface));
      messageView.setTypeface(pandoTypefaceBold);

      view = messageView;
    } else {
      PersonView person;
      if (view != null && view instanceof PersonView) {
        person = (PersonView) view;
      } else {
        person = new PersonView(mContext);
      }
      Contact data = mResults.get(i - 1);
      person.setPerson(data);
      person.setLayoutParams(new AbsListView.LayoutParams(
          AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 0));

      view = person;
    }

    view.setLayoutParams(params);

    return view;
  }

  public void setQueryString(final String queryString) {
    mQueryString = queryString;
    SharedModel.sharedModel().issueFriendQuery(queryString, new SharedModel.FriendQueryCallback() {
      @Override
      public void done(List<Contact> users) {
        // Only the results for the latest search text are shown; a late answer to an older
        // search is dropped.
        if (queryString.equals(mQueryString)) {
          // The list passed to the callback becomes the result list that getView reads with its
          // one-row offset.
          mResults = users;
          notifyDataSetChanged();
        }
      }
    });
  }

  private double dpToPx(double dp) {
    return dp / mDensity;
  }
}
