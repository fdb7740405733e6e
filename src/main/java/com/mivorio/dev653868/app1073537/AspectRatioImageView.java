/*
 * Sizes an ImageView so it keeps its drawable's intrinsic aspect ratio, using adjust flags and
 * limits read once from XML attributes in the constructor. onMeasure takes the space inside the
 * padding and may shrink it to a fraction of a named ancestor's size. It then hands EXACTLY specs
 * built from the drawable's proportions to the ImageView measurement, and falls back to the
 * incoming specs in every case it cannot size.
 */
package com.mivorio.dev653868.app1073537;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep the aspect ratio of its drawable.
 *
 * The available width and height can optionally be limited to a fraction of the size of an
 * ancestor view, given by its id.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Resource id of the ancestor that limits the size; -1 when the attribute is absent, which
	 * turns the ancestor limit off.
	 */
	private final int parentId;
	/**
	 * Fraction of the ancestor's size this view may take, its own padding included; both ratios
	 * default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int deafultAttr) {
		super(context, attrs, deafultAttr);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, deafultAttr, 0);
		// Bit 0 of adjust enables width adjustment and bit 1 enables height
		// adjustment, so a value of 3 enables both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Every attribute is read before recycling, because the TypedArray must not be used
		// afterwards.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// Padding is taken off so the ratio math works on content size, and added back when the
		// specs are built.
		int pw = getPaddingLeft() + getPaddingRight();
		int ph = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - pw;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)  - ph;
		// With both ratios at 1 the ancestor is never consulted, even when it is smaller than the
		// incoming spec.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			for (ViewParent p = getParent(); p != null; p = p.getParent()) {
				View v = (View) p;
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A fixed pixel layout width wins over the measured width, which may still
						// be 0 before the ancestor's first measure; e.g. width 400, ratio 0.5 and
						// padding 20 give mw 180, which replaces a spec of 300, while a result of
						// 0 or less leaves the limit as it was.
						double w = lp.width > 0 ? lp.width : v.getMeasuredWidth();
						double mw = (w * widthRatio) - pw;
						double mh = lp.height > 0 ? (lp.height * heightRatio) - ph : (v.getMeasuredHeight() * heightRatio) - ph;
						if (mw > 0 && maxWidth > mw)
							maxWidth = mw;
						if (mh > 0 && maxHeight > mh)
							maxHeight = mh;
					}
					// The walk stops at the first ancestor with a matching id, even when its
					// layout params are null.
					break;
				}
			}
		}
		final Drawable d = this.getDrawable();		
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					// The smaller ratio fits the drawable inside both limits; e.g. a 200x100
					// drawable with 300x300 of room gives rw 1.5, rh 3 and r 1.5, so content
					// becomes 300x150, and the 0.5 makes the int cast round to nearest.
					double rw = Math.abs(maxWidth / iw);
					double rh = Math.abs(maxHeight / ih);
					double r = Math.min(rw, rh);
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((iw * r) + 0.5) + pw, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((ih * r) + 0.5) + ph, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// Width follows the incoming spec and height is forced to match it; e.g. maxWidth
				// 300 with a 200x100 drawable gives height 150 plus padding.
				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					double ih = d.getIntrinsicHeight();
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((ih * maxWidth / iw) + 0.5) + ph, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// Mirror of the width case: height follows the spec and width is derived from it.
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					double iw = d.getIntrinsicWidth();
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((iw * maxHeight / ih) + 0.5) + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
