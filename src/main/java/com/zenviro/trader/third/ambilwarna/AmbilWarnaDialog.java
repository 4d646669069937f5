/*
 * Builds the picker view in code and keeps the colour being edited in mHsv. mHsv is seeded from
 * the starting colour and changed by each bar's listener. getColor reads it both for the preview
 * and for the value reported on OK. The AlertDialog is created once in the constructor, and show
 * only displays it.
 */
package com.zenviro.trader.third.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colour picker dialog: a preview of the colour above hue, saturation and value bars. OK reports
 * the colour (keeping the starting colour's alpha); Cancel or Back reports a cancel.
 */
public class AmbilWarnaDialog {

	public interface OnAmbilWarnaListener {
		void onCancel(AmbilWarnaDialog dialog);
		void onOk(AmbilWarnaDialog dialog, int color);
	}

	private final AlertDialog mDialog;
	private final float[] mHsv = new float[3];
	/**
	 * Alpha is kept apart because HSV has no alpha channel and no bar changes it; a start of
	 * 0x80FF0000 gives OK colours with alpha 0x80.
	 */
	private final int mAlpha;
	private final View mPreview;

	public AmbilWarnaDialog(Context context, int color, final OnAmbilWarnaListener listener) {
		Color.colorToHSV(color, mHsv);
		mAlpha = Color.alpha(color);

		// This is 16 dp in pixels: at density 2 pad is 32 px, so the preview strip is 96 px tall.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		mPreview = new View(context);
		layout.addView(mPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
		// Hue in degrees, saturation and value in hundredths.
		addBar(context, layout, 0, 359, mHsv[0]);
		addBar(context, layout, 1, 100, mHsv[1] * 100);
		addBar(context, layout, 2, 100, mHsv[2] * 100);
		// Each bar's progress is set before its listener is attached, so nothing has drawn the
		// preview yet.
		updatePreview();

		mDialog = new AlertDialog.Builder(context)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onOk(AmbilWarnaDialog.this, getColor());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel(AmbilWarnaDialog.this);
					}
				})
				.create();
	}

	public void show() {
		mDialog.show();
	}

	private void addBar(Context context, LinearLayout layout, final int index, final int max, float value) {
		SeekBar bar = new SeekBar(context);
		bar.setMax(max);
		// The bar shows a rounded value while mHsv keeps the exact one until the user moves it: a
		// saturation of 0.456 shows as 46 but stays 0.456.
		bar.setProgress(Math.round(value));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Hue is stored as degrees and the other two are scaled back to 0-1, so progress
				// 75 on the value bar gives 0.75.
				mHsv[index] = index == 0 ? progress : progress / 100f;
				updatePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private int getColor() {
		return Color.HSVToColor(mAlpha, mHsv);
	}

	private void updatePreview() {
		mPreview.setBackgroundColor(getColor());
	}
}
