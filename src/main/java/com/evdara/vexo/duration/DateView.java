package com.evdara.vexo.duration;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Two columns, start and end, each holding a title, a date and a time. Hours are stored as 0-11
 * with a flag of 0 for AM and 1 for PM. Months are stored zero-based.
 */
public class DateView extends ViewGroup {

	private Context context;
	/**
	 * The click listener relies on parity: even IDs belong to the start column and odd IDs to the
	 * end column. Keep that pairing when renumbering.
	 */
	static private final int END_TITLE_ID = 1;
	static private final int START_TITLE_ID = 2;
	static private final int END_DATE_ID = 3;
	static private final int START_DATE_ID = 4;
	static private final int END_TIME_ID = 5;
	static private final int START_TIME_ID = 6;

	/**
	 * Decides which side the shared date and time listeners write to. Each click sets it before
	 * the dialogs open.
	 */
	private boolean startSelected;

	private int startYear;
	private int startMonth;
	private int startDay;
	private int startAMPM;
	private int startHour;
	private int startMinute;
	
	private int endYear;
	private int endMonth;
	private int endDay;
	private int endAMPM;
	private int endHour;
	private int endMinute;

	private TextView startDate;
	private TextView endDate;
	private TextView startTime;
	private TextView endTime;
	
	public DateView(Context context) {
		super(context);
		init(context);
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child gets an equal slice of the width. For example, 720 px across two columns
		// gives 360 px each.
		final int cellWidth = getMeasuredWidth() / getChildCount();
		final int height = getMeasuredHeight();
		
		for (int i=0; i<getChildCount(); i++) {
			getChildAt(i).layout(i*cellWidth, 0, (i+1)*cellWidth, height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int myWidth = MeasureSpec.getSize(widthMeasureSpec);
		int myHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		int childWidthSpec = MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.UNSPECIFIED);
		int childHeightSpec = heightMeasureSpec;
		
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != null) {
				child.measure(childWidthSpec, childHeightSpec);
				// The height shrinks to the shortest child's measured height.
				myHeight = Math.min(myHeight, child.getMeasuredHeight());
			}
		}
		
		setMeasuredDimension(myWidth, myHeight);
	}

	/**
	 * Initialize the times and dates
	 */
	private void initTimes() {
		Calendar currentDate = Calendar.getInstance();
		
		startYear = currentDate.get(Calendar.YEAR);
		startMonth = currentDate.get(Calendar.MONTH);
		startDay = currentDate.get(Calendar.DAY_OF_MONTH);
		endYear = startYear;
		endMonth = startMonth;
		endDay = startDay;
		
		// Calendar.HOUR runs 0-11, with noon as 0, which matches the stored 12-hour field paired
		// with AM_PM.
		startHour = currentDate.get(Calendar.HOUR);
		startMinute = currentDate.get(Calendar.MINUTE);
		startAMPM = currentDate.get(Calendar.AM_PM);
		endHour = startHour;
		endMinute = startMinute;
		endAMPM = startAMPM;
	}
	
	/**
	 * Initialize a text view to display the given information
	 */
	private TextView initTextBox(Context context,
								 int viewID,
								 String text,
								 int textColor,
								 int textSize,
								 OnClickListener clickListener) {
		TextView displayBox = new TextView(context);
		
		displayBox.setGravity(Gravity.CENTER_HORIZONTAL);
		displayBox.setId(viewID);
		displayBox.setText(text);
		displayBox.setTextColor(textColor);
		displayBox.setTextSize(textSize);
		displayBox.setOnClickListener(clickListener);
        
		return displayBox;
	}
	/**
	 * Initialize the dates and times, and register for their click events
	 */
	private void init(Context context) {
		this.context = context;
		
		final int textColor = Color.WHITE;
		final int textSize = 18;
		
		startSelected = true;
		initTimes();
		
		String destDate = dateToString(startYear, startMonth, startDay);
		// Start and end begin equal, so both columns show the same date and time.
		String destTime = timeToString(getStartDate());
		
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Even ID values are for the start date/time
				if (v.getId() % 2 == 0) {
					startSelected = true;
				} else {
					startSelected = false;
				}
				displayDialog();
			}
		};
		
		startDate = initTextBox(context, START_DATE_ID, destDate, textColor, textSize, clickListener);
		endDate = initTextBox(context, END_DATE_ID, destDate, textColor, textSize, clickListener);
		startTime = initTextBox(context, START_TIME_ID, destTime, textColor, textSize, clickListener);
		endTime = initTextBox(context, END_TIME_ID, destTime, textColor, textSize, clickListener);
		
		// Titles carry IDs too, so tapping a title opens the pickers for its column.
		TextView startTitle = initTextBox(context, START_TITLE_ID, "Start Date", textColor, textSize, clickListener);
		TextView endTitle = initTextBox(context, END_TITLE_ID, "End Date", textColor, textSize, clickListener);
		
		// The text boxes must already exist, because this writes endTime. Since end equals start
		// here, end is moved one minute later.
		validateTime(startTime);
		
		LinearLayout startLayout = new LinearLayout(context);
		startLayout.setOrientation(LinearLayout.VERTICAL);
		startLayout.setGravity(Gravity.CENTER);
		
		startLayout.addView(startTitle);
		startLayout.addView(startDate);
		startLayout.addView(startTime);
		
		LinearLayout endLayout = new LinearLayout(context);
		endLayout.setOrientation(LinearLayout.VERTICAL);
		endLayout.setGravity(Gravity.CENTER);
		
		endLayout.addView(endTitle);
		endLayout.addView(endDate);
		endLayout.addView(endTime);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		
		addView(startLayout, params);
		addView(endLayout, params);
	}
	
	/**
	 * Listener for the date picker
	 */
	private OnDateSetListener dateSetListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			
			// The startSelected boolean determines whether you are editing the
			// start date or the end date
			if (startSelected) {
				startYear = selectedYear;
				startMonth = selectedMonth;
				startDay = selectedDay;
				
				startDate.setText(dateToString(selectedYear, selectedMonth, selectedDay));
				validateDate(startDate);
			} else {
				endYear = selectedYear;
				endMonth = selectedMonth;
				endDay = selectedDay;
				
				endDate.setText(dateToString(selectedYear, selectedMonth, selectedDay));
				validateDate(endDate);
			}
		}
	};
	
	/**
	 * Listener for the time picker
	 */
	private OnTimeSetListener timeSetListener = new OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			
			// The startSelected boolean determines whether you are editing the
			// start time or the end time
			if (startSelected) {
				
				// 24 hour time needs to be converted into the stored 12 hour time
				if (hourOfDay < 12) {
					startAMPM = 0;
					startHour = hourOfDay;
				} else {
					startAMPM = 1;
					startHour = hourOfDay - 12;
				}
				startMinute = minute;
				
				startTime.setText(timeToString(getStartDate()));
				validateTime(startTime);
			} else {
				if (hourOfDay < 12) {
					endAMPM = 0;
					endHour = hourOfDay;
				} else {
					endAMPM = 1;
					endHour = hourOfDay - 12;
				}
				endMinute = minute;
				
				endTime.setText(timeToString(getEndDate()));
				validateTime(endTime);
			}
		}
	};
	
	/**
	 * Display the dialog for both the date and time pickers
	 */
	private void displayDialog() {
		DatePickerDialog dateDialog;
		TimePickerDialog timeDialog;
		
		if (startSelected) {
			dateDialog = new DatePickerDialog(
					context, dateSetListener, 
					startYear, startMonth, startDay);
			
			// The time dialog takes the hour in 24 hour time
			int hour = startHour;
			// For example, a stored 3 PM becomes 15.
			if (startAMPM == 1) {
				hour += 12;
			}
			timeDialog = new TimePickerDialog(
					context, timeSetListener, 
					hour, startMinute, false);
		} else {
			dateDialog = new DatePickerDialog(
					context, dateSetListener, 
					endYear, endMonth, endDay);
			int hour = endHour;
			if (endAMPM == 1) {
				hour += 12;
			}
			timeDialog = new TimePickerDialog(
					context, timeSetListener, 
					hour, endMinute, false);
		}

		timeDialog.show();
        // Shown last, so the date dialog sits above the time dialog and is answered first.
        dateDialog.show();
	}
	
	/**
	 * Convert a date to a String for display in the text boxes
	 */
	private String dateToString(int year, int month, int day) {
		// Month is zero-based, so add 1 for display
		month = month + 1;
		return month + "-" + day + "-" + year;
	}

	/**
	 * Convert a time to a String for display in the text boxes
	 */
	private String timeToString(Date time) {
		// Changes the Date it is given, so callers pass a fresh one. Shown in 12-hour time with its
		// marker: 15:30 shows as 03:30 PM, 12:xx as 12:xx PM, and 0:xx as 12:xx AM.
		String timeString;
		DateTime jodaTime = new DateTime(time);
		
		// Are we in 24 hour time?
		if (jodaTime.getHourOfDay() > 12) {
			// Subtract 12 to get 12 hour time, which is afternoon
			time.setHours(time.getHours() - 12);
			timeString = new SimpleDateFormat("hh:mm 'PM'").format(time);
		} else {
			timeString = new SimpleDateFormat("hh:mm a").format(time);
		}
		
		return timeString;
	}
	
	/**
	 * Get the start date, as specified in the date/time text boxes
	 * @return start date
	 */
	public Date getStartDate() {
		Calendar start = Calendar.getInstance();
	
		// The hour is stored in 12 hour time with a separate AM/PM flag
		if (startAMPM == 0) {
			// Seconds and milliseconds are not set, so they keep the current clock's values.
			start.set(startYear, startMonth, startDay, startHour, startMinute);
		} else {
			// For example, a stored 3 PM gives hour 15.
			start.set(startYear, startMonth, startDay, startHour + 12, startMinute);
		}
		return new Date(start.getTimeInMillis());
	}
	
	/**
	 * Get the end date, as specified in the date/time text boxes
	 * @return end date
	 */
	public Date getEndDate() {
		Calendar end = Calendar.getInstance();
		
		// The hour is stored in 12 hour time with a separate AM/PM flag
		if (endAMPM == 0) {
			end.set(endYear, endMonth, endDay, endHour, endMinute);
		} else {
			end.set(endYear, endMonth, endDay, endHour + 12, endMinute);
		}
		return new Date(end.getTimeInMillis());
	}

	/**
	 * When any of the date boxes are changed, check to make sure that the end
	 * date is less than 90 days away from the start date and that the start date
	 * is before the end date. Automatically adjust the other date to close the gap
	 * @param changed	the textbox that the user chose to change
	 */
	private void validateDate(TextView changed) {
		DateTime start = new DateTime(getStartDate().getTime());
		DateTime end = new DateTime(getEndDate().getTime());
		
		if (changed == startDate) {
			// Is the end date 90 or more days after the start date?
			DateTime startPlus90 = start.plusDays(90);
			// True whenever end is on or after start plus 90 days. Only the end's date moves; its
			// time of day is kept.
			if (!end.isBefore(startPlus90) || end.isEqual(startPlus90)) {
					endDay = startPlus90.getDayOfMonth();
					// Joda months run 1-12, while the stored months are zero-based.
					endMonth = startPlus90.getMonthOfYear() - 1;
					endYear = startPlus90.getYear();
					endDate.setText(dateToString(endYear, endMonth, endDay));
			} else if (end.isBefore(start)) {
				// Has the user made the start date after the end date?
					endDay = start.getDayOfMonth();
					endMonth = start.getMonthOfYear() - 1;
					endYear = start.getYear();
					endDate.setText(dateToString(endYear, endMonth, endDay));
				}
		} else {
			// Has the user made the end date more than 90 days after the start date?
			DateTime endMinus90 = end.minusDays(90);
			// Strictly before, so a gap of exactly 90 days is left as it is.
			if (start.isBefore(endMinus90)) {
					startDay = endMinus90.getDayOfMonth();
					startMonth = endMinus90.getMonthOfYear() - 1;
					startYear = endMinus90.getYear();
					startDate.setText(dateToString(startYear, startMonth, startDay));
					
				// Has the user made the end date before the start date?
			} else if (end.isBefore(start)){
					// Only the date is copied; the start time of day is left unchanged.
					startDay = end.getDayOfMonth();
					startMonth = end.getMonthOfYear() - 1;
					startYear = end.getYear();
					startDate.setText(dateToString(startYear, startMonth, startDay));
				}
		}
	}
	
	/**
	 * When any of the time boxes are changed, check to make sure that the end
	 * time is a minute or more after the start time. Automatically adjust the other
	 * time to close the gap
	 * @param changed	the textbox that the user chose to change
	 */
	private void validateTime(TextView changed) {
		DateTime start = new DateTime(getStartDate().getTime());
		DateTime end = new DateTime(getEndDate().getTime());
		
		if (changed == startTime) {
			// Has the user made the start time after the end time?
			DateTime startPlusMinute = start.plusMinutes(1);
			// Compares full date and time, and moves the end to one minute after the start, date
			// included. For example, a start of 11:59 PM gives an end of 12:00 AM the next day.
			if (end.isBefore(startPlusMinute)) {
				endYear = startPlusMinute.getYear();
				endMonth = startPlusMinute.getMonthOfYear() - 1;
				endDay = startPlusMinute.getDayOfMonth();
				endDate.setText(dateToString(endYear, endMonth, endDay));
				endMinute = startPlusMinute.getMinuteOfHour();
				endHour = startPlusMinute.getHourOfDay();
				
				// Convert back to the stored 12 hour time
				if (endHour < 12) {
					endAMPM = 0;
				} else {
					endHour = endHour - 12;
					endAMPM = 1;
				}
				endTime.setText(timeToString(getEndDate()));
			}
		} else {
			// Has the user made the end time before the start time?
			DateTime endMinusMinute = end.minusMinutes(1);
			// True when start is at or after end minus one minute. For example, an end of 3:00 PM
			// moves the start to 2:59 PM, stored as 2 with PM; an end of 12:00 AM moves the start to
			// 11:59 PM the day before.
			if (!start.isBefore(endMinusMinute) || start.isEqual(endMinusMinute)) {
				startYear = endMinusMinute.getYear();
				startMonth = endMinusMinute.getMonthOfYear() - 1;
				startDay = endMinusMinute.getDayOfMonth();
				startDate.setText(dateToString(startYear, startMonth, startDay));
				startMinute = endMinusMinute.getMinuteOfHour();
				startHour = endMinusMinute.getHourOfDay();
				
				// Convert back to the stored 12 hour time
				if (startHour < 12) {
					startAMPM = 0;
				} else {
					startHour = startHour - 12;
					startAMPM = 1;
				}
				startTime.setText(timeToString(getStartDate()));
			}
		}
	}

}
