/*
 * Builds the About screen: it inflates the layout, sets the activity title, shows the app's
 * version name and version code, and sends both button clicks to onClick. Each button opens the
 * device mail composer through Helper.startMailComposer and passes an error title and message for
 * the case where no composer can be opened.
 */
package de.dortabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.Helper;

/**
 * Fragment to show the About screen.
 */
public class AboutFragment extends Fragment implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each version row joins a localized label and a value with three spaces between them, so
        // the build row shows the build label followed by the version code.
        View view = inflater.inflate(R.layout.fragment_about, container, false); // Inflate fragment layout
        getActivity().setTitle(R.string.about); // Set title
        
        // Set button click listeners
        ((Button) view.findViewById(R.id.button_recommend_app)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.button_send_feedback)).setOnClickListener(this);
        
        // Set version and build number
        ((TextView) view.findViewById(R.id.text_version)).setText(getString(R.string.version) + "   " +
                DeviceHelper.getAppVersionName());
        ((TextView) view.findViewById(R.id.text_build)).setText(getString(R.string.build) + "   " +
                DeviceHelper.getAppVersionCode());
        
        return view;
    }
    
    @Override
    public void onClick(View view) {
        // Both branches pass the same error strings. The recommendation passes an empty recipient
        // and a prefilled body, while the feedback mail is addressed to the address from resources
        // and has an empty body.
        if (view.getId() == R.id.button_recommend_app) {
            // Send recommendation email via mail client
            Helper.startMailComposer(getActivity(), "", getString(R.string.recommend_app_email_subject),
                    getString(R.string.recommend_app_email_body), getString(R.string.error),
                    getString(R.string.msg_could_not_open_mail_composer));
        } else if (view.getId() == R.id.button_send_feedback) {
            // Send feedback via mail client
            String subject = String.format(getResources().getString(R.string.send_feedback_email_subject),
                    DeviceHelper.getAppVersionName());
            // The subject comes from a format string filled with the version name, so each
            // feedback mail carries the version it was sent from.
            Helper.startMailComposer(getActivity(), getString(R.string.send_feedback_email_address), subject, "",
                    getString(R.string.error), getString(R.string.msg_could_not_open_mail_composer));
        }
    }
    
}
