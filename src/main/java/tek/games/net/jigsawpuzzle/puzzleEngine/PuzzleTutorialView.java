/*
 * Runs an overlay tutorial that walks the player through a chosen list of instruction panels one
 * at a time. A start method fills stepLayouts, shows the overlay and calls showStep(0). The
 * previous, next, skip and start buttons then move the shared currentStep index or end the
 * tutorial. Going past either end of the list, skipping or finishing calls the TutorialListener
 * and fades the whole view out. Once that fade ends, hideAll resets every panel, button and hand
 * animation. Each step change and each exit is reported as a "PuzzleTutorial" analytics event
 * carrying the step index.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.audio.SoundManager;
import app.util.AppUtils;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;

public class PuzzleTutorialView extends FrameLayout {

    private RelativeLayout dragPieceLayout;
    private RelativeLayout zoomPanLayout;
    private RelativeLayout rotateLayout;
    private RelativeLayout modeOptionsLayout;
    private RelativeLayout edgeFilterLayout;
    private RelativeLayout appSettingsLayout;
    private RelativeLayout puzzleSettingsLayout;
    private CompositeButton previousButton;
    private CompositeButton skipButton;
    private CompositeButton startButton;
    private CompositeButton nextButton;
    private ImageView dragHand;
    private ImageView zoomHand;
    private ImageView rotateHand;
    private ImageView clickOptionsHand;
    private ImageView clickEdgeHand;
    private ImageView clickSettingsHand;
    private ImageView clickSettingsAltHand;
    /**
     * Ordered panels for the current run. It is null until startTutorial or startZoomTutorial
     * builds a list, and every start replaces it with a new one.
     */
    private ArrayList<RelativeLayout> stepLayouts;
    /**
     * Index into stepLayouts of the panel now shown. It changes only when showStep gets an index
     * inside the list.
     */
    private int currentStep = 0;
    /**
     * Receives skip and finish. While it is null, the skip and start buttons do nothing at all,
     * not even play a sound.
     */
    private TutorialListener listener;

    public interface TutorialListener {
        void onSkip();
        void onFinish();
    }

    public PuzzleTutorialView(Context context) {
        // The one- and two-argument constructors pass null attributes and a zero style down to the
        // three-argument one, so initViews runs once per instance.
        this(context, null);
    }

    public PuzzleTutorialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleTutorialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs, defStyle, 0);
    }

    /**
     * Only for API 21 and up, where FrameLayout has the four-argument constructor that takes a
     * default style resource.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PuzzleTutorialView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews(context, attrs, defStyle, defStyleRes);
    }

    /**
     * One Animation object loaded from the pointer resource is started on all seven hand images,
     * so they pulse together until hideAll clears them.
     */
    private void startHandAnimations(){
        Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.tutorial_hand_pointer_anim);
        dragHand.startAnimation(pulse);
        zoomHand.startAnimation(pulse);
        rotateHand.startAnimation(pulse);
        clickOptionsHand.startAnimation(pulse);
        clickEdgeHand.startAnimation(pulse);
        clickSettingsHand.startAnimation(pulse);
        clickSettingsAltHand.startAnimation(pulse);
    }

    private void nextStep(){
        playSound(50,"button_click");
        showStep(currentStep + 1);
        // This is logged after showStep, so currentStep already holds the new index. If the next
        // index is past the end, showStep finishes instead and the old index is logged. For
        // example, from step 5 of 6, index 6 ends the tutorial and "5" is logged.
        logEvent("NextStep", stepName(currentStep));
    }

    private void previousStep(){
        playSound(50,"button_click");
        // From step 0 the index becomes -1, which showStep treats as the end of the tutorial.
        showStep(currentStep - 1);
        logEvent("PreviousStep", stepName(currentStep));
    }

    private void skipTutorial(){
        if(listener != null){
            playSound(50,"button_click");
            // The listener is told before the fade starts. The view stays visible until its 450 ms
            // fade-out ends and hideAll runs.
            listener.onSkip();
            hideView(this, true);
            logEvent("TutorialSkipped", stepName(currentStep));
        }
    }

    /**
     * Called both from the start button and from showStep when the index leaves the list. It logs
     * the index of the last step shown.
     */
    private void finishTutorial(){
        if(listener != null){
            playSound(50,"button_click");
            listener.onFinish();
            hideView(this, true);
            logEvent("TutorialFinished", stepName(currentStep));
        }
    }

    /**
     * Inflates the tutorial layout into this frame and looks up its seven panels, four buttons and
     * seven hand images by id. Later methods use these fields without null checks.
     */
    protected void initViews(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        inflate(context, R.layout.puzzle_tutorial_view, this);
        dragPieceLayout = (RelativeLayout) findViewById(R.id.pnlDragPieceToBoard);
        zoomPanLayout = (RelativeLayout) findViewById(R.id.pnlZoomOrPanBoard);
        rotateLayout = (RelativeLayout) findViewById(R.id.pnlTapToRotate);
        modeOptionsLayout = (RelativeLayout) findViewById(R.id.pnlModeOptionsMenu);
        edgeFilterLayout = (RelativeLayout) findViewById(R.id.pnlEdgeFilter);
        appSettingsLayout = (RelativeLayout) findViewById(R.id.pnlAppSettingMenu);
        puzzleSettingsLayout = (RelativeLayout) findViewById(R.id.pnlPuzzleSettingMenu);
        previousButton = (CompositeButton) findViewById(R.id.btnPreviousStep);
        skipButton = (CompositeButton) findViewById(R.id.btnSkipTutorial);
        startButton = (CompositeButton) findViewById(R.id.btnStartPlaying);
        nextButton = (CompositeButton) findViewById(R.id.btnNextStep);
        dragHand = (ImageView) findViewById(R.id.imgHandDrag);
        zoomHand = (ImageView) findViewById(R.id.imgHandZoomIn);
        rotateHand = (ImageView) findViewById(R.id.imgHandRotate);
        clickOptionsHand = (ImageView) findViewById(R.id.imgHandClickOptions);
        clickEdgeHand = (ImageView) findViewById(R.id.imgHandClickEdge);
        clickSettingsHand = (ImageView) findViewById(R.id.imgHandClickSettings);
        clickSettingsAltHand = (ImageView) findViewById(R.id.imgHandClickSettingsAlt);

        // Register click events
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previousStep();
            }
        });
        skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                skipTutorial();
            }
        });
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finishTutorial();
            }
        });
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextStep();
            }
        });

        // Finally, hide everything
        hideAll();
    }

    /**
     * Shows one panel and sets the bottom buttons for its position; an index outside the list ends
     * the tutorial through finishTutorial instead. With a single step, index 0 is both first and
     * last, so only the start button appears.
     */
    private void showStep(int step){
        if(step >= 0 && step < stepLayouts.size()){

            // Hide the previous button on the first step
            if(step == 0){
                hideView(previousButton, true);
            }

            // Toggle the buttons on the bottom
            if(step + 1 == stepLayouts.size()) { // on final step
                // The last step removes next, previous and skip at once, without a fade, and fades
                // the start button in. With 6 steps this is index 5, since 5 + 1 == 6.
                hideView(nextButton, false);
                hideView(previousButton, false);
                hideView(skipButton, false);
                showView(startButton, true);
            }
            else { // not on final step
                // Previous stays hidden on index 0, matching the check above.
                if(step > 0){
                    showView(previousButton, true);
                }
                showView(nextButton, true);
                showView(skipButton, true);
                hideView(startButton, false);
            }

            // Hide all the views and show only this step
            for(RelativeLayout layout: stepLayouts){
                // Only a visible panel is faded out, so this fades the panel now shown and leaves
                // the hidden ones untouched.
                hideView(layout, true);
            }

            showView(stepLayouts.get(step), true);

            // Log the action to analytics
            logEvent("showTutorialStep", stepName(step));

            // Set current step
            currentStep = step;

        } else { // We are done with the tutorial
            // Covers both running past the end with next and going below zero with previous.
            finishTutorial();
        }
    }

    /**
     * Does nothing for a view that is already VISIBLE. The view becomes VISIBLE at once, and the
     * 450 ms alpha animation only fades how it is drawn from 0 to 1.
     */
    private void showView(View view, boolean animate){
        if(view.getVisibility() != VISIBLE) {
            if (animate) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(450);
                view.startAnimation(animation);
                view.setVisibility(VISIBLE);
            } else {
                view.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Sets this overlay and every panel and button to GONE immediately, with no animation, and
     * stops the hand pulses. initViews calls it so the overlay starts hidden, and the fade-out of
     * the whole view also ends here.
     */
    public void hideAll(){

        setVisibility(View.GONE);
        dragPieceLayout.setVisibility(View.GONE);
        zoomPanLayout.setVisibility(View.GONE);
        rotateLayout.setVisibility(View.GONE);
        modeOptionsLayout.setVisibility(View.GONE);
        edgeFilterLayout.setVisibility(View.GONE);
        appSettingsLayout.setVisibility(View.GONE);
        puzzleSettingsLayout.setVisibility(View.GONE);
        previousButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        dragHand.clearAnimation();
        zoomHand.clearAnimation();
        rotateHand.clearAnimation();
        clickOptionsHand.clearAnimation();
        clickEdgeHand.clearAnimation();
        clickSettingsHand.clearAnimation();
        clickSettingsAltHand.clearAnimation();
    }

    /**
     * With showAllSteps the order is drag, zoom, optional rotate, edge filter, mode options, puzzle
     * settings, app settings, giving 6 or 7 steps. Otherwise only rotate is shown, and only if
     * canRotate is true. An empty list hides the overlay without calling the listener.
     */
    public void startTutorial(boolean showAllSteps, boolean canRotate, TutorialListener listener){
        // A new list is built on each run, so panels from an earlier run never carry over.
        stepLayouts = new ArrayList<RelativeLayout>();
        this.listener = listener;
        if(showAllSteps) {
            stepLayouts.add(dragPieceLayout);
            stepLayouts.add(zoomPanLayout);
            if(canRotate){
                stepLayouts.add(rotateLayout);
            }
            stepLayouts.add(edgeFilterLayout);
            stepLayouts.add(modeOptionsLayout);
            stepLayouts.add(puzzleSettingsLayout);
            stepLayouts.add(appSettingsLayout);
        } else {
            if(canRotate) {
                stepLayouts.add(rotateLayout);
            }
        }
        if(stepLayouts.size() > 0){
            setVisibility(VISIBLE);
            startHandAnimations();
            showStep(0);
        } else {
            hideAll();
        }
    }

    /**
     * Runs a one-step tutorial with only the zoom panel. The list always has exactly one entry, so
     * the empty branch never runs, and that single step shows only the start button.
     */
    public void startZoomTutorial(TutorialListener listener) {
        stepLayouts = new ArrayList<RelativeLayout>();
        this.listener = listener;
        stepLayouts.add(zoomPanLayout);
        if(stepLayouts.size() > 0){
            setVisibility(VISIBLE);
            startHandAnimations();
            showStep(0);
        } else {
            hideAll();
        }
    }

    /**
     * Does nothing unless the view is VISIBLE. Without animation it becomes GONE at once. With
     * animation it stays VISIBLE through the 450 ms fade and is set to GONE when the fade ends.
     */
    private void hideView(final View view, boolean animate){
        if (view.getVisibility() == VISIBLE) {
            if (animate) {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(450);
                view.startAnimation(anim);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                        // Only the whole overlay gets the full reset, which is how skip and finish
                        // end with every child hidden and the hands stopped.
                        if(view instanceof PuzzleTutorialView){
                            hideAll();
                        }
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void playSound(long delay, String soundName) {
        SoundManager.getInstance(getContext()).playSound(soundName, delay);
    }

    /**
     * Returns the step index as text, for example "2", or "NA" when no list exists yet or the
     * index is out of range.
     */
    private String stepName(int step){
        if(stepLayouts != null && step >= 0 && step < stepLayouts.size()){
            return String.valueOf(step);
        } else {
            return "NA";
        }
    }

    /**
     * Sends one "PuzzleTutorial" event whose bundle holds the action name and the step text
     * produced by stepName.
     */
    private void logEvent(String action, String stepResponse) {
        Bundle bundle = new Bundle();
        bundle.putString("step", stepResponse);
        bundle.putString("action", action);
        AppUtils.logAnalyticsEvent(getContext(), "PuzzleTutorial", bundle);
    }
}
