package co.uk.TorreTor.readingplanner.Tutorial;

import android.view.View;

/**
 * One step of a tutorial: the view it points at, the text shown, and whether closing the step
 * also clicks the view. The accept text is kept but CreateTutorial does not show it.
 */
public class Tutorial {
    private View view;
    private String description;
    private String acceptText;
    private boolean actionable;

    public Tutorial(View view, String description, String acceptText, boolean actionable) {
        this.view = view;
        this.description = description;
        this.acceptText = acceptText;
        this.actionable = actionable;
    }

    public View getView() {
        return view;
    }

    public String getDescription() {
        return description;
    }

    public boolean getActionable() {
        return actionable;
    }
}
