/*
 * Shows the images and taglines of one inbox message, but only while the message is usable: inside
 * its start/end window for calendar messages, or while seconds remain for timer messages. onCreate
 * takes the message id from saved state or the launching intent and starts in NotVisible. onResume
 * picks Showing or NotValid and starts a repeating 200 ms tick on the main looper. Each tick
 * measures the time since the previous post, updates the state and countdown text, then reposts
 * itself. onPause sets NotVisible, which ends the tick chain at its next run, then stores the
 * whole seconds used and saves the shared model.
 */
package com.evdara.vexo.messages;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.Message;
import com.evdara.vexo.model.SharedModel;

import java.util.Date;

public class ViewMessageActivity extends Activity {
    private static final String MESSAGE_BUNDLE_KEY = "com.evdara.vexo.messages.MESSAGE_BUNDLE_KEY";
    /**
     * Bound to the main looper, so each tick runs on the UI thread and timerClick can update views
     * directly.
     */
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private static final int TIMER_DELAY = 200;
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int SECS_PER_MINUTE = 60;
    private static final int SECS_PER_HOUR = 60 * SECS_PER_MINUTE;
    private static final int SECS_PER_DAY = 24 * SECS_PER_HOUR;

    private Message mMessage;
    private ImageView mImageView;
    private TextView mTagline;
    private TextView mTimer;

    /**
     * NotVisible while paused or before onResume, Showing while images may be viewed, NotValid
     * when the window is closed or the time is used up.
     */
    private enum State {
        NotVisible,
        Showing,
        NotValid
    }

    /**
     * Index of the displayed image, or -1 when no image is shown.
     */
    private int mCurrentImage;
    private State mState;
    /**
     * Start of the current tick interval; set by submitTimer and cleared by timerClick.
     */
    private Date mTimerStart;
    private double mAccumulatedTime;    // since we're saving only whole-second duration, we still need to have fractions of seconds for sensitivity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_message);
        mImageView = (ImageView) findViewById(R.id.message_picture_display);
        mTagline = (TextView) findViewById(R.id.message_picture_tagline);
        mTimer = (TextView) findViewById(R.id.message_picture_timer);
        String msgId;
        // A recreated activity uses the id stored by onSaveInstanceState; a fresh launch reads the
        // intent extra.
        if (savedInstanceState != null) {
            msgId = savedInstanceState.getString(MESSAGE_BUNDLE_KEY);
        } else {
            msgId = getIntent().getStringExtra(MessagesActivity.MESSAGE_ID);
        }

        mMessage = SharedModel.sharedModel().inboxMessageForId(msgId);

        // Starts blank; onResume decides whether anything may be shown.
        moveToNotVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isMessageValid()) {
            moveToShowing();
        } else {
            moveToNotValid();
        }
        // The anonymous Runnable passes itself to timerClick, so the same object is reposted on
        // every tick and only one chain runs per resume.
        submitTimer(new Runnable() {
            @Override
            public void run() {
                timerClick(this);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // NotVisible must be set first: the pending tick then returns without reposting, and no
        // further time is added after the seconds are stored.
        moveToNotVisible();
        saveDuration();
        SharedModel.sharedModel().save();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id is kept; onCreate looks the message up again in SharedModel.
        outState.putString(MESSAGE_BUNDLE_KEY, mMessage.id());
    }

    private boolean isMessageValid() {
        boolean isValid;
        switch (mMessage.messageType()) {
            case Calendar:
                Date currentDate = new Date();
                // Both bounds are exclusive, so at exactly the start or end time a calendar
                // message is not valid.
                isValid = currentDate.after(mMessage.startTime()) && currentDate.before(mMessage.endTime());
                break;
            case Timer:
                // Remaining time is the stored whole-second duration minus unsaved seconds:
                // duration 5 with 4.8 accumulated leaves 0.2 and stays valid, while 5.0 leaves 0
                // and is not valid.
                isValid = mMessage.duration() - mAccumulatedTime > 0;
                break;
            // Messages of any other type are never shown.
            default:
                isValid = false;
        }

        return isValid;
    }

    private void moveToNotVisible() {
        mState = State.NotVisible;
        mCurrentImage = -1;
        updateImage();
    }

    private void moveToShowing() {
        mState = State.Showing;
        mCurrentImage = 0;
        updateImage();
    }

    private void moveToNotValid() {
        mState = State.NotValid;
        mCurrentImage = -1;
        updateImage();
    }

    public void imagePressed(View v) {
        if (this.mState == State.Showing) {
            // Wraps back to the first image: with 3 images, index 2 goes to 0.
            mCurrentImage = (mCurrentImage + 1) % mMessage.imageCount();
            updateImage();
        }
    }

    private void updateImage() {
        switch (mState) {
            case NotVisible:
                mImageView.setImageDrawable(null);
                mTagline.setText("");
                break;
            case Showing:
                mImageView.setImageBitmap(mMessage.imageForIndex(mCurrentImage));
                mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mTagline.setText(mMessage.taglineForIndex(mCurrentImage));
                break;
            case NotValid:
                // Only a calendar message whose window has not opened yet gets the logo and
                // "Future Message"; expired and used-up messages show a blank view.
                boolean isFuture = mMessage.messageType() == Message.MessageType.Calendar && new Date().before(mMessage.startTime());
                if (isFuture) {
                    mImageView.setImageResource(R.drawable.pando_logo);
                    mTagline.setText("Future Message");
                } else {
                    mImageView.setImageDrawable(null);
                    mTagline.setText("");
                }
                break;
        }
    }

    private void submitTimer(Runnable task) {
        // The start time is recorded because the actual delay can be longer than 200 ms, and the
        // tick uses the measured time.
        mTimerStart = new Date();
        mMainHandler.postDelayed(task, TIMER_DELAY);
    }

    private void timerClick(Runnable continuation) {
        Date timerStart = mTimerStart;
        mTimerStart = null;

        // if we're not visible, we got paused
        if (mState == State.NotVisible) {
            // Returning without reposting ends the chain; the next onResume starts a new one.
            return;
        }

        // The real elapsed time is used, so a late tick still counts all the time that passed.
        long newMillis = new Date().getTime() - timerStart.getTime();

        if (mMessage.messageType() == Message.MessageType.Timer) {
            // A tick 230 ms after its post adds 0.23 s.
            mAccumulatedTime += newMillis / (double)MILLIS_PER_SECOND;
            if (!isMessageValid()) {
                // Stores the used whole seconds before switching to NotValid; the tick chain keeps
                // running so the countdown text stays current.
                saveDuration();
                moveToNotValid();
            }
        } else if (mMessage.messageType() == Message.MessageType.Calendar) {
            // Calendar messages can change state in either direction: into Showing when the window
            // opens, into NotValid when it closes.
            if (isMessageValid() && mState == State.NotValid) {
                moveToShowing();
            } else if (!isMessageValid() && mState == State.Showing) {
                moveToNotValid();
            }
        }

        updateTimeText();
        // Reposts the same runnable, which also resets mTimerStart for the next interval.
        submitTimer(continuation);
    }

    private void saveDuration() {
        if (mMessage.messageType() == Message.MessageType.Timer) {
            // Only whole seconds are stored. With duration 10 and 3.7 s accumulated, 7 is stored
            // and 0.7 is kept below, so the remaining time stays 7 - 0.7 = 6.3.
            int newDuration = mMessage.duration() - (int) mAccumulatedTime;
            mMessage.setDuration(newDuration);
            // Keeps only the fraction, since the whole seconds are now part of the stored
            // duration.
            mAccumulatedTime -= (int)mAccumulatedTime;
        }
    }

    private void updateTimeText() {
        double timeLeft;
        if (mMessage.messageType() == Message.MessageType.Timer) {
            timeLeft = mMessage.duration() - mAccumulatedTime;
        } else {
            Date nowDate = new Date();
            // Before the window this is the time until it opens, after the window the time since
            // it closed (counting up), and inside it the time until it closes.
            if (nowDate.before(mMessage.startTime())) {
                timeLeft = (mMessage.startTime().getTime() - nowDate.getTime()) / (double)MILLIS_PER_SECOND;
            } else if (nowDate.after(mMessage.endTime())) {
                timeLeft = (nowDate.getTime() - mMessage.endTime().getTime()) / (double)MILLIS_PER_SECOND;
            } else {
                timeLeft = (mMessage.endTime().getTime() - nowDate.getTime()) / (double)MILLIS_PER_SECOND;
            }

        }

        // A timer message that has run past zero leaves the last text unchanged.
        if (timeLeft >= 0) {
            Resources res = getResources();
            String format;
            long value;
            // Uses the largest unit that the time strictly exceeds and drops the remainder: 90061
            // s gives 1 day, while exactly 3600 s is not above an hour and gives 60 minutes.
            if (timeLeft > SECS_PER_DAY) {
                format = res.getString(R.string.day_format);
                value = (long) (timeLeft / SECS_PER_DAY);
            } else if (timeLeft > SECS_PER_HOUR) {
                format = res.getString(R.string.hour_format);
                value = (long) (timeLeft / SECS_PER_HOUR);
            } else if (timeLeft > SECS_PER_MINUTE) {
                format = res.getString(R.string.minute_format);
                value = (long) (timeLeft / SECS_PER_MINUTE);
            } else {
                format = res.getString(R.string.second_format);
                value = (long) timeLeft;
            }
            String timerDisplay = String.format(format, value);
            mTimer.setText(timerDisplay);
        }
    }
}
