/*
 * Plays one burst of at most maxParticles copies of a single drawable over the activity's content
 * view; emit reads the ranges the setters fill, so set them before calling it. emit returns at
 * once when there is no content view or emitter, or when the count or timeToLive is not positive.
 * Otherwise it places each ImageView at the emitter's centre in content-view coordinates and draws
 * its scale, start angle, velocity and spin. Velocity is dp per millisecond times screen density;
 * spin is degrees per second divided by 1000, so degrees per millisecond. A single linear
 * ValueAnimator then runs from 0 to timeToLive milliseconds, moving, turning and fading every
 * particle, and removes them all from the overlay when it ends.
 */
package effects.particles.emitter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.Random;

/**
 * Stand-in for a particle-system library (not served): a one-shot burst of one drawable. Each
 * particle is an ImageView on the overlay of the activity's content view; it flies out of the
 * centre of the given view in a random direction, spins, fades out at the end of its life, and is
 * removed when the burst ends.
 */
public class FlareBurst {

    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    private final Random random = new Random();
    private float minScale = 1f, maxScale = 1f;
    private float minSpeed, maxSpeed;
    private int minRotation, maxRotation;
    private long fadeOutDuration;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    public FlareBurst(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    public FlareBurst setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    /** Speeds in dp per millisecond. */
    public FlareBurst setSpeedRange(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        return this;
    }

    /** Spin in degrees per second. */
    public FlareBurst setRotationRange(int minRotation, int maxRotation) {
        this.minRotation = minRotation;
        this.maxRotation = maxRotation;
        return this;
    }

    public FlareBurst setFadeOut(long duration, Interpolator interpolator) {
        this.fadeOutDuration = duration;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    public void emit(View emitter, int particleCount) {
        final ViewGroup root = activity.findViewById(android.R.id.content);
        int count = Math.min(particleCount, maxParticles);
        if (root == null || emitter == null || count <= 0 || timeToLive <= 0) return;
        int[] rootPosition = new int[2];
        int[] emitterPosition = new int[2];
        root.getLocationInWindow(rootPosition);
        emitter.getLocationInWindow(emitterPosition);
        float centerX = emitterPosition[0] - rootPosition[0] + emitter.getWidth() / 2f;
        float centerY = emitterPosition[1] - rootPosition[1] + emitter.getHeight() / 2f;
        float density = activity.getResources().getDisplayMetrics().density;

        final ViewGroupOverlay overlay = root.getOverlay();
        final ImageView[] particles = new ImageView[count];
        final float[][] motion = new float[count][4];
        for (int i = 0; i < count; i++) {
            ImageView particle = new ImageView(activity);
            particle.setImageResource(drawableRes);
            int width = Math.max(1, particle.getDrawable() == null ? 0 : particle.getDrawable().getIntrinsicWidth());
            int height = Math.max(1, particle.getDrawable() == null ? 0 : particle.getDrawable().getIntrinsicHeight());
            int left = (int) (centerX - width / 2f);
            int top = (int) (centerY - height / 2f);
            particle.layout(left, top, left + width, top + height);
            float scale = minScale + random.nextFloat() * (maxScale - minScale);
            particle.setScaleX(scale);
            particle.setScaleY(scale);
            particle.setRotation(random.nextInt(360));
            double angle = random.nextDouble() * Math.PI * 2;
            float speed = (minSpeed + random.nextFloat() * (maxSpeed - minSpeed)) * density;
            motion[i][0] = (float) Math.cos(angle) * speed;
            motion[i][1] = (float) Math.sin(angle) * speed;
            motion[i][2] = (minRotation + random.nextInt(Math.max(1, maxRotation - minRotation + 1))) / 1000f;
            motion[i][3] = particle.getRotation();
            overlay.add(particle);
            particles[i] = particle;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float elapsed = (float) animation.getAnimatedValue();
                float alpha = 1f;
                long fadeStart = timeToLive - fadeOutDuration;
                if (fadeOutDuration > 0 && elapsed > fadeStart) {
                    alpha = 1f - fadeOutInterpolator.getInterpolation((elapsed - fadeStart) / fadeOutDuration);
                }
                for (int i = 0; i < particles.length; i++) {
                    particles[i].setTranslationX(motion[i][0] * elapsed);
                    particles[i].setTranslationY(motion[i][1] * elapsed);
                    particles[i].setRotation(motion[i][3] + motion[i][2] * elapsed);
                    particles[i].setAlpha(alpha);
                }
                root.invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (ImageView particle : particles) {
                    overlay.remove(particle);
                }
            }
        });
        animator.start();
    }
}
