/*
 * Shows a dialog for editing one report photo: its image, date, title, company and either a
 * free-text comment or a linked deficiency. onCreate takes a clone of the photo from the
 * arguments, and onCreateView inflates the layout and calls fillAdapter to build the list rows.
 * Each row's listener writes into that clone and sets dataChanged. Save hands the clone to
 * OnPhotoChangedListener, while Back asks for confirmation when dataChanged is set. In deficiency
 * mode, image counts and new deficiencies are written through SqlManager as soon as the text
 * changes, independent of Save.
 */
package de.dortabex.ui.easydialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.dortabex.R;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;
import de.dortabex.ui.easydialog.custom.CompanySelectElement;
import de.dortabex.ui.easydialog.custom.DeficiencySelectElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The type Ed photo element fragment.
 */
public class EDPhotoElementFragment extends DialogFragment implements View.OnClickListener {

    /**
     * When true, the auto-text row edits which deficiency the photo links to instead of its
     * comment; it must be set before the view is created, because fillAdapter reads it then.
     */
    private boolean withDeficiencySelector = false;

    public boolean isWithDeficiencySelector() {
        return withDeficiencySelector;
    }

    public void setWithDeficiencySelector(boolean withDeficiencySelector) {
        this.withDeficiencySelector = withDeficiencySelector;
    }

    /**
     * Called only from the Save button, with the edited clone.
     */
    private OnPhotoChangedListener onPhotoChangedListener;

    /**
     * Sets on photo changed listener.
     *
     * @param onPhotoChangedListener the on photo changed listener
     */
    public void setOnPhotoChangedListener(OnPhotoChangedListener onPhotoChangedListener) {
        this.onPhotoChangedListener = onPhotoChangedListener;
    }

    private Button buttonBack;
    private Button buttonSave;
    private ListView list;
    private EDAdapter adapter;

    private EDImageElement edImageElement;
    private EDDateElement edDateElement;
    private EDTextElement edTextElement;
    private CompanySelectElement edSelectElementCompany;
    private DeficiencySelectElement edSelectElementDeficiency;
    private EDAutoTextElement2 edAutoTextElementComment;

    /**
     * Set by every row listener and survives recreation through onSaveInstanceState; it decides
     * whether Back asks for confirmation.
     */
    private boolean dataChanged;

    /**
     * Working copy of the photo; the Back confirmation sets it to null.
     */
    private ReportPhoto reportPhoto;

    // EDAutoTextElement
    private String tableId;
    private String columnId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment instance is kept across configuration changes, so reportPhoto and the other
        // fields survive; only dataChanged is also written to the bundle.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            // get values from savedInstanceState
            dataChanged = savedInstanceState.getBoolean("dataChanged");
        } else {
            dataChanged = false;
        }

        // get values from arguments
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("reportPhoto")) {
                // The row listeners edit the clone, so the instance held in the arguments bundle
                // is not changed by this dialog.
                ReportPhoto reportPhoto = args.getParcelable("reportPhoto");
                if (reportPhoto != null) {
                    this.reportPhoto = reportPhoto.clone();
                }
            }

            if (args.containsKey("tableId")) {
                tableId = args.getString("tableId");
            }

            if (args.containsKey("columnId")) {
                columnId = args.getString("columnId");
            }
        }

        // fillAdapter dereferences reportPhoto without a check, so a missing argument is only
        // logged here.
        if (this.reportPhoto == null) {
            L.e("reportPhoto is empty");
        }
    }

    /**
     * Builds the rows in a fixed order: header 0, image 1, header 2, date 3, title 4, company 5,
     * comment or deficiency text 6. The listeners below fetch rows by these indices, so inserting
     * or reordering rows shifts them.
     */
    private void fillAdapter() {
        List<EDElement> list = new ArrayList<>();

        list.add(new EDHeaderElement(getActivity(), getString(R.string.photo)));
        list.add(edImageElement = new EDImageElement(reportPhoto.getImage()));

        list.add(new EDHeaderElement(getActivity(), getString(R.string.photo_information)));
        list.add(edDateElement = new EDDateElement(getActivity(), getString(R.string.date), reportPhoto.getDate(), getString(R.string.tap_to_select), new EDDateElement.OnDateChangedListener() {
            @Override
            public void onDateChanged(Date date) {
                reportPhoto.setDate(date);
                dataChanged = true;
            }
        }));
        list.add(edTextElement = new EDTextElement(getActivity(), getString(R.string.photo_title), String.valueOf(reportPhoto.getTitle()), getString(R.string.tap_to_fill), "",
                true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new EDTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {
                reportPhoto.setTitle(text);
                dataChanged = true;
            }
        }));
        list.add(edSelectElementCompany = new CompanySelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.company), reportPhoto.getCompany(), 2, CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY, new EDSelectElement.OnSelectedValueChangedListener() {
            @Override
            public void onSelectedValueChanged(EDObject newValue) {
                // Index 5 is the company row; its value is updated and the row is written back so
                // the adapter shows the new selection.
                EDElement oldItem = (EDElement) adapter.getItem(5);

                EDSelectElement element = (EDSelectElement) oldItem;
                element.setValue(newValue);

                reportPhoto.setCompany((Company) newValue);
                dataChanged = true;

                adapter.setItem(oldItem, 5);
            }
        }));

        edSelectElementDeficiency = new DeficiencySelectElement(getFragmentManager(), getClass().getSimpleName(), getString(R.string.deficiency), getReportDeficiencyById(reportPhoto.getRelation_id()), new EDSelectElement.OnSelectedValueChangedListener() {
            @Override
            public void onSelectedValueChanged(EDObject newValue) {
                EDElement oldItem = (EDElement) adapter.getItem(6);
                EDSelectElement element = (EDSelectElement) oldItem;
                element.setValue(newValue);

                ReportDeficiency entry = (ReportDeficiency) newValue;
                entry.setImage_cnt(entry.getImage_cnt() + 1);
                SqlManager.getInstance().saveReportDeficiency(entry);
                reportPhoto.setRelation_id(entry.getId());
                dataChanged = true;

                adapter.setItem(oldItem, 6);
            }
        });

        // By default the row edits the comment; in deficiency mode it is relabeled and prefilled
        // with the description of the deficiency whose id matches relation_id, or an empty string
        // if none matches.
        String titleText = getString(R.string.comment);
        String valueText = reportPhoto.getComment();

        if (withDeficiencySelector) {
            titleText = getString(R.string.deficiency);

            ReportDeficiency selectedDeficiency = getReportDeficiencyById(reportPhoto.getRelation_id());

            if (selectedDeficiency != null) {
                valueText = selectedDeficiency.getDescription();
            } else {
                valueText = "";
            }
        }

        list.add(edAutoTextElementComment = new EDAutoTextElement2(getFragmentManager(), getActivity(), titleText, valueText, getString(R.string.tap_to_fill), false, tableId, columnId, new EDAutoTextElement2.OnTextChangedListener() {
            @Override
            public void onTextChanged(String newValue) {
                // Index 6 is this auto-text row in both modes, since it is the seventh element
                // added.
                EDAutoTextElement2 oldElement = (EDAutoTextElement2) adapter.getItem(6);
                oldElement.setValueText(newValue);

                if (!withDeficiencySelector) {
                    reportPhoto.setComment(newValue);
                } else {
                    // An empty or null value means the deficiency link is removed (handled in the
                    // last else below). Any other text is first matched against existing
                    // deficiencies of the same builders entry by description, ignoring case.
                    if (newValue != null && newValue.length() > 0) {
                        ReportDeficiency selectedDef = getReportDeficencyByDesc(newValue);

                        if (selectedDef != null && selectedDef.getId() == reportPhoto.getRelation_id()) {
                            // Already linked to this deficiency; the counts stay as they are.
                        } else if (selectedDef != null) {
                            // Moving to a different deficiency takes one image from the old one,
                            // never below zero. For example, if the photo is linked to id 3 with
                            // image_cnt 2 and the text matches id 7 with image_cnt 0, then id 3 is
                            // saved with 1, relation_id becomes 7, and id 7 is saved with 1.
                            if (reportPhoto.getRelation_id() > 0) {
                                ReportDeficiency lastSelectedRemove = getReportDeficiencyById(reportPhoto.getRelation_id());
                                if (lastSelectedRemove != null && lastSelectedRemove.getImage_cnt() > 0) {
                                    lastSelectedRemove.setImage_cnt(lastSelectedRemove.getImage_cnt() - 1);
                                    SqlManager.getInstance().saveReportDeficiency(lastSelectedRemove);
                                }
                            }

                            reportPhoto.setRelation_id(selectedDef.getId());

                            selectedDef.setImage_cnt(selectedDef.getImage_cnt() + 1);

                            SqlManager.getInstance().saveReportDeficiency(selectedDef);
                        } else {
                            // No deficiency has this description. If the photo is already linked
                            // and that deficiency still exists, it is renamed to the new text and
                            // its count stays the same; otherwise a new deficiency is created.
                            if (reportPhoto.getRelation_id() > 0) {
                                ReportDeficiency lastSelectedRemove = getReportDeficiencyById(reportPhoto.getRelation_id());

                                if (newValue != null && newValue.length() > 0) {
                                    if (lastSelectedRemove != null) {
                                        ReportDeficiency deficiency = getReportDeficiencyById(reportPhoto.getRelation_id());
                                        deficiency.setDescription(newValue);
                                        SqlManager.getInstance().saveReportDeficiency(deficiency);
                                    } else {
                                        // A new entry is saved with id -1 and image_cnt 1, then
                                        // looked up again by its description to learn the id the
                                        // store assigned. If that lookup finds nothing,
                                        // relation_id is left unchanged.
                                        ReportDeficiency entry = new ReportDeficiency();
                                        entry.setDescription(newValue);
                                        entry.setImage_cnt(1);
                                        entry.setId(-1);
                                        entry.setRoombook_number("");
                                        entry.setRoomname("");
                                        entry.setBuildersEntryId(reportPhoto.getBuildersEntryId());
                                        SqlManager.getInstance().saveReportDeficiency(entry);

                                        ReportDeficiency deficiency = getReportDeficencyByDesc(newValue);
                                        if (deficiency != null) {
                                            reportPhoto.setRelation_id(deficiency.getId());
                                        }
                                    }
                                }
                            } else {
                                // The photo had no link (relation_id 0 or less), so a new
                                // deficiency with this text is created and linked in the same way
                                // as above.
                                ReportDeficiency entry = new ReportDeficiency();
                                entry.setDescription(newValue);
                                entry.setBuildersEntryId(reportPhoto.getBuildersEntryId());
                                entry.setImage_cnt(1);

                                entry.setRoombook_number("");
                                entry.setRoomname("");

                                entry.setId(-1);

                                SqlManager.getInstance().saveReportDeficiency(entry);

                                ReportDeficiency deficiency = getReportDeficencyByDesc(newValue);
                                if (deficiency != null) {
                                    reportPhoto.setRelation_id(deficiency.getId());
                                }
                            }
                        }
                    } else {
                        // Clearing the text unlinks the photo: the old deficiency loses one image,
                        // never going below zero, relation_id becomes 0, and the photo row is
                        // saved directly rather than waiting for Save.
                        if (reportPhoto.getRelation_id() > 0) {
                            ReportDeficiency lastSelectedRemove = getReportDeficiencyById(reportPhoto.getRelation_id());
                            if (lastSelectedRemove != null && lastSelectedRemove.getImage_cnt() > 0) {
                                lastSelectedRemove.setImage_cnt(lastSelectedRemove.getImage_cnt() - 1);
                                SqlManager.getInstance().saveReportDeficiency(lastSelectedRemove);
                            }

                            reportPhoto.setRelation_id(0);
                            SqlManager.getInstance().saveReportPhoto(reportPhoto);
                        }
                    }
                }

                // Set for any text change, including one that keeps the same deficiency.
                dataChanged = true;

                adapter.setItem(oldElement, 6);
            }
        }));

        adapter = new EDAdapter();
        adapter.addItems(list);

        this.list.setAdapter(adapter);
        // Selecting the position equal to the item count scrolls the list to its last rows.
        this.list.setSelection(this.list.getCount());
    }

    /**
     * Reloads all deficiencies for the photo's builders entry on every call and scans them
     * linearly; if several share the id, the last one wins, and it returns null when none match.
     */
    private ReportDeficiency getReportDeficiencyById(int id) {
        List<ReportDeficiency> results = SqlManager.getInstance().getReportDeficiencies(reportPhoto.getBuildersEntryId());

        ReportDeficiency selectedDef = null;
        for (ReportDeficiency def : results) {
            if (def.getId() == id) {
                selectedDef = def;
            }
        }
        return selectedDef;
    }

    /**
     * Case-insensitive match on description, with the last match winning and null returned when
     * none match. desc must be non-null because toLowerCase is called on it; the callers check for
     * non-empty text first.
     */
    private ReportDeficiency getReportDeficencyByDesc(String desc) {
        List<ReportDeficiency> results = SqlManager.getInstance().getReportDeficiencies(reportPhoto.getBuildersEntryId());

        ReportDeficiency selectedDef = null;
        for (ReportDeficiency def : results) {
            if (def.getDescription().toLowerCase().equalsIgnoreCase(desc.toLowerCase())) {
                selectedDef = def;
            }
        }
        return selectedDef;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shown without the dialog's title bar; requestFeature must run before the
        // content view is added.
        getDialog().setTitle(null);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.ed_photoelement_fragment, container);

        buttonBack = (Button) view.findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);

        buttonSave = (Button) view.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(this);

        // The list must be assigned before fillAdapter, which sets the adapter on it.
        list = (ListView) view.findViewById(android.R.id.list);

        fillAdapter();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save values to bundle
        outState.putBoolean("dataChanged", dataChanged);
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Back discards the edits by dismissing without calling the listener. Deficiency changes
        // already written through SqlManager stay written.
        if (view.getId() == R.id.button_back) {
            // Button back

            if (dataChanged) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.info);
                builder.setMessage(R.string.msg_unsaved_changes_really_quit)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the working copy drops the edits when the user confirms
                                // leaving.
                                reportPhoto = null;
                                dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                dismiss();
            }
        } else if (view.getId() == R.id.button_save) {
            // Save passes the edited clone even when dataChanged is false; without a listener the
            // dialog just closes.
            if (this.onPhotoChangedListener != null) {
                this.onPhotoChangedListener.onPhotoChanged(reportPhoto);
            }
            dismiss();
        }
    }

    /**
     * The interface On photo changed listener.
     */
    public interface OnPhotoChangedListener {

        /**
         * On photo changed.
         *
         * @param reportPhoto the report photo
         */
        void onPhotoChanged(ReportPhoto reportPhoto);
    }
}
