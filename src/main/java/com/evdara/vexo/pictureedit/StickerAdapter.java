/*
 * Feeds a sticker pack's thumbnails to a horizontal list view: the count comes from the pack, and
 * both getItem and getView ask the pack for a square thumbnail of 96 dp converted to pixels. Item
 * IDs are simply the positions.
 */
package com.evdara.vexo.pictureedit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evdara.vexo.model.stickers.StickerPack;
import com.evdara.vexo.shared.UiHelper;

import it.sephiroth.android.library.widget.AbsHListView;

/**
 * Adapter for a stickers picker.
 * 
 */
public class StickerAdapter extends BaseAdapter {
    private Context mContext;
    private StickerPack mPack;

    public StickerAdapter(Context context, StickerPack stickerPack) {
        mContext = context;
        mPack = stickerPack;
    }

    public int getCount() {
        return mPack.stickerCount();
    }

    public Object getItem(int position) {
        int desiredSize = (int)UiHelper.dipToPx(mContext, 96);

        return mPack.stickerThumbnail(position, desiredSize, desiredSize);
    }

    /**
     * Position doubles as the ID, so IDs only stay stable while the pack's order does.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        int desiredSize = (int)UiHelper.dipToPx(mContext, 96);

        ImageView imageView;

        // A recycled view is cast straight to ImageView, relying on every row having been created
        // by this adapter.
        if (convertView != null) {
            imageView = (ImageView)convertView;
        } else {
            imageView = new ImageView(mContext);
            // The layout params come from the horizontal list library, so this adapter only fits
            // that list type.
            imageView.setLayoutParams(new AbsHListView.LayoutParams(desiredSize, desiredSize));
        }

        imageView.setImageBitmap(mPack.stickerThumbnail(position, desiredSize, desiredSize));

        return imageView;
    }

    public StickerPack getStickerPack() {
        return mPack;
    }
}
