/*
 * Collects a drawn signature. onCreate sizes a white bitmap to the screen area below the headline,
 * hands it to the DrawingView, and wires Save, Cancel and Clear buttons whose labels and statement
 * text come from the starting intent. Save returns RESULT_OK with the value of getFormatedImage
 * and, when the write succeeds, the path of a PNG of the bitmap. Cancel clears the drawing and
 * returns RESULT_CANCELED. Subclasses can override the protected hooks.
 */
package zallenix.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.base.Activity;

import java.io.File;
import java.io.FileOutputStream;

public class AbstractSignature extends Activity {

	/**
	 * The first two are result extras read by the caller; the four after them are optional extras
	 * of the starting intent.
	 */
	public final static String SIGNATURE_BASE64 = "SignatureBase64";
	public final static String SIGNATURE_BITMAP = "SignatureBitmap";
	public final static String STATEMENT_EXTRA = "Statement";
	public final static String CANCEL_EXTRA = "Cancel";
	public final static String SAVE_EXTRA = "Save";
	public final static String CLEAR_EXTRA = "Clear";

	private final static String CLEAR = "Clear";
	private final static String CANCEL = "Cancel";
	private final static String SAVE = "Save";
	/**
	 * Set only when isGlobalVariableExist() passes, the same branch that attaches the button
	 * listeners using it.
	 */
	DrawingView mView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isGlobalVariableExist()) {

			setContentView(R.layout.signature);

			// Get the size of the background area
			ViewGroup headline = (ViewGroup) findViewById(R.id.passion_signature_headline);
			// Measures the headline against the screen width with no height limit, since views
			// have no laid-out size yet in onCreate.
			headline.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels,
					View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int h = headline.getMeasuredHeight();

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Create a new background and resize it
			int sw = metrics.widthPixels;
			int sh = metrics.heightPixels;
			Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white_background);
			int dstWidth = sw;
			// A 1920-pixel display with a 240-pixel headline gives 1680; createScaledBitmap
			// rejects a height of zero or less.
			int dstHeight = sh - h;
			Bitmap scaled = Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true);
			srcBitmap.recycle();

			// Set the resized background on the view which is drawing
			mView = (DrawingView) findViewById(R.id.passion_signature);
			// saveBitmap later compresses this same field.
			mView.mBitmap = scaled;

			Button cont = (Button) findViewById(R.id.passion_signature_continue_btn);
			cont.setText(getSaveText());
			cont.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(AbstractSignature.this, R.anim.image_click));
					onSaveClicked();
				}

			});

			Button skip = (Button) findViewById(R.id.passion_signature_skip_btn);
			skip.setText(getCancelText());
			skip.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(AbstractSignature.this, R.anim.image_click));
					// Cancel clears the drawing before leaving, while Clear below clears it and
					// stays open.
					mView.clear();
					onCancelClicked();
				}

			});

			Button clear = (Button) findViewById(R.id.passion_signature_clear_btn);
			clear.setText(getClearText());
			clear.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(AbstractSignature.this, R.anim.image_click));
					mView.clear();
				}

			});

			TextView text = (TextView) findViewById(R.id.passion_signature_agreement);
			String agree = getSignatureStatement();
			(text).setText(agree);
		}
	}

	protected void onCancelClicked() {
		setResult(RESULT_CANCELED);
		finish();
	}

	protected void onSaveClicked() {
		Intent data = new Intent();
		// Put whether or not the file write succeeds; SIGNATURE_BITMAP is added only on success.
		data.putExtra(SIGNATURE_BASE64, mView.getFormatedImage());
		File file = saveBitmap();
		if (file != null) {
			data.putExtra(SIGNATURE_BITMAP, file.getAbsolutePath());
		}
		setResult(RESULT_OK, data);
		finish();
	}

	protected File saveBitmap() {
		File file = null;
		try {
			// Named by the current time in milliseconds inside the cache directory; PNG is
			// lossless, so the quality 100 has no effect.
			file = new File(getCacheDir(), System.currentTimeMillis() + ".png");
			FileOutputStream bos = new FileOutputStream(file);
			mView.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			bos.close();
		}
		catch (Exception e) {
			file = null;
		}
		return file;
	}

	/**
	 * Falls back to the "Save" default when the extra is absent; the Cancel and Clear getters
	 * follow the same pattern.
	 */
	protected CharSequence getSaveText() {
		String text = getIntent().getStringExtra(SAVE_EXTRA);
		if (text == null) {
			text = SAVE;
		}
		return text;
	}

	protected CharSequence getCancelText() {
		String text = getIntent().getStringExtra(CANCEL_EXTRA);
		if (text == null) {
			text = CANCEL;
		}
		return text;
	}

	protected CharSequence getClearText() {
		String text = getIntent().getStringExtra(CLEAR_EXTRA);
		if (text == null) {
			text = CLEAR;
		}
		return text;
	}

	/**
	 * Without the extra the statement shows empty.
	 */
	protected String getSignatureStatement() {
		String text = getIntent().getStringExtra(STATEMENT_EXTRA);
		if (text == null) {
			text = "";
		}
		return text;
	}

}
