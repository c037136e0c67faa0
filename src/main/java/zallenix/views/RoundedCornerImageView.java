/*
 * An ImageView that draws its image clipped to a rounded rectangle and caches the result as a
 * square bitmap. The constructor converts a 10 sp corner radius and 1 dp padding to pixels.
 * onMeasure sizes the mask and drawing rectangles from the measured size minus that padding.
 * onDraw builds the cached bitmap lazily from the current drawable and draws it offset by the
 * padding. Each image setter and each size change recycles the cache, so the next draw rebuilds
 * it.
 */
package zallenix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

public class RoundedCornerImageView extends ImageView
{
	/**
	 * Holds the corner radius in sp until the constructor replaces it with pixels.
	 */
	private int rounds = 10;
	private int width;
	private int height;
	private int padding;
	/**
	 * rect and rectF give the mask area from the origin, and bounds is that area inset by the
	 * padding, where the drawable is drawn.
	 */
	private Rect rect;
	private RectF rectF;
	private Rect bounds;
	private Bitmap framedPhoto;

	public RoundedCornerImageView(Context context)
	{
		this(context, null);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float spRounds = rounds;
		// At a scaled density of 2.0, 10 sp becomes 20 px. intValue then truncates any fraction.
		spRounds = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				spRounds, displayMetrics);
		rounds = Float.valueOf(spRounds).intValue();

		padding = 1;
		float spLength = padding;
		spLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				spLength, displayMetrics);
		// At density 1.5, 1 dp becomes 1.5 px, which truncates to 1.
		padding = Float.valueOf(spLength).intValue();

		rect = new Rect();
		rectF = new RectF(rect);
		bounds = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For a measured 100x80 view with 2 px padding, width is 96 and height is 76, so bounds is
		// (2, 2, 94, 74).
		width = getMeasuredWidth() - (padding * 2);
		height = getMeasuredHeight() - (padding * 2);
		rect.set(0, 0, width, height);
		rectF.set(rect);
		bounds.set(padding, padding, width - padding, height - padding);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetBitmap();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (getDrawable() != null)
		{
			// The cache is square, with sides equal to the shorter view side.
			int size = Math.min(getWidth(), getHeight());

			if (framedPhoto == null)
			{
				createFramedPhoto(size);
			}

			canvas.drawBitmap(framedPhoto, padding, padding, null);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		resetBitmap();
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageResource(int resId)
	{
		resetBitmap();
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		resetBitmap();
		super.setImageDrawable(drawable);
	}

	@Override
	public void setImageURI(Uri uri)
	{
		resetBitmap();
		super.setImageURI(uri);
	}

	public void resetBitmap()
	{
		if (framedPhoto != null)
		{
			// Recycling frees the pixel memory. The null field makes onDraw rebuild the bitmap.
			framedPhoto.recycle();
		}

		framedPhoto = null;
	}

	private void createFramedPhoto(int size)
	{
		Drawable imageDrawable = getDrawable();
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);
		RectF outerRect = rectF;
		float outerRadius = rounds;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		// Only the alpha of this red rectangle matters, because it acts as the mask.
		canvas.drawRoundRect(outerRect, outerRadius, outerRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		imageDrawable.setBounds(0, 0, size, size);
		// The layer is composited with SRC_IN on restore, so the image remains only where the
		// rounded mask is opaque.
		canvas.saveLayer(outerRect, paint, Canvas.ALL_SAVE_FLAG);
		imageDrawable.setBounds(bounds);
		imageDrawable.draw(canvas);
		canvas.restore();

		framedPhoto = output;
	}
}
