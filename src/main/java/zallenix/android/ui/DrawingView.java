package zallenix.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import zallenix.android.app.security.SecurityHelper;

/**
 * Signature pad: the finger's strokes are drawn into mBitmap itself, which the screens set after
 * inflation and save as the signature.
 */
public class DrawingView extends View {

	public Bitmap mBitmap;
	private Canvas mCanvas;
	private Bitmap mCanvasBitmap;
	private final Path mPath = new Path();
	private final Paint mPaint = new Paint();

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(6);
	}

	/** Binds the canvas to the current mBitmap, which is set after construction. */
	private Canvas canvas() {
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			mBitmap.eraseColor(Color.WHITE);
		}
		if (mCanvasBitmap != mBitmap) {
			if (!mBitmap.isMutable()) {
				mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			mCanvas = new Canvas(mBitmap);
			mCanvasBitmap = mBitmap;
		}
		return mCanvas;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.reset();
			mPath.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			canvas().drawPath(mPath, mPaint);
			mPath.reset();
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	/** Repaints the white background over the drawing. */
	public void clear() {
		mPath.reset();
		canvas().drawColor(Color.WHITE);
		invalidate();
	}

	/** The drawing as Base64 text. */
	public String getFormatedImage() {
		canvas();
		return SecurityHelper.imageToBase64(mBitmap);
	}
}
