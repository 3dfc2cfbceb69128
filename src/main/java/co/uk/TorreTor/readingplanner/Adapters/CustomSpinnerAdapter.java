/*
 * Backs a spinner whose rows are maps holding a "Name" string and an "Icon" drawable id. The
 * collapsed view shows only the icon. Each drop-down row shows both the name and the icon, and
 * takes its own taps. The data list and the user given to the constructor are kept in fields. A
 * tap on the row whose name matches the new-book string opens ReadingSearch with the user under
 * "USER".
 */
package co.uk.TorreTor.readingplanner.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import co.uk.TorreTor.readingplanner.Objects.User;
import co.uk.TorreTor.readingplanner.R;
import co.uk.TorreTor.readingplanner.UI.ReadingSearch;

import java.util.List;
import java.util.Map;

public class CustomSpinnerAdapter extends SimpleAdapter {

    /**
     * The same list passed to the superclass, kept so the overridden views can read each row's
     * "Icon" and "Name" entries by position.
     */
    private List<? extends Map<String, ?>> dataReceived;
    LayoutInflater mInflater;
    Context context;
    User currentUser;

    public CustomSpinnerAdapter(Context context, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to, User currentUser) {
        super(context, data, resource, from, to);
        dataReceived = data;
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.currentUser = currentUser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no recycled row to reuse; otherwise the old view is
        // kept and only its image is reset.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.spinner_collapsed_view, null);
        Map<String, ?> dataItem = dataReceived.get(position);
        ImageView image = convertView.findViewById(R.id.imageIconSpinner);

        // The "Icon" value is cast to Integer and unboxed, so a missing entry throws here.
        image.setImageResource((Integer) dataItem.get("Icon"));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.spinner_expanded_view, null);

        final String name = (String) dataReceived.get(position).get("Name");
        final Integer icon = (Integer) dataReceived.get(position).get("Icon");

        TextView nameView = convertView.findViewById(R.id.imageNameSpinner);
        ImageView iconView = convertView.findViewById(R.id.imageIconSpinner);

        nameView.setText(name);
        iconView.setImageResource(icon);

        // A new listener is set on every bind and replaces the one on a recycled row, so it always
        // acts on the name shown now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is chosen by comparing the shown name with localized strings, so the
                // row's label decides what a tap does.
                if (name.equals(context.getString(R.string.actionNewBook))) {
                    Intent intent = new Intent(context, ReadingSearch.class);
                    intent.putExtra("USER", currentUser);
                    context.startActivity(intent);
                } else if (name.equals(context.getString(R.string.actionGroup))) {
                } else if (name.contains("folder")) {
                }

            }
        });

        return convertView;
    }
}
