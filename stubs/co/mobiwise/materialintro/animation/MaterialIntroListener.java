package co.mobiwise.materialintro.animation;

/**
 * Stand-in for MaterialIntroView's MaterialIntroListener (co.mobiwise.materialintro.animation):
 * told, with the usage id of the intro, when the user taps an intro overlay away.
 */
public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
