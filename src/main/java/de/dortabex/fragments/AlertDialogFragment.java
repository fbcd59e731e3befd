/*
 * Shows a dialog with no title that lists strings passed as a serializable ArrayList under the
 * "options" argument key, and passes row clicks to a listener the caller sets beforehand. The
 * instance is retained across configuration changes, so the listener and adapter outlive a
 * rotation. onDestroyView clears the dialog's dismiss message before the view is torn down.
 */
package de.dortabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import de.dortabex.R;

import java.util.ArrayList;

/**
 * A dialog showing a list of selectable options.
 */
public class AlertDialogFragment extends DialogFragment {
    private ArrayAdapter<String> adapter;
    private AdapterView.OnItemClickListener listener;
    
    public AlertDialogFragment() {
        setRetainInstance(true);
    }
    
    
    /**
     * Takes effect only if called before onCreateView, because the listener is handed to the list
     * only when the view is built.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
    
    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed on configuration changes
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        
        super.onDestroyView();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(""); // Disable internal dialog title
        
        // Get options
        Bundle b;
        b = getArguments();
        // With no arguments or no "options" key, the adapter stays null and the list shows no
        // rows.
        if (b != null) {
            if (b.containsKey("options")) {
                // Convert ArrayList of options to an adapter
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);
                // The cast is unchecked, so the caller must store the options as a serializable
                // ArrayList of strings.
                ArrayList<String> arrList = (ArrayList<String>) b.getSerializable("options");
                for (String opt : arrList) {
                    adapter.add(opt);
                }
            }
        }
        
        // Inflate layout
        View view = inflater.inflate(R.layout.dialogfragment_alert, container);
        
        // Set adapter
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        // A null listener leaves row clicks without any action.
        list.setOnItemClickListener(listener);
        
        return view;
    }
}
