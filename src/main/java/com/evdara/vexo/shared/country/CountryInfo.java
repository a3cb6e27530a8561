/*
 * Builds and caches the list of selectable countries by joining a bundled JSON asset of names and
 * alpha-2 codes with the regions libphonenumber supports, taking each calling code from
 * libphonenumber. The list is sorted with US first and then by name ignoring case, and lookups by
 * abbreviation search it linearly. Equality and hashing use the abbreviation only.
 */
package com.evdara.vexo.shared.country;

import android.content.Context;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evdara.vexo.model.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryInfo implements Comparable<CountryInfo> {
	/**
	 * Index of US in the loaded list, which holds because compareTo places US first.
	 */
	public static final int UNITED_STATES = 0;
	
	private static final String COUNTRIES_FILE = "slim-2-new.json";
	private static final String JSON_NAME = "name";
	private static final String JSON_ABBREVIATION = "alpha-2";
	
	/**
	 * Cached sorted list shared by all callers; it stays null until a load succeeds.
	 */
	private static List<CountryInfo> mList;
	
	private String mName;
	private String mAbbreviation;
	private int mCallPrefix;
	
	private CountryInfo(String name, String abbreviation, int callPrefix) {
		mName = name;
		mAbbreviation = abbreviation;
		mCallPrefix = callPrefix;
	}
	
	static List<CountryInfo> load(Context context) {
		if (mList == null) {
			HashMap<String, String> abbvToNames = new HashMap<String, String>();
			
			JSONArray countries;
			try {
				InputStream in = context.getAssets().open(COUNTRIES_FILE);
				countries = StreamHelper.readJSONArrayFromStream(in);
				in.close();
			} catch (IOException e) {
				// Because mList stays null, the next call reads the asset again.
				Log.d("vexo", "Error reading country code data file");
				// Returns an empty list without caching anything.
				return Collections.emptyList();
			}
			if (countries == null) {
				return Collections.emptyList();
			}

			for (int i = 0; i < countries.length(); i++) {
				try {
					JSONObject country = countries.getJSONObject(i);
					String name = country.getString(JSON_NAME);
					String abbv = country.getString(JSON_ABBREVIATION);
	
					// With duplicate codes the later entry's name wins; entries missing either key
					// are skipped by the catch below.
					abbvToNames.put(abbv, name);
				} catch (JSONException e) {
					Log.d("vexo", "error while dealing with country JSON data");
				}
			}
			
			mList = new ArrayList<CountryInfo>();
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			Set<String> regions = util.getSupportedRegions();
			for (String abbv : regions) {
				String name = abbvToNames.get(abbv);
				// Regions absent from the asset are left out, so the list holds only codes present
				// in both sources.
				if (name != null) {
					int prefix = util.getCountryCodeForRegion(abbv);
					
					CountryInfo info = new CountryInfo(name, abbv, prefix);
					mList.add(info);
				}
			}
			
			Collections.sort(mList);
		}
		// Callers get a read-only view, so they cannot reorder or change the shared cache.
		return Collections.unmodifiableList(mList);
	}
	
	static CountryInfo infoForCountryAbbreviation(Context context, String countryAbbreviation) {
		List<CountryInfo> infos = CountryInfo.load(context);
		CountryInfo info = null;
		// Matching ignores case, so "us" finds "US"; info is reset after each miss, so no match
		// returns null.
		for (Iterator<CountryInfo> iterator = infos.iterator(); iterator.hasNext();) {
			info = iterator.next();
			if (info.abbreviation().equalsIgnoreCase(countryAbbreviation)) {
				break;
			}
			info = null;
		}
		return info;
	}
	
	public String name() {
		return mName;
	}
	
	public String abbreviation() {
		return mAbbreviation;
	}
	
	public int callPrefix() {
		return mCallPrefix;
	}

	@Override
	public int compareTo(CountryInfo o) {
		// A null argument leaves -1, sorting this instance first.
		int i = -1;
		if (o != null) {
			// US always first
			boolean thisIsUS = mAbbreviation.equals("US");
			boolean otherIsUS = o.mAbbreviation.equals("US");
			
			if (thisIsUS && otherIsUS) {
				i = 0;
			} else {
				if (thisIsUS) {
					i = -1;
				} else if (otherIsUS) {
					i = 1;
				} else {
					// Non-US countries order by name ignoring case, so "canada" sorts before
					// "Denmark".
					i = mName.compareToIgnoreCase(o.mName);
				}
			}
			
		}
		return i;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean b = false;
		if (!(obj instanceof CountryInfo)) {
			b = false;
		} else {
			CountryInfo c = (CountryInfo)obj;
			b = mAbbreviation.equals(c.mAbbreviation);
		}
		return b;
	}
	
	@Override
	public int hashCode() {
		return mAbbreviation.hashCode();
	}
}
