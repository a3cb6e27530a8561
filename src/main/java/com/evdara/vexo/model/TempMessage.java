/*
 * Holds a message while it is being composed: up to three images, the recipients, and when or
 * where the message goes. Each image has an original bitmap, a list of filtered variants, a chosen
 * filter index, a final bitmap and a tagline. These are kept in five parallel lists indexed by
 * image position. A static field can hold one shared instance. Index and count checks use assert,
 * so they only run when assertions are enabled.
 */
package com.evdara.vexo.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Keeps track of all the information needed to create and send a message.
 */
public class TempMessage {
    /**
     * Starts null, and nothing in this class creates the shared instance.
     */
    public static TempMessage sTempMessage = null;

    public enum Destination {
        Calendar,
        Timed,
        Web
    }

    /**
     * This limit is enforced only through the assert in addBitmap.
     */
    private static final int MAX_IMAGE_COUNT = 3;

    /**
     * addBitmap appends one entry to each of the five lists, so entry i in every list describes
     * the same image. mFinalBitmaps holds null for an image until setFinalBitmapAtIndex is called.
     */
    private List<Bitmap> mOriginalBitmaps = new ArrayList<>();
    private List<Bitmap> mFinalBitmaps = new ArrayList<>();
    private List<List<Bitmap>> mFilteredBitmaps = new ArrayList<>();
    private List<Integer> mFilterSelection = new ArrayList<>();
    private List<String> mTaglines = new ArrayList<>();

    private List<Contact> mRecipients = new ArrayList<>();

    /**
     * mDuration belongs to Timed and the start and end times to Calendar. All three keep their
     * values when the destination changes.
     */
    private Destination mDestination = Destination.Timed;
    // Duration (Timed)
    private int mDuration = 10;

    // Start and end time (Calendar)
    private Date mStartTime = new Date();
    private Date mEndTime = new Date();

    /**
     * The image count comes from the originals list. The asserts check that the filter, selection
     * and tagline lists have the same length; mFinalBitmaps is not part of that check.
     */
    public int getImageCount() {
        int imageCount = mOriginalBitmaps.size();
        assert mFilteredBitmaps.size() == imageCount : "Mismatched number of filtered images";
        assert mFilterSelection.size() == imageCount : "Mismatched number of image filter selections";
        assert mTaglines.size() == imageCount : "Mismatched number of taglines";
        return imageCount;
    }

    /**
     * A new image starts with filter 0, no final bitmap and an empty tagline. With three images
     * already stored, the assert rejects a fourth when assertions are on.
     */
    public void addBitmap(Bitmap bitmap, List<Bitmap> filteredBitmaps) {
        assert getImageCount() < MAX_IMAGE_COUNT : "Can not add more than the maximum number of images";
        mOriginalBitmaps.add(bitmap);
        mFilteredBitmaps.add(filteredBitmaps);
        mFinalBitmaps.add(null);
        mFilterSelection.add(0);
        mTaglines.add("");
    }

    /**
     * Replaces the original and its variants in place, so list lengths stay the same. The final
     * bitmap and the tagline keep their old values. Resetting to filter 0 asserts that
     * filteredBitmaps is non-empty.
     */
    public void replaceBitmapAtIndex(int imageIndex, Bitmap bitmap, List<Bitmap> filteredBitmaps) {
        assert imageIndex < getImageCount() : "Index too high";
        assert imageIndex >= 0 : "Index too low";
        mOriginalBitmaps.set(imageIndex, bitmap);
        mFilteredBitmaps.set(imageIndex, filteredBitmaps);
        // Also reset the filter selection.
        setFilterIndex(imageIndex, 0);
    }

    public void setFinalBitmapAtIndex(int imageIndex, Bitmap bitmap) {
        assert imageIndex < getImageCount() : "Index too high";
        assert imageIndex >= 0 : "Index too low";
        mFinalBitmaps.set(imageIndex, bitmap);
    }

    public Bitmap getBitmapAtIndex(int index) {
        assert index < getImageCount() : "Index too high";
        assert index >= 0 : "Index too low";
        return mOriginalBitmaps.get(index);
    }

    /**
     * Returns the chosen variant, or the original image when that slot is null. For example, with
     * variants [null, b] for image 1, filterIndex 0 gives image 1's original and filterIndex 1
     * gives b.
     */
    public Bitmap getFilteredBitmap(int imageIndex, int filterIndex) {
        assert imageIndex < getImageCount() : "Image index too high";
        assert imageIndex >= 0 : "Image index too low";
        assert imageIndex < mFilteredBitmaps.size() : "No filtered images for the supplied bitmap";
        List<Bitmap> filteredBitmaps = mFilteredBitmaps.get(imageIndex);
        assert filterIndex < filteredBitmaps.size() : "Filter index too high";
        assert filterIndex >= 0 : "Filter index too low";

        Bitmap bitmap = filteredBitmaps.get(filterIndex);
        if (bitmap == null) {
            // A missing filtered bitmap falls back to the original image.
            bitmap = getBitmapAtIndex(imageIndex);
        }
        return bitmap;
    }

    public Bitmap getFinalBitmapAtIndex(int imageIndex) {
        assert imageIndex < getImageCount() : "Image index too high";
        assert imageIndex >= 0 : "Image index too low";
        return mFinalBitmaps.get(imageIndex);
    }

    public int getFilterIndex(int imageIndex) {
        assert imageIndex < getImageCount() : "Index too high";
        assert imageIndex >= 0 : "Index too low";
        return mFilterSelection.get(imageIndex);
    }

    /**
     * The filter bound is checked against this image's own variant list. An index of 2 is
     * therefore valid only when the image has at least three variants.
     */
    public void setFilterIndex(int imageIndex, int filterIndex) {
        assert imageIndex < getImageCount() : "Image index too high";
        assert imageIndex >= 0 : "Image index too low";
        assert filterIndex >= 0 : "Filter index too low";
        assert filterIndex < mFilteredBitmaps.get(imageIndex).size() : "Filter index too high";
        mFilterSelection.set(imageIndex, filterIndex);
    }

    public String getTagline(int imageIndex) {
        assert imageIndex < getImageCount() : "Index too high";
        assert imageIndex >= 0 : "Index too low";
        return mTaglines.get(imageIndex);
    }

    public void setTagline(int imageIndex, String tagline) {
        assert imageIndex < getImageCount() : "Index too high";
        assert imageIndex >= 0 : "Index too low";
        mTaglines.set(imageIndex, tagline);
    }

    /**
     * Copies the contacts into the internal list instead of keeping the caller's list. Passing
     * null leaves the list empty.
     */
    public void setRecipients(List<Contact> recipients) {
        mRecipients.clear();
        if (recipients != null) {
            mRecipients.addAll(recipients);
        }
    }

    /**
     * Returns a read-only view of the live list, so later setRecipients calls show through it.
     */
    public List<Contact> getRecipients() {
        assert mRecipients != null : "No recipients exist";
        return Collections.unmodifiableList(mRecipients);
    }

    public void setDestination(Destination dest) {
        mDestination = dest;
    }

    public Destination getDestination() {
        return mDestination;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    /**
     * Stores the Date reference as given, so later changes to the caller's Date also change this
     * message.
     */
    public void setStartTime(Date startTime) {
        mStartTime = startTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Date endTime) {
        mEndTime = endTime;
    }
}
