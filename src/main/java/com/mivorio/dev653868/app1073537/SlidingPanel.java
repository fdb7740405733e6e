/*
 * Makes a LinearLayout fade out before it becomes GONE instead of vanishing at once. Calling
 * setVisibility(GONE) on a visible panel starts the fade animation loaded from resources and
 * returns. When the fade ends, its listener calls setVisibility(GONE) again; the animating flag is
 * then set, so the call clears the animation and really hides the view. Any other visibility
 * change during the fade cancels it. Saved state stores the visibility the panel is heading for,
 * so a restore does not replay the fade.
 */
package com.mivorio.dev653868.app1073537;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	/**
	 * Fade length in milliseconds; the same value is used when the styled attribute is absent.
	 */
	private int duration = 300;
	/**
	 * True from the start of a fade until the next setVisibility call.
	 */
	private boolean animating = false;
	private Animation hideAnimation = null;

	public SlidingPanel( Context context, AttributeSet attributes)
	{
		super( context, attributes );

		TypedArray a = context.obtainStyledAttributes( attributes, R.styleable.SlidingPanel, 0, 0 );
		this.duration = a.getInt( R.styleable.SlidingPanel_duration, 300 );

		a.recycle();

		this.hideAnimation = AnimationUtils.loadAnimation( context, R.anim.fade );
		this.hideAnimation.setDuration( this.duration );
		// hideListener is an instance field initializer, so it is already assigned when the
		// constructor body runs.
		this.hideAnimation.setAnimationListener( this.hideListener );
	}

	@Override
	public void setVisibility( int visibility )
	{
		// Hiding a visible panel starts the fade; the fade's end calls back here to hide it.
		if ( visibility == GONE && getVisibility() == VISIBLE && !this.animating )
		{
			this.animating = true;
			startAnimation( this.hideAnimation );
			return;
		}
		if ( this.animating )
		{
			// Ends the fade without letting its end hide the panel a second time.
			this.hideAnimation.setAnimationListener( null );
			clearAnimation();
			this.hideAnimation.setAnimationListener( this.hideListener );
		}
		this.animating = false;
		super.setVisibility( visibility );
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		SavedState state = new SavedState( super.onSaveInstanceState() );
		// A panel that is mid-fade is stored as GONE, since that is where it ends.
		state.savedValue = this.animating ? GONE : getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState( Parcelable state )
	{
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState( savedState.getSuperState() );
		// Calls the superclass directly so that restoring GONE applies at once instead of starting
		// a fade.
		super.setVisibility( savedState.savedValue );
	}

	Animation.AnimationListener hideListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationStart( Animation animation )
		{
		}

		@Override
		public final void onAnimationEnd( Animation animation )
		{
			setVisibility( GONE );
		}

		@Override
		public final void onAnimationRepeat( Animation animation )
		{
		}
	};

	static class SavedState extends BaseSavedState
	{

		/**
		 * Visibility constant written after the superclass state; the Parcel constructor reads it
		 * back in the same order.
		 */
		int savedValue;

		SavedState( Parcelable superState )
		{
			super( superState );
		}

		private SavedState( Parcel in )
		{
			super( in );
			this.savedValue = in.readInt();
		}

		@Override
		public void writeToParcel( Parcel out, int flags )
		{
			super.writeToParcel( out, flags );
			out.writeInt( this.savedValue );
		}

		/**
		 * Parcelable requires this CREATOR to rebuild SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>()
		{

			@Override
			public SavedState createFromParcel( Parcel source )
			{
				return new SavedState( source );
			}

			@Override
			public SavedState[] newArray( int size )
			{
				return new SavedState[size];
			}

		};
	}
}
