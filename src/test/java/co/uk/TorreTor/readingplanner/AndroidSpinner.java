package co.uk.TorreTor.readingplanner;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric's own AbsSpinner shadow calls the selection listener on every setSelection, which
 * Android does only when the selection changes; this one leaves the spinner to Android's code.
 */
@Implements(AbsSpinner.class)
public class AndroidSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
