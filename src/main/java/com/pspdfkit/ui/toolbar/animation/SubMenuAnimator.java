/*
 * Wraps a ViewCompat property animation of a toolbar submenu as the body of an RxJava Completable.
 * Subscribing starts moving the submenu to the given translation over the given duration, and the
 * animation's end action completes the emitter. Each subscription starts a new animation with the
 * same fixed values, and a null interpolator falls back to linear.
 */
package com.pspdfkit.ui.toolbar.animation;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.pspdfkit.ui.toolbar.ContextualToolbarSubMenu;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

/**
 * Animates a toolbar submenu by the given translation and completes the emitter once the animation has ended.
 * A linear interpolator is used when no interpolator is passed.
 */
public class SubMenuAnimator implements CompletableOnSubscribe {

    @NonNull
    private final ContextualToolbarSubMenu subMenu;
    /**
     * Target translation values, not offsets: 0 moves the view back to its laid-out position, and
     * a translationY of 200 moves it to 200 px below that position.
     */
    private final int translationX, translationY;
    private final long duration;
    @NonNull
    private Interpolator interpolator = new LinearInterpolator();

    public SubMenuAnimator(@NonNull ContextualToolbarSubMenu subMenu, int translationX, int translationY, long duration, @Nullable Interpolator interpolator) {
        this.subMenu = subMenu;
        this.translationX = translationX;
        this.translationY = translationY;
        this.duration = duration;
        if (interpolator != null) {
            this.interpolator = interpolator;
        }
    }

    @Override
    public void subscribe(CompletableEmitter emitter) throws Exception {
        // The emitter only ever completes from the end action; no error path is signalled here.
        ViewCompat.animate(subMenu)
            .translationX(translationX).translationY(translationY)
            .setDuration(duration).setInterpolator(interpolator)
            .withEndAction(emitter::onComplete);
    }

}
