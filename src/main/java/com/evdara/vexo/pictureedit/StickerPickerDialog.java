/*
 * Builds a dialog whose content is a vertical layout: a row of pack thumbnails above an auto-fit
 * grid of stickers. Clicking a thumbnail swaps the grid's adapter to a StickerAdapter for that
 * pack, and the grid starts on the first pack. A tap on the grid reads the pack from whichever
 * adapter the grid holds at that moment, so the listener receives the pack on screen together with
 * the tapped position. The dialog then dismisses itself.
 */
package com.evdara.vexo.pictureedit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdara.vexo.model.stickers.StickerManager;
import com.evdara.vexo.model.stickers.StickerPack;
import com.evdara.vexo.shared.UiHelper;

/**
 * The sticker packs as a row of thumbnails over a grid of the chosen pack's stickers. Tapping a
 * sticker hands it to the listener and closes the picker.
 */
public class StickerPickerDialog extends DialogFragment {

    public interface OnStickerSelectListener {
        void stickerSelected(StickerPack stickerPack, int index);
    }

    /**
     * May be null, in which case a sticker tap only closes the dialog.
     */
    private OnStickerSelectListener mListener;

    public void setOnStickerSelectListener(OnStickerSelectListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout packRow = new LinearLayout(getActivity());
        final GridView stickerGrid = new GridView(getActivity());
        stickerGrid.setNumColumns(GridView.AUTO_FIT);
        // Setting the column width to the thumbnail size lets AUTO_FIT place as many 96 dp columns
        // as the dialog's width holds.
        stickerGrid.setColumnWidth(thumbnailSize());
        content.addView(packRow);
        content.addView(stickerGrid);

        for (final StickerPack pack : StickerManager.sharedManager().stickerPacks()) {
            ImageView thumbnail = new ImageView(getActivity());
            thumbnail.setImageBitmap(pack.thumbnail());
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickerGrid.setAdapter(new StickerAdapter(getActivity(), pack));
                }
            });
            packRow.addView(thumbnail, new LinearLayout.LayoutParams(thumbnailSize(), thumbnailSize()));
            // Only the first pack in the list sets the starting adapter. With no packs, the grid
            // never gets an adapter and stays empty.
            if (stickerGrid.getAdapter() == null) {
                stickerGrid.setAdapter(new StickerAdapter(getActivity(), pack));
            }
        }

        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // The cast holds because every adapter ever set on this grid is a
                    // StickerAdapter.
                    mListener.stickerSelected(((StickerAdapter) parent.getAdapter()).getStickerPack(), position);
                }
                // Dismissal happens whether or not a listener was set.
                dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity()).setView(content).create();
    }

    /**
     * The 96 dp square that StickerAdapter also uses.
     */
    private int thumbnailSize() {
        // Recomputed on every call from the activity's display metrics, and the int cast drops any
        // fractional pixel.
        return (int) UiHelper.dipToPx(getActivity(), 96);
    }
}
