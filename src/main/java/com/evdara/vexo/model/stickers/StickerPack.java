/*
 * Represents one sticker pack directory, holding a decoded thumbnail plus the png files in its
 * stickers subfolder, and is built only through loadFrom. Sticker images are decoded from their
 * files on demand. Downscaled copies are kept in a cache shared by all packs and keyed by file
 * path and requested size.
 */
package com.evdara.vexo.model.stickers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evdara.vexo.model.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerPack {

    /**
     * Shared by every pack; BitmapCache counts each entry as width times height, so this holds
     * about 8,388,608 pixels in total.
     */
    private static BitmapCache<String> mBitmapCache = new BitmapCache<>(1024 * 1024 * 8);

    private static final String STICKERS_NAME = "stickers";
    private static final String THUMBNAIL_NAME = "thumbnail.png";
    private static final String EXTENSION = "png";

    private Bitmap mThumbnail;
    private List<File> mStickers;

    private StickerPack(Bitmap thumbnail, List<File> stickers) {
        mThumbnail = thumbnail;
        mStickers = stickers;
    }

    public static StickerPack loadFrom(File directory) {
        File thumbnail = new File(directory, THUMBNAIL_NAME);
        File stickersDir = new File(directory, STICKERS_NAME);

        // A pack needs a thumbnail.png file and a stickers directory; any directory lacking either
        // is not treated as a pack.
        boolean incomplete = !(thumbnail.exists() && !thumbnail.isDirectory() &&
                stickersDir.exists() && stickersDir.isDirectory());

        if (incomplete) {
            return null;
        }

        List<File> stickerList = new ArrayList<File>();
        for (File file : stickersDir.listFiles()) {
            String ext = FileHelper.getFileExtension(file);


            // The extension must equal png exactly, so all other files in the folder are skipped.
            if (ext != null && ext.equals(EXTENSION)) {
                stickerList.add(file);
            }
        }

        // May be null if the file does not decode as an image.
        Bitmap thumbBit = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
        return new StickerPack(thumbBit, stickerList);
    }

    public int stickerCount() {
        return mStickers.size();
    }

    public Bitmap thumbnail() {
        return mThumbnail;
    }

    public Bitmap stickerThumbnail(int index, int width, int height) {
        String path = mStickers.get(index).getAbsolutePath();
        // The size is part of the key, so the same sticker requested at two sizes is cached twice.
        String lookup = String.format("%s %d %d", path, width, height);
        Bitmap image = mBitmapCache.get(lookup);

        if (image == null) {
            Bitmap original = BitmapFactory.decodeFile(path);
            // A file that does not decode gives no thumbnail.
            if (original == null) {
                return null;
            }

            double widthScale = (double) width / (double) original.getWidth();
            double heightScale = (double) height / (double) original.getHeight();

            // Taking the smaller ratio keeps the image inside the box with its aspect intact. For
            // example, a 400x200 image asked for 100x100 gives ratios 0.25 and 0.5, so the scale
            // is 0.25 and the result is 100x50.
            double scale = Math.min(widthScale, heightScale);

            Bitmap toReturn;
            // Images that already fit are never enlarged; the decoded original is cached as is.
            if (scale < 1.0) {
                int realWidth = (int) (original.getWidth() * scale);
                int realHeight = (int) (original.getHeight() * scale);
                toReturn = Bitmap.createScaledBitmap(original, realWidth, realHeight, true);
            } else {
                toReturn = original;
            }

            mBitmapCache.put(lookup, toReturn);
            image = toReturn;
        }

        return image;
    }

    public Bitmap sticker(int index) {
        // Decodes the full-size file on every call without using the cache.
        return BitmapFactory.decodeFile(mStickers.get(index).getAbsolutePath());
    }
}
