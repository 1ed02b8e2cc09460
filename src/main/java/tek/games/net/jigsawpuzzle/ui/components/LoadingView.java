/*
 * A LinearLayout that inflates loading_view_layout, which holds an animated SVG indicator and two
 * LabelViews, and configures them from loading_view attributes. start shows the view, loops the
 * indicator by restarting it each time it finishes, and shimmers the visible labels. stop hides
 * the view, resets the indicator and stops those shimmers. The loading flag makes start act only
 * when not loading and stop only when loading, and detaching from the window calls stop.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import tek.games.net.jigsawpuzzle.R;
import com.jaredrummler.android.widget.AnimatedSvgView;

public class LoadingView extends LinearLayout {
  private AnimatedSvgView indicatorView;
  private LabelView upperLabel, lowerLabel;
  private boolean loading = false;

  /**
   * Chains through the two-argument constructor to the three-argument one, so initAttributes runs
   * exactly once.
   */
  public LoadingView(Context context) {
    this(context, null);
  }

  /**
   * Stopping before the base detach halts the animation loop and the shimmers while the views are
   * still attached.
   */
  @Override
  protected void onDetachedFromWindow() {
    stop();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }

  public LoadingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Until the layout is inflated here, the child fields are null, and start and stop do nothing.
   */
  protected void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    inflate(context, R.layout.loading_view_layout, this);
    indicatorView = findViewById(R.id.loadingIndicatorView);
    upperLabel = findViewById(R.id.lblUpperLabelView);
    lowerLabel = findViewById(R.id.lblLowerLabelView);

    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.loading_view, defStyleAttr, defStyleRes);
    // -1 marks an unset attribute.
    float indicatorWidth = typedArray.getDimension(R.styleable.loading_view_indicatorWidth, -1);
    float indicatorHeight = typedArray.getDimension(R.styleable.loading_view_indicatorHeight, -1);
    int upperTextId = typedArray.getResourceId(R.styleable.loading_view_upperText, -1);
    int lowerTextId = typedArray.getResourceId(R.styleable.loading_view_lowerText, -1);
    float upperTextSize = typedArray.getDimension(R.styleable.loading_view_upperTextSize, -1);
    float lowerTextSize = typedArray.getDimension(R.styleable.loading_view_lowerTextSize, -1);
    typedArray.recycle();

    // The indicator size is overridden only when both dimensions are positive; otherwise the
    // layout's own size is kept.
    if (indicatorWidth > 0 && indicatorHeight > 0) {
      //Only reasonable values
      ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
      params.width = (int) indicatorWidth;
      params.height = (int) indicatorHeight;
      indicatorView.setLayoutParams(params);
    }
    // A label with no text resource is hidden, and because start and stop check for VISIBLE, it
    // never shimmers.
    if (upperTextId > -1) {
      //Only reasonable values
      upperLabel.setVisibility(View.VISIBLE);
      upperLabel.setText(upperTextId);
    } else {
      upperLabel.setVisibility(View.GONE);
    }
    if (lowerTextId > -1) {
      //Only reasonable values
      lowerLabel.setVisibility(View.VISIBLE);
      lowerLabel.setText(lowerTextId);
    } else {
      lowerLabel.setVisibility(View.GONE);
    }
    // getDimension returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid scaling it a
    // second time.
    if (upperTextSize > -1) {
      upperLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, upperTextSize);
    }
    if (lowerTextSize > -1) {
      lowerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextSize);
    }
  }

  /**
   * Clearing loading first also stops the state-change listener from restarting the indicator
   * after reset.
   */
  public void stop() {
    if ((indicatorView != null) && (loading)) {
      loading = false;
      setVisibility(View.GONE);
      indicatorView.setVisibility(View.GONE);
      indicatorView.reset();

      if ((upperLabel != null) && (upperLabel.getVisibility() == VISIBLE))
        upperLabel.stopShimmer();
      if ((lowerLabel != null) && (lowerLabel.getVisibility() == VISIBLE))
        lowerLabel.stopShimmer();
    }
  }

  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initAttributes(context, attrs, defStyleAttr, 0);
  }

  @TargetApi(21)
  public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initAttributes(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * The listener is registered again on every start, and the labels shimmer 30 times for 1000 ms
   * each after a 1000 ms delay.
   */
  public void start() {
    if ((indicatorView != null) && (!loading)) {
      loading = true;
      setVisibility(View.VISIBLE);
      indicatorView.setVisibility(View.VISIBLE);
      indicatorView.setOnStateChangeListener(new AnimatedSvgView.OnStateChangeListener() {
        @Override
        public void onStateChange(int newState) {
          // Restart the animation once it has finished (state 3) until stop() is called
          if ((newState == AnimatedSvgView.STATE_FINISHED) && (loading)) {
            indicatorView.start();
          }
        }
      });
      indicatorView.start();

      if ((upperLabel != null) && (upperLabel.getVisibility() == VISIBLE)) {
        upperLabel.startShimmer(30, 1000, 1000, ContextCompat.getColor(getContext(), R.color.colorShimmer));
      }
      if ((lowerLabel != null) && (lowerLabel.getVisibility() == VISIBLE)) {
        lowerLabel.startShimmer(30, 1000, 1000, ContextCompat.getColor(getContext(), R.color.colorShimmer));
      }
    }
  }

}
