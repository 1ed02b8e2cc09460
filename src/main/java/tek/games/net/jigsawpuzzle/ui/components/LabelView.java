/*
 * A ShimmerTextView whose constructors read label_view attributes for a font asset and shimmer
 * settings. The font is applied, and a shimmer starts automatically when the repeat count is
 * positive. startShimmer cancels any earlier animation before creating a new one, and detaching
 * from the window cancels the current one.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;

public class LabelView extends ShimmerTextView {

  Shimmer shimmer;

  public LabelView(Context context) {
    super(context);
    initAttributes(context, null, 0, 0);
  }

  public LabelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0, 0);
  }

  public LabelView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The style attribute is passed both as the default style attribute and as the default style
    // resource.
    initAttributes(context, attrs, defStyleAttr, defStyleAttr);
  }

  /**
   * Each call builds a fresh Shimmer from repeat, duration and delay; color becomes the reflection
   * color of the text.
   */
  public void startShimmer(int repeat, int duration, int delay, int color) {
     setReflectionColor(color);

    stopShimmer();
    shimmer = new Shimmer();
    shimmer.setRepeatCount(repeat);
    shimmer.setDuration(duration);
    shimmer.setStartDelay(delay);

    shimmer.start(this);
  }

  public void stopShimmer() {
    if (shimmer != null)
      shimmer.cancel();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopShimmer();
  }

  /**
   * Does nothing in layout editor previews. Defaults are repeat 0, meaning no shimmer, duration
   * and delay 1000, and the colorShimmer color. Any exception, such as a missing font asset, is
   * only logged and leaves the current typeface.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    try {
      if (isInEditMode())
        return;

      TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.label_view, defStyleAttr, defStyleRes);
      String fontPath = typedArray.getString(R.styleable.label_view_fontPath);
      int repeat = typedArray.getInt(R.styleable.label_view_shimmerRepeat, 0);
      int duration = typedArray.getInt(R.styleable.label_view_shimmerDuration, 1000);
      int delay = typedArray.getInt(R.styleable.label_view_shimmerDelay, 1000);
      int color = typedArray.getColor(R.styleable.label_view_shimmerColor, ContextCompat.getColor(getContext(), R.color.colorShimmer));
      typedArray.recycle();

      if (fontPath != null && fontPath.length() > 0) {
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        setTypeface(font);
      }
      if (repeat > 0) {
        startShimmer(repeat, duration, delay, color);
      }
    } catch (Exception e) {
      AppUtils.logInfo("LabelView", "init ERR");
    }
  }
}
