/*
 * Makes Caldroid build every month page with the reading-status adapter, passing the fragment's
 * caldroid data and its extraData map.
 */
package co.uk.TorreTor.readingplanner.Calendar;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class CaldroidCustomFragment extends CaldroidFragment {
    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CaldroidCustomAdapter(getActivity(), month, year,
                getCaldroidData(), extraData);
    }
}
