/*
 * Edits up to three photos of one outgoing message: each photo is loaded and downscaled, run
 * through three GPU filters, given stickers and a tagline, then composited and sent on. The
 * activity creates the TempMessage and publishes it in TempMessage.sTempMessage for
 * FilterPickerActivity. It keeps one StickerAdder per photo slot, and mSelectedPhoto chooses which
 * one the main frame shows. Picked images and filter choices come back through onActivityResult,
 * which passes new images to replaceImage and then update. A state field tracks whether the
 * slideshow or duration panel covers the icon overlay, and back or a tap on the image returns to
 * the normal view.
 */
package com.evdara.vexo.pictureedit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdara.vexo.R;
import com.evdara.vexo.duration.DateView;
import com.evdara.vexo.duration.DurationView;
import com.evdara.vexo.filterpicker.SlideshowView;
import com.evdara.vexo.filters.PandoFilter;
import com.evdara.vexo.model.TempMessage;
import com.evdara.vexo.model.TempMessage.Destination;
import com.evdara.vexo.model.stickers.StickerPack;
import com.evdara.vexo.recipients.RecipientsActivity;
import com.evdara.vexo.sendmessage.SendMessageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class PictureEditActivity extends Activity {
	public static final String ORIGINAL_IMAGE_URI_KEY = "image";
	public static final String DELETE_IMAGE_AFTER_LOAD = "shouldDelete";
	/**
	 * One sticker layer per photo slot, indexed like the message's images; its size of 3 bounds
	 * every slot index used here.
	 */
	private ArrayList<StickerAdder> mStickerAdders;
	/**
	 * Slot shown in the main frame and the target of the tagline, filter, sticker and download
	 * actions.
	 */
	private int mSelectedPhoto;
	private ActivityState currentActivityState;
	private TempMessage mMessage;
	private DurationView durationPicker;
	private DateView dateView;
	private SlideshowView mSlideshowView;
	/**
	 * Thumbnail that opened the context menu, kept because onContextItemSelected is not given that
	 * view.
	 */
	private View currentSlideshowView;
	private EditText mEditText;

	/**
	 * Each slot has its own request code so onActivityResult knows which slot a returned image
	 * fills; the filter picker has a separate code.
	 */
	private static final int REQUEST_IMAGE_0 = 0x0100;
	private static final int REQUEST_IMAGE_1 = 0x0101;
	private static final int REQUEST_IMAGE_2 = 0x0102;
	private static final int FILTER_PICKER_ACTIVITY = 0x0200;

	/**
	 * NORMAL shows the icon overlay; SLIDESHOW and DURATION each hide it behind their own panel.
	 */
	private enum ActivityState {
		NORMAL, SLIDESHOW, DURATION
    }

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_picture);

		findViewById(R.id.slideshowPickerView).setVisibility(View.GONE);
		findViewById(R.id.durationLayout).setVisibility(View.GONE);

		mStickerAdders = new ArrayList<StickerAdder>();
		// All three layers are built up front, before any image exists, and only slot 0's is
		// attached; update swaps the attached one.
		for (int i = 0; i < 3; i++) {
			StickerAdder adder = new StickerAdder(this);
			adder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mStickerAdders.add(adder);
		}

		mMessage = new TempMessage();
		// Published statically because FilterPickerActivity reads the message from here rather
		// than from its intent.
		TempMessage.sTempMessage = mMessage;
		durationPicker = new DurationView(this);
		dateView = new DateView(this);
		mSelectedPhoto = 0;

		((FrameLayout)findViewById(R.id.userImage)).addView(mStickerAdders.get(0));
		currentActivityState = ActivityState.NORMAL;
		obtainOriginalImage();


		View.OnClickListener overlayListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedPhoto = mSlideshowView.indexOfImageView((ImageView)v);

				// Tapping the selected thumbnail or an empty slot offers to capture or pick a
				// picture for it; tapping another filled slot only selects it. With two images,
				// slot 2 is empty, so tapping it opens the menu.
				if (selectedPhoto == mSelectedPhoto || selectedPhoto >= mMessage.getImageCount()) {
					currentSlideshowView = v;
					registerForContextMenu(v);
					openContextMenu(v);
				} else {
					mSelectedPhoto = selectedPhoto;
					update();
				}
			}
		};

		mSlideshowView = (SlideshowView)findViewById(R.id.slideshowPickerView);
		mSlideshowView.getImageViewAtIndex(0).setOnClickListener(overlayListener);
		mSlideshowView.getImageViewAtIndex(1).setOnClickListener(overlayListener);
		mSlideshowView.getImageViewAtIndex(2).setOnClickListener(overlayListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, whatever the request.
		if (resultCode == Activity.RESULT_OK) {
			boolean processJustAdded = false;
			int selectedImage = 0;
			switch (requestCode) {
				case FILTER_PICKER_ACTIVITY:
					// The picker already wrote its choice into the shared message, so only a
					// redraw is needed.
					update();
					return;
				case REQUEST_IMAGE_0:
					processJustAdded = true;
					selectedImage = 0;
					break;
				case REQUEST_IMAGE_1:
					processJustAdded = true;
					selectedImage = 1;
					break;
				case REQUEST_IMAGE_2:
					processJustAdded = true;
					selectedImage = 2;
					break;
				default:
					processJustAdded = false;
			}

			if (processJustAdded) {
				Uri fileUri;
				// A gallery pick returns a content URI, which is copied into a file so
				// retrieveBitmap can decode it by path; a pick that cannot be read is dropped. A
				// camera result, with or without an intent, has no URI.
				if (data != null && data.getData() != null) {
					File file = convertToFilePath(data.getData());
					if (file == null) {
						return;
					}
					fileUri = Uri.fromFile(file);
				} else {
					// onContextItemSelected told the camera to write to this file, so the result
					// is read back from the same path.
					File file = new File(Environment.getExternalStorageDirectory(), "original.jpg");
					fileUri = Uri.fromFile(file);
				}

				Bitmap bitmap = retrieveBitmap(fileUri);
				replaceImage(bitmap, selectedImage);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (currentActivityState != ActivityState.NORMAL) {
			userImagePressed(null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_picture_actions, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int selectedPhoto = mSlideshowView.indexOfImageView((ImageView)currentSlideshowView);
		// Clamping to the image count keeps images contiguous: with one image, tapping slot 2
		// gives min(2, 1) = 1, so the new picture fills slot 1 and replaceImage appends it.
		selectedPhoto = Math.min(selectedPhoto, mMessage.getImageCount());

		int requestCode = 0;
		switch (selectedPhoto) {
			case 0:
				requestCode = REQUEST_IMAGE_0;
				break;
			case 1:
				requestCode = REQUEST_IMAGE_1;
				break;
			case 2:
				requestCode = REQUEST_IMAGE_2;
				break;
		}

		// In the slideshow state this closes the panel before the app leaves for the camera or
		// gallery.
		userImagePressed(null);
		Intent intent = new Intent();
		if (item.getItemId() == R.id.context_capture) {
			// The full-size capture goes to a fixed file on external storage, which
			// onActivityResult decodes when the camera returns.
			File file = new File(Environment.getExternalStorageDirectory(), "original.jpg");
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		} else {
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}

		startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_picture)), requestCode);
		return true;
	}

	/**
	 * Decodes a file URI at roughly screen size and turns it upright according to its EXIF
	 * orientation. The first decode reads only the bounds into options, which
	 * calculateInSampleSize needs; the second decodes the pixels with that sample size. If the
	 * EXIF data cannot be read, the unrotated decode is returned.
	 */
	private Bitmap retrieveBitmap(Uri path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path.getPath(), options);

		Display display = getWindowManager().getDefaultDisplay();
		options.inJustDecodeBounds = false;
		Point size = new Point();
		display.getSize(size);
		options.inSampleSize = calculateInSampleSize(options, size.x, size.y);

		Bitmap b = BitmapFactory.decodeFile(path.getEncodedPath(), options);
		try {
			ExifInterface exif = new ExifInterface(path.getEncodedPath());
			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			Matrix matrix = new Matrix();
			// Any other orientation keeps the identity matrix, and a copy is still made.
			if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true); // rotating bitmap
		} catch (IOException e) {
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Loads an image passed in by the launching intent into slot 0, optionally deleting the source
	 * file once decoded. Without the URI extra the activity starts with no images.
	 */
	private void obtainOriginalImage() {
		Bundle extras = getIntent().getExtras();

		if (extras != null && extras.containsKey(ORIGINAL_IMAGE_URI_KEY)) {
			Uri uri = getIntent().getExtras().getParcelable(ORIGINAL_IMAGE_URI_KEY);
			assert (uri != null) : "Image URI can't be not null";

			// A path that cannot be decoded directly is treated as a content URI and copied to a
			// file first; content that cannot be read loads nothing.
			if (BitmapFactory.decodeFile(uri.getEncodedPath()) == null) {
				File file = convertToFilePath(uri);
				if (file == null) {
					return;
				}
				uri = Uri.fromFile(file);
			}

			Bitmap bitmap = retrieveBitmap(uri);

			assert (extras.containsKey(DELETE_IMAGE_AFTER_LOAD)) : "Have to know whether to delete image";
			// Deletion comes after retrieveBitmap, so the pixels are already in memory.
			if (extras.getBoolean(DELETE_IMAGE_AFTER_LOAD)) {
				try {
					File file = new File(uri.getEncodedPath());
					file.delete();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Vexo", "Exception in obtain original image (contentResolver.delete)");
				}
			}
			replaceImage(bitmap, 0);
		}
	}

	/**
	 * Reads the full bitmap through the content resolver and writes it as a timestamped JPEG
	 * without a media scan; returns null if reading or writing fails.
	 */
	private File convertToFilePath(Uri uri) {
		File file = null;
		try {
			Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			file = saveBitmapToFile(bitmap, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

    /**
     * Finds a power-of-two sample size by doubling until both half dimensions, divided by it, fit
     * the requested size. For a 4000x3000 image on a 1080x1920 screen the halves are 2000 and
     * 1500; 2000 > 1080 gives 2, then 1000 and 750 both fit, so 2 is returned. An image already
     * within bounds gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

	/**
	 * Applies the three raw-resource filters to params[0] in the background, publishing 0, 1 and 2
	 * before each filter and 3 when done; the results come back in filter order.
	 */
	private class FilterTask extends AsyncTask<Bitmap, Integer, Bitmap[]> {
		@Override
		protected Bitmap[] doInBackground(Bitmap... params) {
			publishProgress(0);
			GPUImage image1 = new GPUImage(getBaseContext());
			image1.setFilter(new PandoFilter(getBaseContext(), R.raw.filter1));
			Bitmap bitmap1 = image1.getBitmapWithFilterApplied(params[0]);

			publishProgress(1);
			GPUImage image2 = new GPUImage(getBaseContext());
			image2.setFilter(new PandoFilter(getBaseContext(), R.raw.filter2));
			Bitmap bitmap2 = image2.getBitmapWithFilterApplied(params[0]);

			publishProgress(2);
			GPUImage image3 = new GPUImage(getBaseContext());
			image3.setFilter(new PandoFilter(getBaseContext(), R.raw.filter3));
			Bitmap bitmap3 = image3.getBitmapWithFilterApplied(params[0]);

			publishProgress(3);
			return new Bitmap[] { bitmap1, bitmap2, bitmap3 };
		}
	}

	/**
	 * Filters a new image in the background behind a progress dialog, then stores it in slot index
	 * and selects that slot. index may equal the image count, which adds a new slot.
	 */
	public void replaceImage(Bitmap originalImage, final int index) {
		final ProgressDialog dialog = ProgressDialog.show(this, "", "Filtering image");
		FilterTask filterTask = new FilterTask() {
			@Override
			protected void onProgressUpdate(Integer... values) {
				// Progress 3 only signals completion, so the messages read 1/3, 2/3 and 3/3.
				if (values[0] < 3) {
					dialog.setMessage("Filtering image " + (values[0] + 1) + "/3");
				}
			}

			@Override
			protected void onPostExecute(Bitmap[] result) {
				List<Bitmap> filteredBitmaps = new ArrayList<Bitmap>();
				// Position 0 holds null and positions 1 to 3 hold the filter results: four
				// entries, matching the picker's choices 0 to 3.
				filteredBitmaps.add(null);
				filteredBitmaps.add(result[0]);
				filteredBitmaps.add(result[1]);
				filteredBitmaps.add(result[2]);

                // An index one past the last image first appends the slot, so the replace below
                // finds it.
                if (index == mMessage.getImageCount()) {
                    mMessage.addBitmap(originalImage, filteredBitmaps);
				}

                mMessage.replaceBitmapAtIndex(index, originalImage, filteredBitmaps);
				mSelectedPhoto = index;
				update();
				dialog.dismiss();
			}
		};

		filterTask.execute(originalImage);
	}


	/**
	 * Shows the selected slot's sticker layer with its chosen filtered image and refreshes all
	 * three thumbnails; slots without images get a null bitmap, which clears any previous preview.
	 */
	public void update() {
		StickerAdder stickers = mStickerAdders.get(mSelectedPhoto);
		stickers.setFullImage(mMessage.getFilteredBitmap(mSelectedPhoto, mMessage.getFilterIndex(mSelectedPhoto)));

		FrameLayout frame = (FrameLayout)findViewById(R.id.userImage);
		// Only one layer is attached at a time; removing first keeps the previous slot's layer
		// from stacking under the new one.
		frame.removeAllViews();
		frame.addView(stickers);

		SlideshowView slideshowView = (SlideshowView)findViewById(R.id.slideshowPickerView);
		for (int i = 0; i < 3; i++) {
			Bitmap bitmap = null;
			if (i < mMessage.getImageCount()) {
				bitmap = mMessage.getFilteredBitmap(i, mMessage.getFilterIndex(i));
			}
			slideshowView.getImageViewAtIndex(i).setImageBitmap(bitmap);
		}
	}

	/**
	 * Writes the bitmap as a full-quality JPEG, named by the current second, into a folder under
	 * the public Pictures directory, creating the folder if needed. refreshOnly asks the media
	 * scanner to index the file so it appears in galleries; convertToFilePath passes false for its
	 * temporary copies.
	 */
	private File saveBitmapToFile(Bitmap bitmap, Boolean refreshOnly) {
		File file = null;
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Vexo");
		dir.mkdirs();
		try {
			//get current date and time
			file = new File(dir, getDateTime() + ".jpg");
			FileOutputStream fout = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.close();

			if (refreshOnly) {
				// once saved have a system scanner scan the image
				MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								Log.i("ExternalStorage", "Scanned " + path + ":");
								Log.i("ExternalStorage", "-> uri=" + uri);
							}
						});
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A picture that could not be written is no saved file.
			file = null;
		}
		return file;
	}

	/**
	 * Builds yyyyMMdd_HHmmss from the local clock; MONTH is zero-based, hence the +1, so March
	 * becomes 03.
	 */
	private String getDateTime() {
		String dateTime = "";
    	Calendar calendar = Calendar.getInstance();
    	// Fields are zero padded, and the hour is the 24-hour field, so no two times share a name.
    	dateTime += calendar.get(Calendar.YEAR);
    	dateTime += String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1);
    	dateTime += String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH));
    	dateTime += "_";
    	dateTime += String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY));
    	dateTime += String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE));
    	dateTime += String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND));
    	return dateTime;
    }

	/**
	 * Shared by the image tap and by back: in NORMAL it opens the tagline dialog, otherwise it
	 * hides the open panel and shows the icon overlay again. v may be null, since taglineRequested
	 * does not use it.
	 */
	public void userImagePressed(View v) {
		switch (currentActivityState) {
			case NORMAL:
				taglineRequested(v);
				break;
			case SLIDESHOW:
				currentActivityState = ActivityState.NORMAL;
				findViewById(R.id.slideshowPickerView).setVisibility(View.GONE);
				findViewById(R.id.iconOverlayLayout).setVisibility(View.VISIBLE);
				break;
			case DURATION:
				currentActivityState = ActivityState.NORMAL;
				findViewById(R.id.durationLayout).setVisibility(View.GONE);
				findViewById(R.id.iconOverlayLayout).setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}

    /**
     * Previews the selected photo with its filter and edits its tagline; only Yes writes the text
     * back, and No drops the edits.
     */
    public void taglineRequested(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = getLayoutInflater().inflate(R.layout.view_image_input, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		imageView.setImageBitmap(mMessage.getFilteredBitmap(mSelectedPhoto, mMessage.getFilterIndex(mSelectedPhoto)));

		// Kept in a field so the Yes listener can read the text after the dialog is built.
		mEditText = (EditText) view.findViewById(R.id.editText);
		mEditText.setText(mMessage.getTagline(mSelectedPhoto));

		builder.setView(view);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mMessage.setTagline(mSelectedPhoto, mEditText.getText().toString());
			}
		});
		builder.setNegativeButton("No", null);
		AlertDialog dialog = builder.create();
		dialog.show();
    }

    /**
     * Composites the selected slot's stickers onto its image through a callback, then saves the
     * result with a media scan and reports the outcome in a toast.
     */
    public void downloadButtonPressed(View v) {
		StickerAdder adder = mStickerAdders.get(mSelectedPhoto);
		adder.composite(new StickerAdder.CompositeCallback() {
			@Override
			public void done(Bitmap bitmap) {
				CharSequence text;
				File temp = saveBitmapToFile(bitmap, true);
				if (temp == null) {
					text = "Unable to Save Picture";
				} else {
					text = "Picture Saved";
				}

				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(PictureEditActivity.this, text, duration);
				toast.show();
			}
		});
    }

    public void stickersButtonPressed(View v) {
        FragmentManager fm = getFragmentManager();
        StickerPickerDialog stickerPicker = new StickerPickerDialog();
        stickerPicker.setOnStickerSelectListener(new StickerPickerDialog.OnStickerSelectListener() {
            @Override
            public void stickerSelected(StickerPack stickerPack, int index) {
                // The sticker goes onto the layer of whichever slot is selected when the choice is
                // made.
                StickerAdder adder = mStickerAdders.get(mSelectedPhoto);
                Bitmap sticker = stickerPack.sticker(index);
                // A sticker file that does not decode adds nothing.
                if (sticker != null) {
                    adder.addSticker(sticker);
                }
            }
        });
        stickerPicker.show(fm, "stickers");
    }

    public void slideShowButtonPressed(View v) {
		currentActivityState = ActivityState.SLIDESHOW;
		findViewById(R.id.slideshowPickerView).setVisibility(View.VISIBLE);
		findViewById(R.id.iconOverlayLayout).setVisibility(View.GONE);
    }

    /**
     * Opens the duration panel on the sub-view that matches the message's current destination;
     * anything other than Timed or Calendar, including no destination set, selects Web.
     */
    public void durationButtonPressed(View v) {
		currentActivityState = ActivityState.DURATION;
		findViewById(R.id.durationLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.iconOverlayLayout).setVisibility(View.GONE);

		Destination destination = mMessage.getDestination();
        if (destination == Destination.Timed) {
			timedButtonPressed(v);
		} else if (destination == Destination.Calendar) {
			dateButtonPressed(v);
		} else {
			webButtonPressed(v);
		}
    }

    public void filterButtonPressed(View v) {
		Intent intent = new Intent(this, FilterPickerActivity.class);
		// Only the slot index travels as an extra; the choice itself returns through the shared
		// message.
		intent.putExtra("mSelectedPhoto", mSelectedPhoto);
		startActivityForResult(intent, FILTER_PICKER_ACTIVITY);
	}

    /**
     * Composites every slot's stickers, stores each result as that slot's final bitmap, then moves
     * on according to the destination.
     */
    public void sendButtonPressed(View v) {
		final int imageCount = mMessage.getImageCount();
		// Nothing to send until the first photo has been filtered in.
		if (imageCount == 0) {
			return;
		}
		// Composites the images one after another, from the last down to the first
		StickerAdder.CompositeCallback sendCallback = new StickerAdder.CompositeCallback() {
			// Counts down through the slots: with three images, slot 2 composites first, its done
			// stores bitmap 2 and starts slot 1, and so on until slot 0 finishes and the message
			// is sent on.
			private int index = imageCount - 1;

			public void done(Bitmap bitmap) {
				mMessage.setFinalBitmapAtIndex(index, bitmap);
				if (index > 0) {
					--index;
					mStickerAdders.get(index).composite(this);
					return;
				}

				// Timed and Calendar messages copy the picker values and go to recipient choice;
				// any other destination goes straight to SendMessageActivity.
				Destination destination = mMessage.getDestination();
				if (destination == Destination.Timed) {
					mMessage.setDuration(durationPicker.getDuration());

					Intent intent = new Intent(PictureEditActivity.this, RecipientsActivity.class);
					PictureEditActivity.this.startActivity(intent);
				} else if (destination == Destination.Calendar) {
					mMessage.setStartTime(dateView.getStartDate());
					mMessage.setEndTime(dateView.getEndDate());

					Intent intent = new Intent(PictureEditActivity.this, RecipientsActivity.class);
					PictureEditActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent(PictureEditActivity.this, SendMessageActivity.class);
					PictureEditActivity.this.startActivity(intent);
				}
			}
		};

		mStickerAdders.get(imageCount - 1).composite(sendCallback);
    }

    /**
     * Each destination button sets the destination and swaps the detail area's contents; the
     * picker views are reused instances, so entered values persist when switching back.
     */
    public void timedButtonPressed(View v) {
		mMessage.setDestination(Destination.Timed);
		LinearLayout dateLayout = (LinearLayout)findViewById(R.id.durationDetailLayout);
		dateLayout.removeAllViews();
		dateLayout.addView(durationPicker, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void dateButtonPressed(View v) {
		mMessage.setDestination(Destination.Calendar);
		LinearLayout dateLayout = (LinearLayout)findViewById(R.id.durationDetailLayout);
		dateLayout.removeAllViews();
		dateLayout.addView(dateView);
    }

    /**
     * Web needs no input, so its detail area shows only a fixed message.
     */
    public void webButtonPressed(View v) {
		mMessage.setDestination(Destination.Web);
		TextView text = new TextView(this);
		text.setText("Upload your picture(s) to photocloud.example");
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);

		LinearLayout dateLayout = (LinearLayout)findViewById(R.id.durationDetailLayout);
		dateLayout.removeAllViews();
		dateLayout.addView(text);
    }
}
