/*
 * A select row for a fixed list of objects whose dialog also offers a brackets check box. The row
 * comes from EDSelectElement, but its click listener is replaced, so a tap opens SelectFragment
 * with the objects, the current value and the bracket flag in a Bundle. The dialog only marks
 * taps. Its close button hands the marked value and the check box state back through a listener
 * set on the fragment; that listener updates showBrackets and the row's value, then calls the
 * outside OnSelectedListener. The base class gets no listener, so changes arrive only through
 * OnSelectedListener.
 */
package de.dortabex.ui.easydialog.custom;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;
import de.dortabex.ui.easydialog.EDObject;
import de.dortabex.ui.easydialog.EDSelectElement;
import de.dortabex.ui.easydialog.EDSelectElementAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * EDSelectElement whose choice dialog also has a "show in brackets" check box. Closing the dialog
 * reports the choice and the check box through OnSelectedListener.
 */
public class CustomEDSelectElement extends EDSelectElement {

    public interface OnSelectedListener {
        void onSelected(EDObject newValue, boolean newShowBrackets);
    }

    private boolean showBrackets;
    private OnSelectedListener onSelectedListener;

    public CustomEDSelectElement(FragmentManager fm, String receivingResultFragmentTag, String labelText, EDObject selectedObject,
                                 List<EDObject> objects, boolean showBrackets, OnSelectedListener onSelectedListener) {
        // The base listener is null because reports go through onSelectedListener instead,
        // together with the bracket flag.
        super(fm, receivingResultFragmentTag, labelText, selectedObject, objects, null);
        this.showBrackets = showBrackets;
        this.onSelectedListener = onSelectedListener;
    }

    /**
     * The row of EDSelectElement, but a tap opens this element's own dialog.
     */
    @Override
    public View getElementView(View convertView) {
        View view = super.getElementView(convertView);
        ((ViewHolder) view.getTag()).layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectView();
            }
        });
        return view;
    }

    private void showSelectView() {
        ArrayList<Parcelable> parcelables = new ArrayList<>();
        // Every object must implement Parcelable to go into the Bundle; any other type throws
        // ClassCastException in this cast.
        for (EDObject obj : objects) {
            parcelables.add((Parcelable) obj);
        }

        Bundle args = new Bundle();
        args.putString("fieldName", labelText);
        args.putParcelableArrayList("values", parcelables);
        args.putParcelable("selectedValue", (Parcelable) selectedObject);
        args.putBoolean("showBrackets", showBrackets);

        SelectFragment fragment = new SelectFragment();
        fragment.setArguments(args);
        // The nested class's private field is set directly. It is not in the arguments, which is
        // why SelectFragment retains its instance.
        fragment.onSelectedListener = new OnSelectedListener() {
            @Override
            public void onSelected(EDObject newValue, boolean newShowBrackets) {
                // Stored first so the next dialog opens with the check box as it was left.
                showBrackets = newShowBrackets;
                setValue(newValue);
                if (onSelectedListener != null) {
                    onSelectedListener.onSelected(newValue, newShowBrackets);
                }
            }
        };
        fragment.show(fm, fragment.getClass().getSimpleName());
    }

    /**
     * The choice dialog. A tap only marks an item; the close button reports.
     */
    public static class SelectFragment extends DialogFragment {

        private OnSelectedListener onSelectedListener;
        private EDObject selectedValue;
        private EDSelectElementAdapter adapter;
        private CheckBox checkBoxBrackets;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps the listener, which is not in the arguments, across configuration changes.
            setRetainInstance(true);
            selectedValue = (EDObject) getArguments().getParcelable("selectedValue");
            // Built once in onCreate, so on a retained instance the adapter and its marked item
            // outlive a recreated view.
            adapter = new EDSelectElementAdapter(getActivity(), getArguments().getParcelableArrayList("values"), selectedValue);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle(getArguments().getString("fieldName"));

            View v = inflater.inflate(R.layout.custom_ed_selectelement_fragment, container);

            checkBoxBrackets = v.findViewById(R.id.checkbox);
            checkBoxBrackets.setChecked(getArguments().getBoolean("showBrackets"));

            ListView list = v.findViewById(android.R.id.list);
            list.setAdapter(adapter);
            // Scrolls so that the position the adapter reports as selected is in view.
            list.setSelection(adapter.getSelectedIndex());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only marks the item. Nothing reaches the element until the close button is
                    // pressed, and a dialog dismissed any other way reports nothing.
                    selectedValue = adapter.getItem(position);
                    adapter.setSelectedItem(selectedValue);
                }
            });

            v.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onSelectedListener != null) {
                        // selectedValue is null when none was passed in and none was tapped, and
                        // it is reported as null.
                        onSelectedListener.onSelected(selectedValue, checkBoxBrackets.isChecked());
                    }
                    dismiss();
                }
            });

            return v;
        }

        @Override
        public void onDestroyView() {
            // Keeps the retained dialog from being dismissed when its view is destroyed
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }
}
