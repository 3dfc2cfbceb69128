/*
 * Chains a list of tutorial hints into intro overlays that appear one after another, each new one
 * shown when the user clicks the current one. Builders are created from the last tutorial back to
 * the first, so that each listener can capture the builder of the step after it. Only the first
 * step is shown directly. Each overlay's usage id ends in "|" plus its index, and the click
 * listener parses that index to report progress and, on the last index, completion.
 */
package co.uk.TorreTor.readingplanner.Tutorial;

import android.app.Activity;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.view.MaterialIntroView;

import java.util.ArrayList;

public class CreateTutorial {
    public void buildMaterialIntroSequence(final Activity activity, final ArrayList<Tutorial> tutorials, String usageId, final TutorialCompleteListener tutorialComplete){

        MaterialIntroView.Builder previousInSequence = null;
        for(int i = tutorials.size()-1; i >= 0; i--){
            // Holds the builder for index i+1, or null for the last tutorial, so the click
            // listener can show the next step.
            final MaterialIntroView.Builder finalPreviousInSequence = previousInSequence;
            previousInSequence = new MaterialIntroView.Builder(activity)
                    .setFocusType(Focus.MINIMUM)
                    .setDelayMillis(100)
                    .performClick(tutorials.get(i).getActionable())
                    .setTarget(tutorials.get(i).getView())
                    .setInfoText(tutorials.get(i).getDescription())
                    .setUsageId(usageId+"|"+i);
            previousInSequence.setListener(new MaterialIntroListener() {
                @Override
                public void onUserClicked(String materialIntroViewId) {
                    if(finalPreviousInSequence != null){
                        finalPreviousInSequence.show();
                    }
                    if(tutorialComplete != null){
                        tutorialComplete.onProgress();
                        int viewCount = Integer.parseInt(materialIntroViewId.split("\\|")[1]);
                        if(viewCount == tutorials.size()-1){
                            tutorialComplete.onComplete();
                        }
                    }
                }
            });
            // The loop ends at index 0, so by this point the whole chain has been built and can be
            // started.
            if(i == 0){
                previousInSequence.show();
            }
        }
    }
}
