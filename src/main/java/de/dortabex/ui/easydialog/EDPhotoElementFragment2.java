/*
 * Shows a dialog for editing a report photo: its image, date, title, company and a comment that
 * can instead be a link to a deficiency. onCreate works on the clone of the photo passed in the
 * arguments, and onCreateView inflates the layout and calls fillAdapter, which builds the list
 * rows. Each row's listener writes straight into that clone and sets dataChanged. Save hands the
 * clone to the registered listener; Back drops it, asking first when dataChanged is set. In
 * deficiency mode the comment row also writes deficiency rows and the photo to the database
 * through SqlManager as the user types.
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

public class EDPhotoElementFragment2 extends DialogFragment implements View.OnClickListener {

    /**
     * Built in fillAdapter; the row listeners read rows back from it by list position, so it must
     * exist before any row can fire.
     */
    private EDAdapter adapter;
    private ReportPhoto reportPhoto;
    private CompanySelectElement edSelectElementCompany;
    private DeficiencySelectElement edSelectElementDeficiency;
    private EDAutoTextElement2 edAutoTextElementComment;
    private EDTextElement edTextElement;
    private EDImageElement edImageElement;
    private EDDateElement edDateElement;
    /**
     * Set by every row listener and read only by the Back button to decide whether to ask before
     * discarding.
     */
    private boolean dataChanged;
    private ListView list;
    private String tableId;
    private String columnId;
    private boolean withDeficiencySelector = false;

    public boolean isWithDeficiencySelector() {
        return withDeficiencySelector;
    }

    public void setWithDeficiencySelector(boolean withDeficiencySelector) {
        this.withDeficiencySelector = withDeficiencySelector;
    }

    public interface OnPhotoChangedListener {
        void onPhotoChanged(ReportPhoto reportPhoto);
    }

    /**
     * Called only from the Save button, with the edited clone; Back never calls it.
     */
    private EDPhotoElementFragment.OnPhotoChangedListener onPhotoChangedListener;
    private Button buttonBack;
    private Button buttonSave;

    public void setOnPhotoChangedListener(EDPhotoElementFragment.OnPhotoChangedListener onPhotoChangedListener) {
        this.onPhotoChangedListener = onPhotoChangedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps reportPhoto, tableId and columnId across configuration
        // changes, since they are only read from the arguments here.
        setRetainInstance(true);

        // Restored from the state bundle so that a recreated dialog still warns on Back after
        // earlier edits.
        if (savedInstanceState != null) {
            dataChanged = savedInstanceState.getBoolean("dataChanged");
        } else {
            dataChanged = false;
        }

        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("reportPhoto")) {
                // The dialog edits the object returned by clone() rather than the parcelled
                // instance, and the result only goes back to the caller through Save.
                ReportPhoto rp = b.getParcelable("reportPhoto");
                if (rp != null) {
                    this.reportPhoto = rp.clone();
                }
            }
            if (b.containsKey("tableId")) {
                this.tableId = b.getString("tableId");
            }
            if (b.containsKey("columnId")) {
                this.columnId = b.getString("columnId");
            }
        }

        // Only logged here; fillAdapter reads reportPhoto without a null check.
        if (this.reportPhoto == null) L.e("reportPhoto is empty");
    }

    /**
     * Builds the rows in a fixed order: header 0, image 1, header 2, date 3, title 4, company 5,
     * comment or deficiency 6. The listeners below read rows back by these positions, so inserting
     * or reordering rows breaks them.
     */
    private void fillAdapter() {
        List<EDElement> els = new ArrayList<EDElement>();

        els.add(new EDHeaderElement(getActivity(), getString(R.string.photo)));

        this.edImageElement = new EDImageElement(this.reportPhoto.getImage());
        els.add(this.edImageElement);

        els.add(new EDHeaderElement(getActivity(), getString(R.string.photo_information)));

        // The date and title listeners change only the in-memory clone; nothing reaches the
        // database until the caller handles Save.
        this.edDateElement = new EDDateElement(getActivity(), getString(R.string.date), this.reportPhoto.getDate(),
                getString(R.string.tap_to_select), new EDDateElement.OnDateChangedListener() {
            @Override
            public void onDateChanged(Date date) {
                reportPhoto.setDate(date);
                dataChanged = true;
            }
        });
        els.add(this.edDateElement);

        this.edTextElement = new EDTextElement(getActivity(), getString(R.string.photo_title), String.valueOf(this.reportPhoto.getTitle()),
                getString(R.string.tap_to_fill), "", true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, new EDTextElement.OnTextChangedListener() {
            @Override
            public void onTextChanged(String newText) {
                reportPhoto.setTitle(newText);
                dataChanged = true;
            }
        });
        els.add(this.edTextElement);

        // The class's simple name is passed as the tag under which the select element looks up its
        // target fragment through the fragment manager.
        this.edSelectElementCompany = new CompanySelectElement(this.getFragmentManager(), this.getClass().getSimpleName(),
                getString(R.string.company), this.reportPhoto.getCompany(), 2, CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY, new EDSelectElement.OnSelectedValueChangedListener() {
            @Override
            public void onSelectedValueChanged(EDObject newVal) {
                // Position 5 is the company row in the order above. The value is set and the row
                // is put back so that the adapter shows the new choice.
                EDSelectElement view = (EDSelectElement) adapter.getItem(5);
                view.setValue(newVal);
                reportPhoto.setCompany((Company) newVal);
                dataChanged = true;
                adapter.setItem(view, 5);
            }
        });
        els.add(this.edSelectElementCompany);

        // This element is built and kept in a field but is not added to els, so it is not among
        // the list rows.
        this.edSelectElementDeficiency = new DeficiencySelectElement(this.getFragmentManager(), this.getClass().getSimpleName(),
                getString(R.string.deficiency), this.getReportDeficiencyById(this.reportPhoto.getRelation_id()), new EDSelectElement.OnSelectedValueChangedListener() {
            @Override
            public void onSelectedValueChanged(EDObject newVal) {
                EDSelectElement view = (EDSelectElement) adapter.getItem(6);
                view.setValue(newVal);
                ReportDeficiency rd = (ReportDeficiency) newVal;
                rd.setImage_cnt(rd.getImage_cnt() + 1);
                SqlManager.getInstance().saveReportDeficiency(rd);
                reportPhoto.setRelation_id(rd.getId());
                dataChanged = true;
                adapter.setItem(view, 6);
            }
        });

        // Without the deficiency selector the row edits the photo's own comment; with it, the same
        // row names the linked deficiency.
        String labelText = getString(R.string.comment);
        String comment = this.reportPhoto.getComment();

        if (this.withDeficiencySelector)
            labelText = getString(R.string.deficiency);

        // In deficiency mode the row starts with the linked deficiency's description. A
        // relation_id with no matching row, such as 0, shows an empty text.
        if (this.withDeficiencySelector){
            ReportDeficiency rd = this.getReportDeficiencyById(this.reportPhoto.getRelation_id());
            comment = rd != null ? rd.getDescription() : "";
        }

        this.edAutoTextElementComment = new EDAutoTextElement2(this.getFragmentManager(), getActivity(),
                labelText, comment,
                getString(R.string.tap_to_fill),
                this.withDeficiencySelector,
                this.tableId,
                this.columnId,
                new EDAutoTextElement2.OnTextChangedListener() {
                    @Override
                    public void onTextChanged(String newText) {
                        // Position 6 is this row itself, the last of the list order above.
                        EDAutoTextElement2 view = (EDAutoTextElement2) adapter.getItem(6);
                        view.setValueText(newText);
                        // Plain comment mode only updates the clone, so Back can still throw the
                        // change away.
                        if (!withDeficiencySelector) {
                            reportPhoto.setComment(newText);
                        } else {
                            // The branches below write deficiency rows and the photo's link to the
                            // database right away. Tapping Back later does not undo these writes.
                            // Each deficiency's image_cnt is kept up by decrementing the old link
                            // (never below 0) and incrementing the new one.
                            if (newText != null && newText.length() > 0) {
                                // The match ignores case and, when several descriptions match,
                                // takes the last one the database returns.
                                ReportDeficiency rd = getReportDeficencyByDesc(newText);
                                if (rd != null) {
                                    // if already exists
                                    // check if we need to decrement image_cnt
                                    if (reportPhoto.getRelation_id() > 0) {
                                        // The old link loses one image and the new one gains one.
                                        // The new row is read again by id after the decrement, so
                                        // choosing the same deficiency again nets zero. For
                                        // example, id 7 at image_cnt 2 is saved as 1, reloaded as
                                        // 1, then saved as 2.
                                        ReportDeficiency rd2 = getReportDeficiencyById(reportPhoto.getRelation_id());
                                        if (rd2 != null && rd2.getImage_cnt() > 0) {
                                            rd2.setImage_cnt(rd2.getImage_cnt() - 1);
                                            SqlManager.getInstance().saveReportDeficiency(rd2);
                                        }
                                    }
                                    // and increment image_cnt of new deficiency
                                    rd = getReportDeficiencyById(rd.getId());
                                    reportPhoto.setRelation_id(rd.getId());
                                    rd.setImage_cnt(rd.getImage_cnt() + 1);
                                    SqlManager.getInstance().saveReportDeficiency(rd);
                                    SqlManager.getInstance().saveReportPhoto(reportPhoto);
                                } else {
                                    // if it does not exist, the older mangel (if any) keeps the photo, so its image_cnt stays
                                    if (reportPhoto.getRelation_id() > 0) {
                                        // The typed text matches no deficiency, but the photo is
                                        // already linked.
                                        ReportDeficiency older_rd = getReportDeficiencyById(reportPhoto.getRelation_id());
                                        if (newText != null && newText.length() > 0) {
                                            if (older_rd != null) {
                                                // The linked deficiency is renamed in place: the
                                                // photo keeps the same link, so no image_cnt
                                                // changes.
                                                older_rd.setDescription(newText);
                                                SqlManager.getInstance().saveReportDeficiency(older_rd);
                                            } else {
                                                // The stored relation_id points to no existing row,
                                                // so a new deficiency is created for this photo's
                                                // builders entry with one image. Its id is set to -1
                                                // before saving.
                                                rd = new ReportDeficiency();
                                                rd.setDescription(newText);
                                                rd.setImage_cnt(1);
                                                rd.setId(-1);
                                                rd.setRoombook_number("");
                                                rd.setRoomname("");
                                                rd.setBuildersEntryId(reportPhoto.getBuildersEntryId());
                                                SqlManager.getInstance().saveReportDeficiency(rd);
                                                // The id the saved row received is found by looking
                                                // the row up again by its description. If that
                                                // lookup fails, the photo keeps its old relation_id.
                                                ReportDeficiency rd2 = getReportDeficencyByDesc(newText);
                                                if(rd2 != null)
                                                    reportPhoto.setRelation_id(rd2.getId());
                                                SqlManager.getInstance().saveReportPhoto(reportPhoto);
                                            }
                                        }
                                    } else {
                                        // create the new reportdeficiency
                                        rd = new ReportDeficiency();
                                        // The photo had no link (relation_id 0 or below), so a
                                        // fresh deficiency with one image is created and linked
                                        // the same way as above.
                                        rd.setDescription(newText);
                                        rd.setBuildersEntryId(reportPhoto.getBuildersEntryId());
                                        rd.setImage_cnt(1);
                                        rd.setRoombook_number("");
                                        rd.setRoomname("");
                                        rd.setId(-1);
                                        SqlManager.getInstance().saveReportDeficiency(rd);
                                        ReportDeficiency rd2 = getReportDeficencyByDesc(newText);
                                        if(rd2 != null)
                                            reportPhoto.setRelation_id(rd2.getId());
                                        SqlManager.getInstance().saveReportPhoto(reportPhoto);
                                    }
                                }
                            } else {
                                // on empty edittext, decrease image_cnt of old mangel (if any)
                                if (reportPhoto.getRelation_id() > 0) {
                                    ReportDeficiency rd = getReportDeficiencyById(reportPhoto.getRelation_id());
                                    if (rd != null && rd.getImage_cnt() > 0) {
                                        rd.setImage_cnt(rd.getImage_cnt() - 1);
                                        SqlManager.getInstance().saveReportDeficiency(rd);
                                    }
                                    // set empty on edittext removes the mangel
                                    reportPhoto.setRelation_id(0);
                                    // As with a new link, the photo itself is saved here at once,
                                    // so the unlink holds even if the dialog is left with Back.
                                    SqlManager.getInstance().saveReportPhoto(reportPhoto);
                                }
                            }
                        }
                        // Every path marks the dialog as changed and puts the row back into the
                        // adapter so that it shows newText.
                        dataChanged = true;
                        adapter.setItem(view, 6);
                    }
                });

        els.add(this.edAutoTextElementComment);

        // The adapter is built only after all rows exist, so that rows 5 and 6 are in place before
        // any listener can look them up.
        this.adapter = new EDAdapter();
        this.adapter.addItems(els);

        this.list.setAdapter(this.adapter);
        // Selecting the position equal to the row count scrolls the list to its end, where the
        // comment row is.
        this.list.setSelection(this.list.getCount());
    }

    /**
     * Reads every deficiency of the photo's builders entry from SqlManager on each call and scans
     * them all. The last row with a matching id wins, and null is returned when none match.
     */
    private ReportDeficiency getReportDeficiencyById(int relation_id) {
        ReportDeficiency toReturn = null;
        List<ReportDeficiency> rds = SqlManager.getInstance().getReportDeficiencies(this.reportPhoto.getBuildersEntryId());
        for (ReportDeficiency rd : rds) {
            if (rd.getId() == relation_id) {
                toReturn = rd;
            }
        }
        return toReturn;
    }

    /**
     * Same full read as the lookup by id, compared on descriptions ignoring case. The last match
     * wins and null means no match. desc must not be null.
     */
    private ReportDeficiency getReportDeficencyByDesc(String desc) {
        ReportDeficiency toReturn = null;
        List<ReportDeficiency> rds = SqlManager.getInstance().getReportDeficiencies(this.reportPhoto.getBuildersEntryId());
        for (ReportDeficiency rd : rds) {
            if (rd.getDescription().toLowerCase().equalsIgnoreCase(desc.toLowerCase())) {
                toReturn = rd;
            }
        }
        return toReturn;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed before the view is inflated, since the window accepts
        // requestFeature only before its content is set.
        getDialog().setTitle(null);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.ed_photoelement_fragment, container);

        this.buttonBack = (Button) v.findViewById(R.id.button_back);
        this.buttonBack.setOnClickListener(this);
        this.buttonSave = (Button) v.findViewById(R.id.button_save);
        this.buttonSave.setOnClickListener(this);

        this.list = (ListView) v.findViewById(android.R.id.list);
        // fillAdapter needs list to be set, so it runs only after the ListView is found.
        this.fillAdapter();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("dataChanged", dataChanged);
    }

    @Override
    public void onDestroyView() {
        // With setRetainInstance(true), clearing the dismiss message keeps the retained dialog
        // from being dismissed when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Back asks for confirmation only if some row has changed data. Choosing no just closes
        // the alert and leaves the dialog open.
        if (v.getId() == R.id.button_back) {
            if (dataChanged) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.msg_unsaved_changes_really_quit)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int id) {
                                // Discarding sets the clone to null and never calls the listener.
                                // Database writes already made in deficiency mode stay in place.
                                reportPhoto = null;
                                dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = dialog.create();
                alert.show();
            } else {
                dismiss();
            }
        } else if (v.getId() == R.id.button_save) {
            // Save passes the clone as edited, even when dataChanged is false, and then closes the
            // dialog.
            if (this.onPhotoChangedListener != null) {
                this.onPhotoChangedListener.onPhotoChanged(this.reportPhoto);
            }
            dismiss();
        }
    }
}
