/*
 * A floating action button that, on every draw, writes the slide-me string in white along a curve
 * sagging toward its bottom edge. All three constructors end in init, which builds the paint,
 * path, text, 4 dp inset and path measurer once, so onDraw only rebuilds and measures the path.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.util.AttributeSet;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Utils;
import com.shaji.android.custom.robototextview.RobotoTypefaceManager;

public class AwesomeMagicButton extends FloatingActionButton {
	private Path mArc;

	private Paint mPaintText;
	private String slideMeText;
	private float offset;

	private PathMeasure mPathMeasure;

	public AwesomeMagicButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public AwesomeMagicButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public AwesomeMagicButton(Context context) {
		super(context);

		init(context);
	}

	private void init(Context ctx) {
		mArc = new Path();
		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintText.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintText.setColor(Color.WHITE);
		mPaintText.setTextSize(ctx.getResources().getDimension(R.dimen.abc_text_size_small_material));
		mPaintText.setTypeface(RobotoTypefaceManager.obtaintTypeface(ctx, 16));

		slideMeText = ctx.getString(R.string.slide_me);

		offset = Utils.convertDipToPixels(ctx, 4.0F);

		mPathMeasure = new PathMeasure();

		// Elevation is set only on API levels above KITKAT_WATCH, since setElevation first exists
		// in Lollipop.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			this.setElevation(10);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float textWidth = mPaintText.measureText(slideMeText);

		// The curve runs between the two insets at two thirds of the height, with its second
		// control point 2 * offset below the bottom centre; e.g. a 168 x 168 px view with an 8 px
		// offset goes from (8, 112) to (160, 112), pulled toward (84, 184), and the heights use
		// integer division.
		mArc.rewind();
		mArc.moveTo(offset, getHeight()*2/3);
		mArc.cubicTo(offset, getHeight()*2/3, getWidth()/2, getHeight() + 2*offset, getWidth() - offset, getHeight()*2/3);
		mPathMeasure.setPath(mArc, false);

		// The start distance centres the text on the curve: a 200 px curve and 80 px of text start
		// it 60 px along.
		canvas.drawTextOnPath(slideMeText, mArc, (mPathMeasure.getLength() - textWidth) / 2, 0, mPaintText);
	}
}
