/*
 * Implements a compound button. init inflates a layout holding a frame (holder), an image and a
 * label into this LinearLayout, then applies the button_CompositeLayout attributes to those three
 * children. Clicks, clickability and the click listener are all routed to holder rather than to
 * the outer view, and the setters that change frame, image or text act on the children. The start
 * and stop methods drive the image's background when it is an AnimationDrawable.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tek.games.net.jigsawpuzzle.R;

public class CompositeButton
		extends LinearLayout
{
	private LinearLayout	holder;
	private ImageView		image;
	private LabelView		label;

	public CompositeButton(Context context)
	{
		this(context, null);
	}

	public CompositeButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CompositeButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr, 0);
	}

	@TargetApi(21)
	public CompositeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Child lookups must follow the inflate call, and every attribute is read into locals before
	 * ta.recycle(), after which the TypedArray must not be used. The value -1 marks an attribute
	 * as absent, so each setting below is applied only when the XML gives it.
	 */
	protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		inflate(context, R.layout.composite_button_layout, this);
		this.holder = findViewById(R.id.compositeButtonHolder);
		this.image = findViewById(R.id.compositeButtonImage);
		this.label = findViewById(R.id.compositeButtonText);

		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.button_CompositeLayout, defStyleAttr, defStyleRes);
		int buttonFrame = ta.getResourceId(R.styleable.button_CompositeLayout_buttonFrame, -1);
		int imageFrame = ta.getResourceId(R.styleable.button_CompositeLayout_imageFrame, -1);
		float buttonPadding = ta.getDimension(R.styleable.button_CompositeLayout_buttonPadding, -1.0f);
		int textResource = ta.getResourceId(R.styleable.button_CompositeLayout_labelText, -1);
		float textWidth = ta.getDimension(R.styleable.button_CompositeLayout_labelWidth, -1.0f);
		float imageWidth = ta.getDimension(R.styleable.button_CompositeLayout_imageWidth, -1.0f);
		float imageHeight = ta.getDimension(R.styleable.button_CompositeLayout_imageHeight, -1.0f);
		float textSize = ta.getDimension(R.styleable.button_CompositeLayout_labelTextSize, -1.0f);
		int textColor = ta.getColor(R.styleable.button_CompositeLayout_labelColor, -1);
		ta.recycle();

		if (buttonFrame != -1)
		{
			holder.setBackgroundResource(buttonFrame);
		}
		if (imageFrame != -1)
		{
			image.setBackgroundResource(imageFrame);
		}
		if (buttonPadding != -1.0f)
		{
			// One padding value is applied to all four sides, cast to whole pixels; for example,
			// 12.6px becomes 12.
			holder.setPadding((int) buttonPadding, (int) buttonPadding, (int) buttonPadding, (int) buttonPadding);
		}
		// The size is set only when both width and height are given; one alone is ignored.
		if (imageWidth != -1.0f && imageHeight != -1.0f)
		{
			image.setLayoutParams(new LayoutParams((int) imageWidth, (int) imageHeight));
		}
		if (textWidth != -1.0f)
		{
			label.setLayoutParams(new LayoutParams((int) textWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The label is made visible only when labelText is present.
		if (textResource != -1)
		{
			label.setVisibility(VISIBLE);
			label.setText(textResource);
		}
		if (textSize != -1.0f)
		{
			// getDimension already returns pixels, so the size is set in PX units to avoid scaling
			// it again.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		if (textColor != -1)
		{
			label.setTextColor(textColor);
		}
	}

	public void stopImageAnimation()
	{
		if (image != null && image.getBackground() instanceof AnimationDrawable)
		{
			AnimationDrawable animation = (AnimationDrawable) image.getBackground();
			if (animation.isRunning())
			{
				animation.stop();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Delegates to holder, which owns the click listener; returns false before init has assigned
	 * holder.
	 */
	@Override
	public boolean performClick()
	{
		if (holder != null)
		{
			return (holder.performClick());
		}
		return (false);
	}

	@Override
	public void setClickable(boolean clickable)
	{
		if (holder != null)
		{
			holder.setClickable(clickable);
		}
	}

	public void setFrameDrawable(int buttonFrame)
	{
		if (holder != null)
		{
			holder.setBackgroundResource(buttonFrame);
		}
	}

	/**
	 * Always fades the image from transparent to opaque over 400 ms while swapping in the new
	 * background; setImageDrawableAnimated makes the fade optional.
	 */
	public void setImageDrawableResource(int imageFrame)
	{
		if (image != null)
		{
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			final long FADE_IN_DURATION = 400L;
			animation.setDuration(FADE_IN_DURATION);
			image.startAnimation(animation);
			image.setBackgroundResource(imageFrame);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		if (holder != null)
		{
			holder.setOnClickListener(listener);
		}
	}

	public void setText(int textResource)
	{
		if (label != null)
		{
			label.setText(textResource);
		}
	}

	public void setText(String text)
	{
		if (label != null)
		{
			label.setText(text);
		}
	}

	public void setTextColor(int color)
	{
		if (label != null)
		{
			label.setTextColor(color);
		}
	}

	/**
	 * Resolves a color resource against this view's context before applying it.
	 */
	public void setTextColorResource(int colorResource)
	{
		if (label != null)
		{
			label.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), colorResource));
		}
	}

	public void setImageDrawableAnimated(int imageFrame, boolean animate)
	{
		if (image != null)
		{
			if (animate)
			{
				AlphaAnimation animation = new AlphaAnimation(0, 1);
				final long FADE_IN_DURATION = 400L;
				animation.setDuration(FADE_IN_DURATION);
				image.startAnimation(animation);
			}
			image.setBackgroundResource(imageFrame);
		}
	}

	/**
	 * Acts only when the image background is an AnimationDrawable, and leaves an already running
	 * animation alone; stopImageAnimation mirrors this.
	 */
	public void startImageAnimation()
	{
		if (image != null && image.getBackground() instanceof AnimationDrawable)
		{
			AnimationDrawable animation = (AnimationDrawable) image.getBackground();
			if (!animation.isRunning())
			{
				animation.start();
			}
		}
	}
}
