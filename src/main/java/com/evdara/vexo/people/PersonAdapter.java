/*
 * Lists contacts from the model's friends or blocks, narrowed by a case-insensitive search. It
 * also supplies the section letters a ListView needs for fast scrolling. The full list is fixed at
 * construction, and setFilterString derives the shown list from it. generateHeaders then rebuilds
 * the sections for exactly those rows, so each filter change keeps the rows and the index in step.
 */
package com.evdara.vexo.people;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.evdara.vexo.model.Contact;
import com.evdara.vexo.model.SharedModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PersonAdapter extends BaseAdapter implements SectionIndexer {
  /**
   * Section label shared by every username whose first character is not an ASCII letter.
   */
  private static final String NONALPHA_SYMBOL = "#";

  private List<Contact> mPeopleBase;
  /**
   * Either the base list itself or a new filtered list; every row, count and section reads this.
   */
  private List<Contact> mPeople;
  private Context mContext;
  private List<SectionHeader> mHeaders;
  /**
   * Symbols of mHeaders in the same order, returned as the fast-scroll sections.
   */
  private String[] mHeaderStrings;

  private class SectionHeader {
    public String symbol;
    public int position;

    public SectionHeader(String sym, int pos) {
      symbol = sym;
      position = pos;
    }
  }

  public PersonAdapter(Context context, PeopleActivity.Display display) {
    mContext = context;
    mPeopleBase = display == PeopleActivity.Display.Friend ?
        SharedModel.sharedModel().friends() : SharedModel.sharedModel().blocks();
    mHeaders = new ArrayList<SectionHeader>();
    setFilterString(null);
    generateHeaders();
  }

  @Override
  public int getCount() {
    return mPeople.size();
  }

  @Override
  public Object getItem(int i) {
    return mPeople.get(i);
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    PersonView v;
    if (view != null && view instanceof PersonView) {
      v = (PersonView) view;
    } else {
      v = new PersonView(mContext);
    }
    Contact data = mPeople.get(i);
    v.setPerson(data);
    v.setLayoutParams(
        new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT, 0));

    return v;
  }

  public void setFilterString(String filter) {
    if (filter == null || filter.length() == 0) {
      mPeople = mPeopleBase;
      generateHeaders();
      notifyDataSetChanged();
      return;
    }

    // A fresh list is built so the base list keeps every contact for later filters.
    mPeople = new ArrayList<Contact>();
    filter = filter.toLowerCase();
    for (int i = 0; i < mPeopleBase.size(); ++i) {
      // Example: filter 'An' becomes 'an' and keeps username 'dan' or full name 'Ann Lee'; because
      // of the else-if, a contact matching both is added once.
      if (mPeopleBase.get(i).username().toLowerCase().contains(filter)) {
        mPeople.add(mPeopleBase.get(i));
      } else if (mPeopleBase.get(i).fullName().toLowerCase().contains(filter)) {
        mPeople.add(mPeopleBase.get(i));
      }
    }

    // Sections are rebuilt for the filtered rows, so the fast-scroll index matches them.
    generateHeaders();
    notifyDataSetChanged();
  }

  public void generateHeaders() {
    mHeaders.clear();
    for (int i = 0; i < mPeople.size(); i++) {
      Contact person = mPeople.get(i);
      String username = person.username();
      assert username != null : "Null username!?";
      // An empty username would make substring(0, 1) throw, so each contact needs a non-empty name
      // here.
      assert username.length() > 0 : "User with empty username exists!";
      String start = username.substring(0, 1).toUpperCase(Locale.ENGLISH);
      boolean isAlpha = start.matches("[A-Za-z]");
      String s = isAlpha ? start : NONALPHA_SYMBOL;
      // Example: alice, bob, bart, 9x, zed give sections A at 0, B at 1, # at 3 and Z at 4. Only
      // adjacent equal symbols merge, so a list not grouped by first letter repeats a symbol.
      addHeaderIfNeeded(new SectionHeader(s, i));
    }
    generateHeaderStrings();
  }

  // Only starts a new section when the symbol differs from the previous one
  private void addHeaderIfNeeded(SectionHeader header) {
    if (mHeaders.size() == 0) {
      mHeaders.add(header);
    } else if (!mHeaders.get(mHeaders.size() - 1).symbol.equals(header.symbol)) {
      mHeaders.add(header);
    }
  }

  private void generateHeaderStrings() {
    mHeaderStrings = new String[mHeaders.size()];
    for (int i = 0; i < mHeaderStrings.length; ++i) {
      mHeaderStrings[i] = mHeaders.get(i).symbol;
    }
  }

  @Override
  public int getPositionForSection(int i) {
    assert mHeaders.size() > 0 : "This shouldn't be called if there aren't any sections";
    return mHeaders.get(i).position;
  }

  @Override
  public int getSectionForPosition(int i) {
    assert mHeaders.size() > 0 : "This shouldn't be called if there aren't any sections";
    // Rows before the first section map to section 0.
    if (i < mHeaders.get(0).position) {
      return 0;
    }
    for (int j = 1; j < mHeaders.size(); ++j) {
      // Finds the first section starting after row i and returns the one before it; with the
      // example headers, row 2 stops at # (position 3) and returns 1, which is B.
      if (mHeaders.get(j).position > i) {
        return j - 1;
      }
    }
    return mHeaders.size() - 1;
  }

  @Override
  public Object[] getSections() {
    return mHeaderStrings;
  }
}
