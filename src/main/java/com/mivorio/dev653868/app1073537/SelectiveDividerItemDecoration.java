/*
 * Reserves space for and draws a divider ahead of items in a RecyclerView laid out vertically or
 * horizontally, and each ViewHolder can decide whether its item gets one. getItemOffsets reserves
 * the room: an edge offset before the first content item and after the last, plus padding and the
 * divider's intrinsic size ahead of each item that wants a divider. onDraw then paints the divider
 * drawable at the leading edge of those items. Both paths use shouldDrawDivider, so an item's
 * reserved gap and its drawn divider come from the same test. The drawable is read once, in the
 * constructor, from the theme's listDivider attribute.
 */
package com.mivorio.dev653868.app1073537;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
	/**
	 * Implemented by a ViewHolder to choose, item by item, whether a divider is reserved and drawn
	 * ahead of it.
	 */
	public interface SelectiveDivider
	{
		public boolean isDividerEnabled();
	}

	private int orientation;
	private Drawable divider;
	/**
	 * Answer used for holders that do not implement SelectiveDivider.
	 */
	private boolean defaultDivider;
	/**
	 * When true, position 0 is treated as a header: the leading edge offset goes to position 1,
	 * and position 0 never gets a divider gap.
	 */
	private boolean hasHeader;
	/**
	 * Extra gap added ahead of each item that has a divider.
	 */
	private int basePadding;
	private int edgeOffset;

	public SelectiveDividerItemDecoration(final Context context, final AttributeSet attributeSet, final int orientation)
	{
		// The attribute array has one element, so index 0 is listDivider; the TypedArray must not
		// be read after recycle().
		TypedArray a = context.obtainStyledAttributes( attributeSet, new int[]{android.R.attr.listDivider} );
		this.divider = a.getDrawable( 0 );
		a.recycle();

		// Only the two LinearLayoutManager orientation constants are accepted.
		if ( orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL )
		{
			throw new IllegalArgumentException( "invalid orientation" );
		}
		this.orientation = orientation;
		this.hasHeader = true;

		this.basePadding = context.getResources().getDimensionPixelOffset( R.dimen.material_padding );
		this.edgeOffset = this.basePadding;
	}

	/**
	 * A holder that implements SelectiveDivider decides for itself; any other holder gets the
	 * defaultDivider field.
	 */
	private boolean shouldDrawDivider(final View v, final RecyclerView parent)
	{
		final RecyclerView.ViewHolder holder = parent.getChildViewHolder( v );
		if ( holder instanceof SelectiveDivider )
		{
			return ((SelectiveDivider) holder).isDividerEnabled();
		}
		return defaultDivider;
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
	{
		int dividerLeft = 0;
		int dividerRight = 0;
		int dividerTop = 0;
		int dividerBottom = 0;

		int position = parent.getChildLayoutPosition( view );
		int itemCount = parent.getAdapter().getItemCount();

		// The first content item gets the leading edge offset, and with hasHeader true that is
		// position 1. Because of the else, a list with only one content item gets the leading
		// offset and not the trailing one.
		if ( position == (this.hasHeader ? 1 : 0) )
		{
			dividerTop = this.edgeOffset;
		}
		else if ( position == itemCount - 1 )
		{
			dividerBottom = edgeOffset;
		}

		// position <= 0 covers the header at 0 and NO_POSITION (-1) for a view being removed;
		// these items and items without a divider get only edge offsets.
		if ( position <= 0 || !shouldDrawDivider( view, parent ) )
		{
			// Values are worked out as if vertical; for horizontal, top and bottom move to left
			// and right so the leading edge is the left side.
			if ( this.orientation == LinearLayoutManager.VERTICAL )
			{
				outRect.set( dividerLeft, dividerTop, dividerRight, dividerBottom );
			}
			else
			{
				outRect.set( dividerTop, dividerLeft, dividerBottom, dividerRight );
			}
		}
		else
		{
			dividerTop += this.basePadding;
			if ( this.orientation == LinearLayoutManager.VERTICAL )
			{
				outRect.set( dividerLeft, divider.getIntrinsicHeight(), dividerRight, 0 );
				// Example: basePadding 16px, a 2px divider, vertical, position 1 of many:
				// dividerTop = 16 + 16 = 32, so the top offset is 2 + 32 = 34 and the bottom
				// offset is 0.
				outRect.set( dividerLeft, divider.getIntrinsicHeight() + dividerTop, dividerRight, dividerBottom );
			}
			else
			{
				outRect.set( divider.getIntrinsicWidth(), dividerLeft, 0, dividerRight );
				outRect.set( divider.getIntrinsicWidth() + dividerTop, dividerLeft, dividerBottom, dividerRight );
			}
		}
	}

	@Override
	public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state)
	{
		if ( this.orientation == LinearLayoutManager.VERTICAL )
		{
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int dh = divider.getIntrinsicHeight();
			// Index 1 counts attached child views, not adapter positions, so nothing is drawn for
			// the first visible child.
			for ( int i = 1; i < childCount; i++ )
			{
				final View child = parent.getChildAt( i );
				if ( shouldDrawDivider( child, parent ) )
				{
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					final float translationY = child.getTranslationY();
					// Adds the child's translation, rounded to the nearest pixel for non-negative
					// values, so the divider follows items moved by translation animations.
					final int translationYInt = (int) (translationY + 0.5f);
					// Subtracting topMargin puts the divider at the outer edge of the child's
					// margin box.
					final int top = child.getTop() - params.topMargin + translationYInt;
					final int bottom = top + dh;
					divider.setBounds( left, top, right, bottom );
					divider.draw( c );
				}
			}
		}
		else
		{
			// Horizontal case: the divider spans the parent's padded height and sits at each
			// child's left edge.
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int dw = divider.getIntrinsicHeight();
			for ( int i = 1; i < childCount; i++ )
			{
				final View child = parent.getChildAt( i );
				if ( shouldDrawDivider( child, parent ) )
				{
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					final float translationX = child.getTranslationX();
					final int translationXInt = (int) (translationX + 0.5f);
					final int left = child.getLeft() - params.leftMargin + translationXInt;
					final int right = left + dw;
					divider.setBounds( left, top, right, bottom );
					divider.draw( c );
				}
			}
		}
	}
}
