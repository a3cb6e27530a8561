/*
 * Shows four filtered previews of one photo from the shared message and records the tapped one as
 * that photo's filter. The message comes from the static TempMessage.sTempMessage, not the intent,
 * so the editing screen must have set it first; the intent carries only the photo index. A tap
 * stores the index, returns RESULT_OK and finishes, and the caller reads the choice back from the
 * same shared message.
 */
package com.evdara.vexo.pictureedit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evdara.vexo.R;
import com.evdara.vexo.model.TempMessage;

public class FilterPickerActivity extends Activity {
    private TempMessage mMessage;
    private int mSelectedPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter_chooser);

        mMessage = TempMessage.sTempMessage;
        Intent intent = getIntent();
        // Without the extra, the first photo, index 0, is the one edited.
        mSelectedPhoto = intent.getIntExtra("mSelectedPhoto", 0);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int filterIndex = 0;
                // Each of the four views maps to a filter index from 0 to 3, the same numbers used
                // below to draw its preview.
                switch (v.getId()) {
                    case R.id.image1:
                        filterIndex = 0;
                        break;
                    case R.id.image2:
                        filterIndex = 1;
                        break;
                    case R.id.image3:
                        filterIndex = 2;
                        break;
                    case R.id.image4:
                        filterIndex = 3;
                        break;
                }

                mMessage.setFilterIndex(mSelectedPhoto, filterIndex);
                setResult(Activity.RESULT_OK);
                finish();
            }
        };

        findViewById(R.id.image1).setOnClickListener(listener);
        findViewById(R.id.image2).setOnClickListener(listener);
        findViewById(R.id.image3).setOnClickListener(listener);
        findViewById(R.id.image4).setOnClickListener(listener);

        ((ImageView)findViewById(R.id.image1)).setImageBitmap(mMessage.getFilteredBitmap(mSelectedPhoto, 0));
        ((ImageView)findViewById(R.id.image2)).setImageBitmap(mMessage.getFilteredBitmap(mSelectedPhoto, 1));
        ((ImageView)findViewById(R.id.image3)).setImageBitmap(mMessage.getFilteredBitmap(mSelectedPhoto, 2));
        ((ImageView)findViewById(R.id.image4)).setImageBitmap(mMessage.getFilteredBitmap(mSelectedPhoto, 3));
    }
}
