/*
 * Shows one app-wide loading dialog whose optional message travels in the fragment's argument
 * bundle. The static show method dismisses whichever dialog it last stored in instance before
 * creating and storing a new one, so at most one tracked dialog is on screen, and hide dismisses
 * that one. Dismissal allows state loss and any Throwable is printed rather than thrown.
 */
package de.dortabex.ui.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.dortabex.R;

public class CustomProgressHud extends DialogFragment {
    /**
     * Holds the dialog most recently created by show; hide only reaches that one.
     */
    public static CustomProgressHud instance = null;
    TextView tvText;

    public static void show(String text, FragmentManager fm) {
        try {
            if(instance != null) {
                instance.dismissAllowingStateLoss();
            }
            instance = CustomProgressHud.newInstance(text);
            // The tag embeds the text, so "Loading" shows with tag "dialog_Loading".
            instance.show(fm, "dialog_" + text);
        } catch(Throwable t) { t.printStackTrace(); }
    }
    public static void hide() {
        try {
            if(instance != null) {
                instance.dismissAllowingStateLoss();
            }
        } catch(Throwable t) { t.printStackTrace(); }
    }

    /**
     * Passing the text through arguments rather than a field lets it survive the fragment being
     * recreated.
     */
    public static CustomProgressHud newInstance(String text) {
        CustomProgressHud f = new CustomProgressHud();
        Bundle args = new Bundle();
        args.putString("text", text);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loader, container);
    }

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view, s);

        tvText = view.findViewById(R.id.tvText);

        // An empty or absent message hides the text view entirely instead of leaving a blank line.
        String text = getArguments().getString("text", "");
        getDialog().setTitle(text);
        if(text == null || text.isEmpty()) {
            tvText.setVisibility(View.GONE);
        } else {
            tvText.setText(text);
            tvText.setVisibility(View.VISIBLE);
        }
    }
}
