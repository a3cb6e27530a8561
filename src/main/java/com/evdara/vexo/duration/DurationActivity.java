/*
 * Lets the user choose how the message held in TempMessage.sTempMessage is delivered: a timed
 * duration, a calendar start and end, or a web banner. onCreate shows the message's first image
 * with its chosen filter, builds all three option views once and starts on the timed choice. Each
 * button records the destination on the message and swaps which view fills the container. Sending
 * copies the chosen values into the message and opens the next screen.
 */
package com.evdara.vexo.duration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.TempMessage;
import com.evdara.vexo.model.TempMessage.Destination;
import com.evdara.vexo.recipients.RecipientsActivity;
import com.evdara.vexo.sendmessage.SendMessageActivity;

public class DurationActivity extends Activity {

	private TempMessage mMessage;

	private FrameLayout mContainerLayout;
	private DurationView mDurationView;
	private DateView mDatePickerView;
	private View mWebBannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_duration);

		mMessage = TempMessage.sTempMessage;
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setImageBitmap(mMessage.getFilteredBitmap(0,
				mMessage.getFilterIndex(0)));

		// The views live as long as the activity, so switching back to one keeps what was entered
		// in it.
		mDurationView = new DurationView(this);
		mDatePickerView = new DateView(this);
		mWebBannerView = new View(this);
		mWebBannerView.setBackgroundColor(Color.GREEN);

		mContainerLayout = (FrameLayout) findViewById(R.id.durationContentView);
		setType(Destination.Timed);
	}

	private void setType(Destination type) {
		mMessage.setDestination(type);

		mContainerLayout.removeAllViews();
		if (type == Destination.Timed) {
			mContainerLayout.addView(mDurationView);
		} else if (type == Destination.Calendar) {
			mContainerLayout.addView(mDatePickerView);
		} else {
			mContainerLayout.addView(mWebBannerView);
		}
	}

	public void timedButtonPressed(View view) {
		setType(Destination.Timed);
	}

	public void dateButtonPressed(View view) {
		setType(Destination.Calendar);
	}

	public void webButtonPressed(View view) {
		setType(Destination.Web);
	}

	public void sendButtonPressed(View view) {
		Destination type = mMessage.getDestination();
		// Timed and calendar sends both copy the duration and the date range, whichever view was
		// shown, and go on to recipient selection; any other destination goes straight to the send
		// screen.
		if ((type == Destination.Timed) || (type == Destination.Calendar)) {
			mMessage.setDuration(mDurationView.getDuration());
			mMessage.setStartTime(mDatePickerView.getStartDate());
			mMessage.setEndTime(mDatePickerView.getEndDate());
			Intent intent = new Intent(this, RecipientsActivity.class);
			startActivity(intent);
		} else {
			// Web banner is set up
			Intent intent = new Intent(this, SendMessageActivity.class);
			startActivity(intent);
		}
	}

}
