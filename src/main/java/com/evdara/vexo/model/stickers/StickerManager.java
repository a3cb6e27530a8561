/*
 * Keeps a process-wide set of sticker packs that are unpacked from a zip asset into an app
 * directory and then read back from disk. A Context must be registered before sharedManager
 * returns an instance, since every asset, preference and directory lookup goes through it.
 * loadStickers compares the version text in an asset with the version saved in shared preferences.
 * It rewrites the sticker directory from the archive when the directory is absent or the versions
 * differ, then rebuilds the pack list on a background task. The saved version is updated on the
 * main thread only after a successful rewrite, and the caller's callback runs last.
 */
package com.evdara.vexo.model.stickers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.evdara.vexo.model.FileHelper;
import com.evdara.vexo.model.StreamHelper;
import com.evdara.vexo.shared.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class StickerManager {
    private static final String VERSION_FILENAME = "stickerpacklist.ver";
    private static final String ARCHIVE_FILENAME = "stickerpacklist.zip.jpg";
    private static final String STICKER_DIRECTORY = "bstick";
    private static final String STICKER_VERSION_KEY = "sticker_version";
    private static final String SHARED_PREFS_NAME = "stickerprefs";
    /**
     * Chunk size used when copying each zip entry into memory.
     */
    private static final int BUFFER_SIZE = 1024;

    private static StickerManager mInstance = null;
    private static Context mContext = null;
    private static final Object mLock = new Object();

    /**
     * Version text read once from the asset; it stays null until a read succeeds, so a failed read
     * is tried again on the next call.
     */
    private String mCurrentVersion;



    /**
     * Replaced, never mutated, by each load from disk.
     */
    private List<StickerPack> mPackList = new ArrayList<StickerPack>();

    private StickerManager() {
    }

    /**
     * Gets an immutable copy of the sticker pacl list.
     * @return An immutable copy of the sticker pack list.
     */
    public List<StickerPack> stickerPacks() {
        // The view wraps whichever list is current at call time; a later load assigns a new list,
        // so a view taken earlier keeps showing the old packs.
        return Collections.unmodifiableList(mPackList);
    }

    public void loadStickers(final Runnable onLoaded) {

        boolean willWriteStickers = false;
        if (!stickerDirectory().exists()) {
            // sticker directory doesn't exist, so we need to write it out.

            // theoretically we don't need to delete anything because there is nothing yet
            // totally safe to delete anyway
            willWriteStickers = true;
        } else {
            // sticker directory exists, but we need to double-check its the correct version
            String storedVersion = getStoredVersion();
            String currentVersion = getCurrentVersion();

            // The stored value defaults to an empty string when nothing was saved. If the version
            // asset cannot be read, currentVersion is null, which never equals the stored string,
            // so the stickers are rewritten.
            if (!storedVersion.equals(currentVersion)) {
                willWriteStickers = true;
            }
        }

        // The checks above run on the calling thread; extraction and disk loading run in
        // doInBackground, and onPostExecute runs on the main thread.
        new AsyncTask<Boolean, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Boolean... params) {
                boolean success = false;
                if (params[0]) {
                    success = writeOutStickers();
                }

                // Runs whether or not a write happened or succeeded, so packs already on disk are
                // still listed after a failed rewrite.
                loadStickersFromDisk();

                // returning whether or not we should update the stored version
                // to the version we have loaded
                return success;
            }

            @Override
            protected void onPostExecute(Boolean updateStoredVersion) {
                // False both when no write was needed and when the write failed, so the saved
                // version only moves forward after a complete extraction.
                if (updateStoredVersion) {
                    updateStoredVersion();
                }
                // Called even when loading found no packs; callers read the result through
                // stickerPacks.
                onLoaded.run();
            }
        }.execute(willWriteStickers);
    }

    private void loadStickersFromDisk() {
        File stickerDir = stickerDirectory();

        if (!stickerDir.isDirectory()) {
            Log.d("bstick not a directory");
            return;
        }

        // A new list each time, so loading again does not list the packs twice.
        List<StickerPack> packs = new ArrayList<StickerPack>();
        for (File file : stickerDir.listFiles()) {
            if (!file.isDirectory()) {
                Log.d("non-dir found in bstick");
                continue;
            }

            // Subdirectories missing a thumbnail or a stickers folder come back null and are
            // dropped.
            StickerPack pack = StickerPack.loadFrom(file);

            if (pack != null) {
                packs.add(pack);
            }
        }
        mPackList = packs;
    }

    private String getCurrentVersion() {
        if (mCurrentVersion == null) {
            InputStream versionStream;
            try {
                versionStream = mContext.getAssets().open(VERSION_FILENAME);
                mCurrentVersion = StreamHelper.readStringFromStream(versionStream).trim();
            } catch (IOException e) {
                return null;
            }
        }
        return mCurrentVersion;

    }
    /**
     * Assumes it's okay to delete the current sticker directory and overwrite everything.
     * Therefore, calls {@link com.evdara.vexo.model.FileHelper#deleteRecursive(java.io.File)} before doing its thing.
     * @return If the stickers were successfully written out
     */
    private boolean writeOutStickers() {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(mContext.getAssets().open(ARCHIVE_FILENAME)));
            ZipEntry ze;
            byte[] buffer = new byte[BUFFER_SIZE];
            String baseDir = stickerDirectory().getAbsolutePath();

            // The old directory is wiped only once the first file entry has been read, so an
            // archive that fails to open or holds no files leaves existing stickers in place.
            boolean wiped = false;
            while ((ze = zin.getNextEntry()) != null) {

                if (ze.isDirectory()) {
                    continue;
                }

                // Each entry is buffered whole in memory before it is written to disk.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count;
                while ((count = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                String filename = ze.getName();
                File toWriteTo = new File(baseDir + "/" + filename);
                if (!wiped) {
                    FileHelper.deleteRecursive(stickerDirectory());
                    wiped = true;
                }
                // A failed write stops extraction and leaves the directory partly written; the
                // stored version is then not updated, so the next load tries again.
                if (!FileHelper.writeBytesToFile(toWriteTo, baos.toByteArray())) {
                    return false;
                }
            }
        } catch (IOException ex) {
            return false;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }


    private String getStoredVersion() {
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String val = sp.getString(STICKER_VERSION_KEY, "");
        return val;
    }

    private void updateStoredVersion() {
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String newVersion = getCurrentVersion();
        sp.edit().putString(STICKER_VERSION_KEY, newVersion).apply();
    }

    private File stickerDirectory() {
        return FileHelper.topLevelDirectory(mContext, STICKER_DIRECTORY);
    }

    /**
     * Returns null until registerContext has been called; after that, the same instance is
     * returned on every call.
     */
    public static StickerManager sharedManager() {
        synchronized (mLock) {
            if (mContext == null) {
                return null;
            }

            if (mInstance != null) {
                return mInstance;
            }

            mInstance = new StickerManager();
            return mInstance;
        }
    }

    public static void registerContext(Context context) {
        synchronized (mLock) {
            // The application context is kept instead of the caller's, so the static field does
            // not hold on to an activity.
            mContext = context.getApplicationContext();
        }
    }
}
