/*
 * Callbacks that a tutorial sequence fires after each step and after the last.
 */
package co.uk.TorreTor.readingplanner.Tutorial;

public interface TutorialCompleteListener {
    void onProgress();
    void onComplete();
}
