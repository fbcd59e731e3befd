/*
 * Binds builder-report rows from a cursor and works in one of two layout modes. Standard mode
 * shows an edit button that hands the row's _id to the list fragment. Export mode shows checkboxes
 * whose changes keep selectedBuilderReportEntryIds up to date and report the selection count to
 * the listener. That id list is the shared selection state: bindView restores checks from it, and
 * the select, deselect and query helpers read or rebuild it by binding a fresh view for each
 * cursor position through getView. The number text is built from the cursor's number, an optional
 * upper-cased user_id suffix and a localized draft label.
 */
package de.dortabex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import de.dortabex.R;
import de.dortabex.fragments.BuilderReportsListFragment;
import de.dortabex.helpers.Helper;
import de.dortabex.models.BuilderReport;
import de.dortabex.persistence.SqlManager;

import java.util.ArrayList;

public class BuilderReportListAdapter extends SimpleCursorAdapter {
    private Context context = null;

    private final LayoutInflater inflater;


    private BuilderReportListAdapterLayoutType layoutType;
    /**
     * Holds report _ids, not positions. Because row views are recycled, this list, not the
     * checkbox views, decides which rows show as checked.
     */
    private ArrayList<Integer> selectedBuilderReportEntryIds;
    /**
     * May be null, in which case selection changes are not reported.
     */
    private OnBuilderReportSelectedValueChangedListener listener;
    private BuilderReportsListFragment fragement;

    /**
     * @param fragement   the fragment that handles editing of an entry
     * @param context     the context
     * @param c           the {@link Cursor} representing the result set
     * @param from        an array of columns names to map from
     * @param to          an array of resource ids to map to
     * @param listener    pass the activity if you want to use a event-listener (the activity-class has to implement this listener) to know when the selectedBuilders entries has changed
     */
    public BuilderReportListAdapter(BuilderReportsListFragment fragement, Context context, Cursor c, String[] from, int[] to, OnBuilderReportSelectedValueChangedListener listener) {
        super(context, R.layout.adapter_builderreportlist, c, from, to);
        this.inflater = LayoutInflater.from(context);
        this.layoutType = BuilderReportListAdapterLayoutType.LAYOUT_STANDARD;
        this.selectedBuilderReportEntryIds = new ArrayList<>();
        this.listener = listener;
        this.fragement = fragement;
        this.context = context;
    }

    public void setLayoutType(BuilderReportListAdapterLayoutType layoutType) {
        this.layoutType = layoutType;
        notifyDataSetChanged();
    }

    public void clearSelectedBuilderReportEntryIds() {
        this.selectedBuilderReportEntryIds.clear();
        this.notifyDataSetChanged();
    }

    /**
     * selects all elements that exist in the database and are not locked
     */
    public void selectAll() {
        clearSelectedBuilderReportEntryIds();
        // Each getView(i, null, null) call binds a new, unattached view for row i. Its checkbox
        // tag then carries that row's _id, which is used for the database lookup and for the
        // selection list.
        for (int i = 0; i < this.getCount(); ++i) {
            try {
                View v = this.getView(i, null, null);
                CheckBox checkbox = v.findViewById(R.id.checkbox);

                // only select existing Builders Diaries that are not locked
                BuilderReport builderReport = SqlManager.getInstance().getBuilderReport((int) checkbox.getTag());
                // Rows with no stored report, or whose locked value is non-zero, are left
                // unselected. An exception on any row skips only that row.
                if (builderReport == null || builderReport.getLocked() != 0) {
                    continue;
                }

                checkbox.setChecked(true);
                if (!this.selectedBuilderReportEntryIds.contains((int) checkbox.getTag())) {
                    this.selectedBuilderReportEntryIds.add((int) checkbox.getTag());
                }
            } catch (Exception e) {
            }
        }
        // Rebinds the visible rows so their checkboxes show the updated list.
        this.notifyDataSetChanged();
    }

    public void deselectAll() {
        // Emptying the list is what clears the selection; unchecking the throwaway views in the
        // loop does not touch the rows on screen.
        this.clearSelectedBuilderReportEntryIds();
        for (int i = 0; i < this.getCount(); ++i) {
            View v = this.getView(i, null, null);
            CheckBox checkbox = v.findViewById(R.id.checkbox);
            checkbox.setChecked(false);
        }
        this.notifyDataSetChanged();
    }

    public boolean somethingSelected() {
        boolean checked = false;
        // Each row is bound fresh, so the result reflects the check state bindView derives from
        // the selection list, not what is currently shown on screen.
        for (int i = 0; i < this.getCount(); ++i) {
            View v = this.getView(i, null, null);
            CheckBox checkbox = v.findViewById(R.id.checkbox);
            if (checkbox.isChecked()) checked = true;
        }
        return checked;
    }

    public boolean allSelected() {
        // Starts true and turns false only for an unchecked row whose displayed number contains
        // draft text. Rows without draft text never change the result, and an empty cursor returns
        // true.
        boolean checked = true;
        for (int i = 0; i < this.getCount(); ++i) {
            View v = this.getView(i, null, null);
            CheckBox checkbox = v.findViewById(R.id.checkbox);
            TextView number = v.findViewById(R.id.text_number);
            if (checkbox.isChecked() == false && Helper.hasDraftTextInAnyLanguage(number.getText().toString())) checked = false;
        }
        return checked;
    }

    public ArrayList<Integer> getSelectedBuilderReportEntryIds() {
        // Returns the adapter's own list, so callers see later changes and their changes affect
        // the adapter.
        return this.selectedBuilderReportEntryIds;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_builderreportlist, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The base class first fills the mapped from/to columns; the code below then sets the
        // number and date text itself.
        super.bindView(view, context, cursor);
        final int buildersEntryId = cursor.getInt(cursor.getColumnIndex("_id"));
        final int locked = cursor.getInt(cursor.getColumnIndex("locked"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String inspectiondate = cursor.getString(cursor.getColumnIndex("inspection_date"));

        String user_id_upper = "";
        // If the cursor has no user_id column, getColumnIndexOrThrow throws, the exception is
        // printed, and the number gets no suffix.
        try {
            String user_id = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            user_id_upper = user_id != null ? user_id.toUpperCase() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView textNumber = view.findViewById(R.id.text_number);
        TextView textInspectiondate = view.findViewById(R.id.text_inspectiondate);

        ImageView buttonEdit = view.findViewById(R.id.button_edit);

        final CheckBox checkbox = view.findViewById(R.id.checkbox);
        checkbox.setTag(buildersEntryId);
        // Restores the check state from the selection list, because a recycled view may still show
        // the previous row's state.
        if (this.selectedBuilderReportEntryIds.contains((int) checkbox.getTag())) {
            checkbox.setChecked(true);
        } else {
            checkbox.setChecked(false);
        }

        if (this.layoutType == BuilderReportListAdapterLayoutType.LAYOUT_STANDARD) {
            checkbox.setVisibility(View.GONE);
            buttonEdit.setVisibility(View.VISIBLE);
            buttonEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    fragement.editBuildersEntry(buildersEntryId);
                }
            });
            // For a locked draft, the draft part is removed from number, so the display step below
            // finds no draft text and shows the number without the draft label.
            if (locked == 1 && Helper.hasDraftTextInAnyLanguage(number)) {
                // locked builders diary -> strip the draft marker and uncheck the checkbox
                number = number.replace(Helper.partOfDraftInText(number), "").trim();
                checkbox.setChecked(false);
            }
        } else {
            buttonEdit.setVisibility(View.INVISIBLE);

            if (locked == 1 && Helper.hasDraftTextInAnyLanguage(number)) {
                // locked builders diary -> strip the draft marker and uncheck the checkbox
                number = number.replace(Helper.partOfDraftInText(number), "").trim();
                checkbox.setChecked(false);
            }

            if (checkbox != null) {
                // Export mode sets the check from the selection list again, so a selected locked
                // row stays checked despite the unchecking just above.
                if (this.selectedBuilderReportEntryIds.contains(buildersEntryId)) {
                    checkbox.setChecked(true);
                } else {
                    checkbox.setChecked(false);
                }

                checkbox.setVisibility(View.VISIBLE);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // if a checkbox was checked -> add it to selectedBuilders listItems
                        Integer _buildersEntryId = (Integer) buttonView.getTag();
                        if (isChecked) {
                            if (!selectedBuilderReportEntryIds.contains(_buildersEntryId))
                                selectedBuilderReportEntryIds.add(_buildersEntryId);

                        }
                        // if checkbox was unchecked -> remove it from selectedBuilders listItems
                        else {
                            if (selectedBuilderReportEntryIds.contains(_buildersEntryId))
                                selectedBuilderReportEntryIds.remove(_buildersEntryId);
                        }
                        // notify the listener that the data has been changed and pass the new data.
                        if (listener != null)
                            listener.onBuilderReportSelectedValueChangedListener(selectedBuilderReportEntryIds.size());
                    }
                });
            }
        }

        // numbers and dates
        TextView textInspectionDate = view.findViewById(R.id.text_inspectiondate);
        // Example: number "12" with user_id "ab" shows "12-AB"; a draft number has its draft part
        // stripped, gets the suffix, and then ends with the localized draft string.
        if (Helper.hasDraftTextInAnyLanguage(number)) {
            String numberWithOutDraft = number.replace(Helper.partOfDraftInText(number), "").trim();
            if (user_id_upper != null && user_id_upper.length() > 0) {
                textNumber.setText(numberWithOutDraft + "-" + user_id_upper + " " + context.getString(R.string.draft));
            } else {
                textNumber.setText(numberWithOutDraft + " " + context.getString(R.string.draft));
            }
        } else {
            if (user_id_upper != null && user_id_upper.length() > 0) {
                textNumber.setText(number + "-" + user_id_upper);
            } else {
                textNumber.setText(number);
            }
        }

        textInspectionDate.setText(inspectiondate);
    }

    /**
     * this interface provides you a listener if the user (un)checks (a) checkbox(es) to inform you, that the data changed
     */
    public interface OnBuilderReportSelectedValueChangedListener {
        public void onBuilderReportSelectedValueChangedListener(int selectedElements);
    }

    public enum BuilderReportListAdapterLayoutType {
        LAYOUT_STANDARD,
        /**
         * Shows checkboxes instead of the edit button.
         */
        LAYOUT_EXPORT,
    }
}
