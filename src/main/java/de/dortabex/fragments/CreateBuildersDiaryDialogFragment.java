package de.dortabex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;

/**
 * Asks for the name of a new builders diary and creates "<name>.bb2", which then becomes the
 * current diary. On success the target fragment gets onActivityResult(1, RESULT_OK, null).
 */
public class CreateBuildersDiaryDialogFragment extends DialogFragment implements View.OnClickListener {

    private EditText editName;

    public CreateBuildersDiaryDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.enter_name);

        View view = inflater.inflate(R.layout.dialogfragment_createbuildersdiary, container);

        editName = view.findViewById(R.id.edit_name);
        view.findViewById(R.id.button_save).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_save) {
            String name = editName.getText().toString().trim();

            // The name becomes the file name, so characters that files cannot hold are refused.
            if (name.isEmpty() || name.matches(".*[\\\\/:*?\"<>|].*")) {
                showInfo(R.string.msg_enter_valid_buildersdiary_name);
            } else if (DeviceHelper.diaryExists(name + ".bb2")) {
                showInfo(R.string.msg_buildersdiary_already_exists);
            } else if (!DeviceHelper.createBuildersDiary(name + ".bb2", name, getActivity())) {
                showInfo(R.string.msg_could_not_create_buildersdiary);
            } else {
                dismiss();
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                }
            }
        } else if (view.getId() == R.id.button_cancel) {
            dismiss();
        }
    }

    private void showInfo(int messageId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.info)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
