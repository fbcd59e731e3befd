/*
 * Shows a labelled, read-only value row whose value the user changes in one of two ways: an
 * AlertDialog text editor, opened by tapping the label or the value, or an
 * EDAutoTextElementFragment list of existing values for the given table and column, opened by the
 * side button. Before either editor opens, the element sends a local "EDIT_STARTED" broadcast so
 * receivers in the app can react to the start of an edit. getElementView binds a new or recycled
 * row through a tagged ViewHolder and remembers the bound TextView for setValueText. Both edit
 * paths finish by updating that view and calling the optional OnTextChangedListener.
 */
package de.dortabex.ui.easydialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;

/**
 * An easydialog element which has a label and an edit text, but is non-editable.
 * It triggers an action, which loads a list of existing values for this field.
 */
public class EDAutoTextElement2 implements EDElement {

    /**
     * Callback that receives the new text after the edit dialog's OK or after a pick from the
     * value list.
     */
    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    private OnTextChangedListener onTextChangedListener;
    private Context context;
    private LayoutInflater inflater;
    private String labelText;
    private String valueText;
    private String hintText;
    private boolean multiLine;
    private String tableName;
    private String columnName;
    /**
     * Latest bound value view; while it is null, setValueText only stores the value.
     */
    private TextView textValue;
    /**
     * Used only to show the value-picker fragment.
     */
    private FragmentManager fm;



    /**
     * Keeps the value for future binds and pushes it into the bound view if there is one, without
     * notifying the listener.
     */
    public void setValueText(String valueText) {
        this.valueText = valueText;
        if (textValue != null) {
            textValue.setText(valueText);
        }
    }


    /**
     * Creates a new EDAutoTextElement2
     *
     * @param context  The device context
     * @param labelText The label text to display
     */
    public EDAutoTextElement2(FragmentManager fm, Context context, String labelText, String valueText, String hintText, boolean multiLine, String tableName, String columnName, OnTextChangedListener onTextChangedListener) {
        this.fm = fm;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.labelText = labelText;
        this.valueText = valueText;
        this.hintText = hintText;
        this.multiLine = multiLine;
        this.tableName = tableName;
        this.columnName = columnName;
        this.onTextChangedListener = onTextChangedListener;
    }

    /**
     * Returns the EDELEMENT_TYPE_TEXT_AUTO ordinal, which the adapter can use to choose recycled
     * rows.
     */
    @Override
    public int getViewType() {
        return EDElementType.EDELEMENT_TYPE_TEXT_AUTO.ordinal();
    }

    /**
     * The layout type has no effect on this element.
     */
    @Override
    public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public View getElementView(View convertView) {
        final ViewHolder viewHolder;
        // New rows are inflated from ed_autotext_element2 and store their holder as the tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ed_autotext_element2, null);
            viewHolder = new ViewHolder(
                    (TextView) convertView.findViewById(R.id.text_label),
                    (TextView) convertView.findViewById(R.id.text_value),
                    (ImageButton) convertView.findViewById(R.id.button));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder holder = viewHolder;
        // The label is shown, and also opens the editor, only when it is non-null and non-empty;
        // otherwise it is removed from the layout.
        if (labelText != null && !labelText.equals("")) {
            viewHolder.textLabel.setVisibility(View.VISIBLE);
            viewHolder.textLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditView(holder.textValue);
                }
            });
            viewHolder.textLabel.setText(labelText);
        } else {
            viewHolder.textLabel.setVisibility(View.GONE);
        }
        // Only single-line mode changes the line count and ellipsis. In multi-line mode, the value
        // view keeps whatever line settings it currently has.
        if (!multiLine) {
            viewHolder.textValue.setLines(1);
            viewHolder.textValue.setEllipsize(TextUtils.TruncateAt.END);
        }
        viewHolder.textValue.setHint(hintText);
        viewHolder.textValue.setText(valueText);
        // This listener is replaced on each bind, so a tap edits the element now shown in the row.
        viewHolder.textValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditView(holder.textValue);
            }
        });
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Announces the start of an edit on the app's local broadcast bus before the
                // picker opens. The broadcast is skipped when no context is set.
                if (context != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("EDIT_STARTED"));
                }
                // The picker receives the label, table and column under the keys fieldName,
                // tableName and columnName.
                Bundle bundle = new Bundle();
                bundle.putString("fieldName", labelText);
                bundle.putString("tableName", tableName);
                bundle.putString("columnName", columnName);
                EDAutoTextElementFragment autoTextElementFragment = new EDAutoTextElementFragment();
                autoTextElementFragment.setArguments(bundle);
                autoTextElementFragment.setOnValueSelectedListener(new EDAutoTextElementFragment.OnValueSelectedListener() {
                    @Override
                    public void onValueSelected(String value) {
                        // A picked value goes straight into the shown text and to the listener.
                        holder.textValue.setText(value);
                        if (onTextChangedListener != null) {
                            onTextChangedListener.onTextChanged(value);
                        }
                    }
                });
                autoTextElementFragment.show(fm, "fragment_autotext_element");
            }
        });
        // Remembers the view just bound, so setValueText updates the latest row.
        textValue = viewHolder.textValue;
        return convertView;
    }

    /**
     * Opens the text-edit dialog for this element. The textValue parameter is both the source of
     * the starting text and the target for the confirmed text.
     */
    private void showEditView(final TextView textValue) {
        // Sends the same "EDIT_STARTED" broadcast as the picker path, before the dialog is built.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("EDIT_STARTED"));
        }
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Seeds the editor from the text currently shown, so after a pick from the list the user
        // starts editing that picked value.
        input.setText(textValue.getText().toString());
        // Multi-line editors allow wrapping with at least two lines, capped at three only when the
        // screen_type resource is "7-inch-tablet-land".
        if (multiLine) {
            input.setSingleLine(false);
            input.setMinLines(2);
            String screenType = context.getString(R.string.screen_type);
            if (screenType != null && screenType.equals("7-inch-tablet-land")) {
                input.setMaxLines(3);
            }
        }
        input.requestFocus();
        // Posted so the focus request and the soft keyboard happen after the dialog has attached
        // the EditText.
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(input, 0);
            }
        });
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(labelText);
        // The editor gets 20 dp of horizontal and 8 dp of vertical padding, converted to pixels.
        dialog.setView(input, (int) DeviceHelper.pxFromDp(context, 20), (int) DeviceHelper.pxFromDp(context, 8), (int) DeviceHelper.pxFromDp(context, 20), (int) DeviceHelper.pxFromDp(context, 8));
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK trims the entry, so " a b " becomes "a b", then stores it, shows it and
                // reports it to the listener.
                valueText = input.getText().toString().trim();
                textValue.setText(valueText);
                if (onTextChangedListener != null) {
                    onTextChangedListener.onTextChanged(valueText);
                }
            }
        });
        // Cancel dismisses without touching the value.
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Holds only the three child views. Unlike a holder that saves layout defaults, it keeps
     * nothing to restore in multi-line mode.
     */
    private static class ViewHolder {
        final TextView textLabel;
        final TextView textValue;
        final ImageButton button;

        private ViewHolder(TextView textLabel, TextView textValue, ImageButton button) {
            this.textLabel = textLabel;
            this.textValue = textValue;
            this.button = button;
        }
    }

}
