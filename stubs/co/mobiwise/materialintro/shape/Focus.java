package co.mobiwise.materialintro.shape;

/**
 * Stand-in for MaterialIntroView's Focus (co.mobiwise.materialintro.shape): how much room the
 * circle that the intro overlay clears around its target takes. Only the value the app sets is
 * here: MINIMUM, a small circle on the target's centre.
 */
public enum Focus {
    MINIMUM
}
