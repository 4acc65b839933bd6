package ixsaza.ticoviajes.utils;

import android.animation.AnimatorSet;

/** The one route animator of the app. */
public class MapAnimator {

    private static MapAnimator mapAnimator;

    /** The route animation while one runs. */
    private AnimatorSet animatorSet;

    private MapAnimator() {
    }

    /**
     * Created on first call; not synchronized.
     */
    public static MapAnimator getInstance() {
        if (mapAnimator == null) {
            mapAnimator = new MapAnimator();
        }
        return mapAnimator;
    }

    public void stopAnim() {
        // Does nothing when no animation runs. Clearing the field makes a second stop a no-op.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }
}
