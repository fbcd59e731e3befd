/*
 * Static helpers for the builders' diary screens: dialogs that ask how, where and whether to sync;
 * a mail composer launcher; time and date string formatting; the cloud-file change check; and
 * report label building. Most dialog methods inflate a layout, wire its buttons to a
 * DortabexDialogInterface callback and return the shown AlertDialog, or null when an exception was
 * caught. The cloud-button helpers mark the inactive provider with the tag "disabled", which the
 * sync dialog listeners check so they can send the user to showDisabledDialog. Shared state lives
 * in the SyncModusController, SqlManager and AppContext singletons and the SharedPreference keys
 * "syncCloud", "showSyncedMDD" and "LASTMODIFIED-" plus a file name.
 */
package de.dortabex.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.appmsg.AppMsg;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.activities.MainActivity;
import de.dortabex.controller.SyncModusController;
import de.dortabex.models.BuildersDiaryFile;
import de.dortabex.models.Company;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Helper {

    /**
     * Log tag, used by the radio group listener in showSelectSyncDialog.
     */
    private final static String TAG = Helper.class.getSimpleName();

    /**
     * Opens any app that accepts an ACTION_SEND intent with type text/html, prefilled with one
     * recipient, the subject and the body text. If starting the activity throws, for example
     * because no app can handle the intent, an alert AppMsg is shown for 8000 ms in place of the
     * composer. The errorTitle and errorMessage arguments are not read here; the message text
     * comes from a string resource.
     */
    public static void startMailComposer(Activity context, String address, String subject, String text, String errorTitle, String errorMessage) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/html");
            // NEW_TASK lets the mail app start in its own task, and the URI read grant is passed
            // along with the intent.
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            email.putExtra(Intent.EXTRA_SUBJECT, subject);
            email.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(email);
        } catch (Exception ex) {
            AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
            AppMsg.makeText(context, context.getString(R.string.msg_could_not_open_mail_composer), style).show();
        }

    }

    /**
     * Formats a second count as a zero-padded "MM:SS" string. Examples: 5 gives "00:05", 42 gives
     * "00:42", 125 gives 2 minutes and 5 seconds, so "02:05", and 754 gives "12:34". Minutes are
     * not capped at 59, so 6000 seconds gives "100:00".
     */
    public static String getTimeStampStringForSeconds(int seconds) {
        String timestamp = "";
        if (seconds < 10) {
            timestamp = "00:0" + seconds;
        } else if (seconds >= 10 && seconds < 60) {
            timestamp = "00:" + seconds;
        } else {
            // Integer division gives whole minutes, and the remainder (seconds minus minutes times
            // 60) is the seconds part.
            int minutes = seconds / 60;
            int sekunden = seconds - minutes * 60;
            if (minutes >= 10) {
                if (sekunden < 10) {
                    timestamp = minutes + ":0" + sekunden;
                } else {
                    timestamp = minutes + ":" + sekunden;
                }
            } else {
                if (sekunden < 10) {
                    timestamp = "0" + minutes + ":0" + sekunden;
                } else {
                    timestamp = "0" + minutes + ":" + sekunden;
                }
            }
        }
        return timestamp;
    }

    /**
     * Returns true only when every report ID of the current diary database has a report day whose
     * creation date is set. If any report lacks one, the result is false. An empty ID list returns
     * true.
     */
    public static boolean isDiaryCreatedOnDevice(Context context) {
        Object[] alleIDS = SqlManager.getInstance().getAllBuilderReportIdsForDiary(SqlManager.getInstance().getDatabaseName());
        boolean isAllRuhFilesImported = true;
        for (Object id : alleIDS) {
            // The IDs come back as Object, so each is cast to Integer for the lookup. A report ID
            // with no report day data would make this lookup fail.
            if (SqlManager.getInstance().getReportDayData((Integer) id).getCreationDate() == null) {
                isAllRuhFilesImported = false;
            }
        }
        return isAllRuhFilesImported;
    }

    public static Company lastCompany = null;

    /**
     * Asks which part to sync and passes 1 to positiveClicked when the second radio button is
     * checked, otherwise 0. The context must be a MainActivity, because its refresh animation is
     * stopped first. A failed cast lands in the catch block and the method returns null. A null
     * file name also returns null, after the animation has been stopped.
     */
    public static AlertDialog showSelectWhatToSyncDialog(final Context context, final String buildersDiaryFileName, final DortabexDialogInterface callback) {

        try {
            ((MainActivity) context).stopRefreshAnimation();
            // The file name is only checked for null. It is not otherwise used in the dialog.
            if (buildersDiaryFileName == null) return null;

            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialogfragment_syncselecttype, null);

            final RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.sync_settings_radiogroup);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_sync)
                    .setView(layout)
                    .setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            // -1 is overwritten in both branches, so the callback only ever
                            // receives 0 or 1.
                            int callBackResult = -1;
                            if (radioGroup.getCheckedRadioButtonId() == R.id.sync_settings_radiobtn2) {
                                callBackResult = 1;
                            } else {
                                callBackResult = 0;
                            }
                            callback.positiveClicked(callBackResult); //0 or 1
                        }
                    });
            return builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Asks for a user ID, prefilled with the one stored in SyncModusController when there is one.
     * Cancel shows an error toast and calls negativeClicked(null). OK accepts only an ID of
     * exactly two characters.
     */
    public static AlertDialog showUserIdDialog(final Context context, final DortabexDialogInterface callback) {
        try {

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialogfragment_userid, null);
            final EditText userIdEditText = (EditText) view.findViewById(R.id.user_id_edittext);
            String lastUserId = SyncModusController.getInstance(context).getUserId();
            if (lastUserId != null) {
                userIdEditText.setText(lastUserId);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog is not cancelable, so it cannot be dismissed with the back button or by
            // tapping outside it. The cancel listener shows the builder again as a new dialog.
            builder.setTitle(R.string.title_user_id)
                    .setCancelable(false)
                    .setView(view)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface arg0) {
                            builder.show();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

                        public void onClick(android.content.DialogInterface dialog, int id) {
                            Toast.makeText(context, R.string.error_user_id, Toast.LENGTH_LONG).show();
                            callback.negativeClicked(null);
                        }
                    })
                    .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                        public void onClick(android.content.DialogInterface dialog, int id) {
                            String userId = "";
                            if (userIdEditText != null && userIdEditText.getText() != null) {
                                userId = userIdEditText.getText().toString();
                            }

                            // Any length other than two, including an empty field, shows the error
                            // toast and returns before the callback, so no ID is passed on.
                            if (userId == null || userId.length() != 2) {
                                Toast.makeText(context, R.string.error_user_id, Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                try {
                                    // Before the callback gets the ID, a local
                                    // "updateReportListUI" broadcast asks any registered receiver
                                    // to refresh the report list. A failure here is swallowed so
                                    // the callback still runs.
                                    Intent intent = new Intent("updateReportListUI");
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                } catch (Exception ex) {}
                                callback.positiveClicked(userId);
                            }
                        }
                    });
            return builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Warns that the own user ID differs from another one and passes the state of the checkbox to
     * positiveClicked on Yes or negativeClicked on No. The checkbox always starts unchecked.
     */
    public static AlertDialog showUserIdWarningDialog(final Context context, String myUserId, String anotherUserId, final DortabexDialogInterface callback) {
        try {

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialogfragment_useridwarning, null);
            TextView tv = (TextView) view.findViewById(R.id.userid_warning_text);
            final AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.userid_warning_checkbox);
            // A non-empty other ID fills both IDs into the message. An empty one uses the variant
            // that names only the own ID. A null other ID leaves the layout's default text.
            if (anotherUserId != null && !anotherUserId.equalsIgnoreCase("")) {
                tv.setText(context.getString(R.string.alert_another_user_id, myUserId, anotherUserId));
            } else if (anotherUserId != null && anotherUserId.equalsIgnoreCase("")) {
                tv.setText(context.getString(R.string.alert_another_user_id_empty, myUserId));
            }
            checkBox.setChecked(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_warning)
                    .setView(view)

                    .setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            dialog.dismiss();
                            callback.negativeClicked(checkBox.isChecked());
                        }
                    })
                    .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            callback.positiveClicked(checkBox.isChecked());
                        }
                    });
            return builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reuses the user ID warning layout to say that the named entry file is already flagged. It
     * reports the checkbox state to the callback in the same way as showUserIdWarningDialog.
     */
    public static AlertDialog showAlreadyExportedDialog(final Object uniqueIdentifier, final Context context, String buildersEntryFileName, final DortabexDialogInterface callback) {

        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialogfragment_useridwarning, null);
            final TextView tv = (TextView) layout.findViewById(R.id.userid_warning_text);
            final AppCompatCheckBox checkBox = (AppCompatCheckBox) layout.findViewById(R.id.userid_warning_checkbox);
            tv.setText(context.getString(R.string.alert_already_flagged, buildersEntryFileName));
            checkBox.setChecked(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_warning)
                    .setView(layout)
                    .setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // On No, the identifier is recorded in the controller's "no clicked"
                            // list before the callback runs. The identifier must be an Integer or
                            // the cast throws inside the click handler.
                            SyncModusController.getInstance(context).addToNoClicked((Integer) uniqueIdentifier);
                            callback.negativeClicked(checkBox.isChecked());
                        }
                    })
                    .setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            callback.positiveClicked(checkBox.isChecked());
                        }
                    });
            return builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the sync-target picker only when the context is a MainActivity whose current fragment
     * tag is not "TabSynchronizationFragment"; in every other case it returns null. The layout's
     * image buttons replace dialog buttons, and each maps to a callback code. SD card calls
     * positiveClicked(2), Dropbox calls negativeClicked(1), Google Drive calls negativeClicked(3)
     * and email calls neutralClicked(0). None of the listeners dismiss the dialog themselves.
     */
    public static AlertDialog showSyncFunctionDialog(final Context context, final DortabexDialogInterface callback) {
        try {
            if (context instanceof MainActivity) {
                if (((MainActivity) context).currentFragmentTag.equalsIgnoreCase("TabSynchronizationFragment") == false) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View layout = inflater.inflate(R.layout.dialogfragment_syncfunction, null);
                    final TextView tv = (TextView) layout.findViewById(R.id.syncfunction_warning_text);
                    tv.setText(context.getString(R.string.alert_syncfunction));
                    layout.findViewById(R.id.customButtonLine).setVisibility(View.VISIBLE);
                    ImageButton sdButton = (ImageButton) layout.findViewById(R.id.btnSD);
                    ImageButton dropboxButton = (ImageButton) layout.findViewById(R.id.btnDropbox);
                    ImageButton googleDriveButton = (ImageButton) layout.findViewById(R.id.btnGdrive);
                    ImageButton emailButton = (ImageButton) layout.findViewById(R.id.btnEmail);
                    sdButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                callback.positiveClicked(2);
                        }
                    });
                    dropboxButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A button tagged "disabled" by setButtonsBasedOnCurrentCloud belongs
                            // to the cloud that is not active. Instead of syncing, it opens the
                            // dialog that offers to switch clouds.
                            if(view.getTag() != null && view.getTag().toString().equalsIgnoreCase("disabled") )
                            {
                                showDisabledDialog(context);
                            }
                            else {
                                callback.negativeClicked(1);
                            }
                        }
                    });
                    googleDriveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(view.getTag() != null && view.getTag().toString().equalsIgnoreCase("disabled") )
                            {
                                showDisabledDialog(context);
                            }
                            else {
                                callback.negativeClicked(3);
                            }

                        }
                    });
                    emailButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                callback.neutralClicked(0);
                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.title_how_to_sync)
                            .setView(layout);
                    // This must run after the listeners are set and before the dialog is shown. It
                    // decides which cloud button carries the "disabled" tag that the listeners
                    // read at click time.
                    setButtonsBasedOnCurrentCloud(context, dropboxButton, googleDriveButton);
                    return builder.setRecycleOnMeasureEnabled(false).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The last dialog shown by showSwitchedToEntryExportDialog. Its button listeners are created
     * before the dialog exists, so they reach it through this field to dismiss it. A later call
     * overwrites the field.
     */
    private static AlertDialog currentOpenDialog = null;

    /**
     * Tells the user that the diary was switched to entry export and offers targets through the
     * sync layout's custom buttons, with the email button hidden and the no-import button shown.
     * Each listener calls the callback first and then dismisses the dialog stored in
     * currentOpenDialog.
     */
    public static AlertDialog showSwitchedToEntryExportDialog(final Context context, final DortabexDialogInterface callback) {
        try {

            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialogfragment_syncfunction, null);

            final TextView tv = (android.widget.TextView) layout.findViewById(R.id.syncfunction_warning_text);
            tv.setText(context.getString(R.string.sync_text_11));

            final LinearLayout customButtonLine = (LinearLayout) layout.findViewById(R.id.customButtonLine);


            final Button noImportButton = (Button) layout.findViewById(R.id.btnNoImport);
            final ImageButton emailButton = (ImageButton) layout.findViewById(R.id.btnEmail);
            final ImageButton dropboxButton = (ImageButton) layout.findViewById(R.id.btnDropbox);
            final ImageButton sdButton = (ImageButton) layout.findViewById(R.id.btnSD);
            final ImageButton googleDriveButton = (ImageButton) layout.findViewById(R.id.btnGdrive);


            // Dropbox reports negativeClicked(1).
            dropboxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.negativeClicked(1);
                    if (currentOpenDialog != null) currentOpenDialog.dismiss();


                }
            });
            // SD card reports positiveClicked(2).
            sdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.positiveClicked(2);
                    if (currentOpenDialog != null) currentOpenDialog.dismiss();

                }
            });

            // The Google Drive button also reports positiveClicked(2), the same code as the SD
            // card button.
            googleDriveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.positiveClicked(2);
                    if (currentOpenDialog != null) currentOpenDialog.dismiss();

                }
            });


            // Choosing no import reports neutralClicked(0).
            noImportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.neutralClicked(0);
                    if (currentOpenDialog != null) currentOpenDialog.dismiss();

                }
            });

            emailButton.setVisibility(View.GONE);
            noImportButton.setVisibility(View.VISIBLE);
            customButtonLine.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_warning)
                    .setView(layout);

            // The shown dialog is stored before it is returned, so the button listeners above can
            // dismiss it.
            currentOpenDialog = builder.show();

            return currentOpenDialog;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a single OK dialog with the old database version text. OK calls neutralClicked(null)
     * when a callback was given, so callback may be null.
     */
    public static AlertDialog showOldDBVersionDialog(final Context context, final DortabexDialogInterface callback) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialogfragment_syncfunction, null);
            final TextView tv = (TextView) layout.findViewById(R.id.syncfunction_warning_text);
            tv.setText(context.getString(R.string.sync_text_12));
            builder.setTitle(R.string.title_warning)
                    .setView(layout)
                    .setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {

                            if (callback != null) callback.neutralClicked(null);
                        }
                    });
            return builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the data protection notice with one OK button, which calls neutralClicked(null) if a
     * callback is set. The string resource is parsed as HTML so that its markup is rendered as
     * styled text in the view.
     */
    public static AlertDialog showGDPRDialog(final Context context, final DortabexDialogInterface callback) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialogfragment_syncfunction, null);
            final android.widget.TextView tv = (TextView) layout.findViewById(R.id.syncfunction_warning_text);
            android.text.Spanned spannedText = Html.fromHtml(context.getString(R.string.alert_gdpr));
            tv.setText(spannedText);
            builder.setTitle(R.string.title_warning)
                    .setView(layout)
                    .setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {

                            if (callback != null) callback.neutralClicked(null);
                        }
                    });
            return builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Shows the "newest version needed" notice under the same MainActivity and fragment-tag guard
     * as showSyncFunctionDialog, and returns null when the guard fails. OK calls
     * neutralClicked(null) if a callback is set.
     */
    public static AlertDialog showYouNeedNewestVersionDialog(final Context context, final DortabexDialogInterface callback) {
        try {
            if (context instanceof MainActivity) {
                if (((MainActivity) context).currentFragmentTag.equalsIgnoreCase("TabSynchronizationFragment") == false) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = LayoutInflater.from(context);
                View layout = inflater.inflate(R.layout.dialogfragment_syncfunction, null);
                final TextView tv = (TextView) layout.findViewById(R.id.syncfunction_warning_text);
                tv.setText(context.getString(R.string.sync_text_13));
                builder.setTitle(R.string.title_warning)
                        .setView(layout)
                        .setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int id) {

                                if (callback != null) callback.neutralClicked(null);
                            }
                        });
                return builder.show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the "showSyncedMDD" preference as a one-shot skip switch. When it is false or unset,
     * the call only stores true and shows nothing. When it is true, the call shows the success
     * message, asks the report list to refresh, handles a pending company data conflict and
     * renames the current ".mdd" diary to ".bb2". showWrongFileVersionDialog stores false, so the
     * next call after it is skipped.
     */
    public static void showThatBaseDataWasSynched(Activity context, boolean showSomewhere) {
        boolean showedMessageOnce = SharedPreference.getInstance().getBooleanPreference("showSyncedMDD");
        if (showedMessageOnce) {
            try {
                AppMsg.makeText(context, R.string.msg_downloaded_file_successfully_mdd, AppMsg.STYLE_INFO).show();
                try {
                    Intent intent = new Intent("updateReportListUI");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
            // If the company data was overwritten, the conflict dialog is built. It is shown only
            // when showSomewhere is true. Both flags are then cleared right away, whether or not
            // the dialog is shown or answered. The dialog callbacks clear them again when the user
            // responds.
            if (SyncModusController.getInstance(context).isCompanyDataOverwritten()) {
                AlertDialog.Builder warningShown = Helper.showBaseDataMergeConflictDialog(context, new DortabexDialogInterface() {
                    public void negativeClicked(Object result) {
                        SyncModusController.getInstance(context).setCompanyDataOverwritten(false);
                        SyncModusController.getInstance(context).setCompanyValuesChanged(false);
                    }

                    public void positiveClicked(Object result) {
                        SyncModusController.getInstance(context).setCompanyDataOverwritten(false);
                        SyncModusController.getInstance(context).setCompanyValuesChanged(false);
                    }

                    public void neutralClicked(Object result) {
                        SyncModusController.getInstance(context).setCompanyDataOverwritten(false);
                        SyncModusController.getInstance(context).setCompanyValuesChanged(false);
                    }

                    ;
                });
                if (showSomewhere) {
                    try {
                        // The builder may be null if building failed; the resulting exception is
                        // caught here along with any show failure.
                        warningShown.show();
                    } catch (Exception ex) {
                    }
                }
                SyncModusController.getInstance(context).setCompanyDataOverwritten(false);
                SyncModusController.getInstance(context).setCompanyValuesChanged(false);
            }
            String originalname = AppContext.getInstance().getCurrentBuildersDiaryFileName();
            String originaldb = SqlManager.getInstance().getDatabaseName();

            //we imported an .mdd, make files bb2
            if (AppContext.getInstance().getCurrentBuildersDiaryFileName().contains(".mdd")) {
                // Both the current file name and the SqlManager database name have every ".mdd"
                // replaced with ".bb2", so later reads and writes use the ".bb2" name. Example:
                // "site.mdd" becomes "site.bb2".
                AppContext.getInstance().setCurrentBuildersDiaryFileName(AppContext.getInstance().getCurrentBuildersDiaryFileName().replace(".mdd", ".bb2"));
                SqlManager.getInstance().setDatabaseName(SqlManager.getInstance().getDatabaseName().replace(".mdd", ".bb2"));
            }
        } else {
            SharedPreference.getInstance().savePreference("showSyncedMDD", true);
        }

    }

    /**
     * Builds, but does not show, the base data merge conflict dialog; the caller must call show()
     * on the result. OK calls neutralClicked(null) if a callback is set. Returns null when
     * building throws.
     */
    public static AlertDialog.Builder showBaseDataMergeConflictDialog(final Context context, final DortabexDialogInterface callback) {
        AlertDialog.Builder builder = null;
        try {
            builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialogfragment_syncfunction, null);
            final TextView tv = (TextView) layout.findViewById(R.id.syncfunction_warning_text);
            tv.setText(context.getString(R.string.error_basedata_merge_conflict));
            builder.setTitle(R.string.title_warning)
                    .setView(layout)
                    .setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            if (callback != null) callback.neutralClicked(null);
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return builder;
    }

    /**
     * Shows the wrong file version alert for 8000 ms and stores false in "showSyncedMDD", so the
     * next showThatBaseDataWasSynched call only re-arms the flag instead of showing the success
     * message. Failures are swallowed.
     */
    public static void showWrongFileVersionDialog(Activity context) {
        try {
            AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
            AppMsg.makeText(context, context.getString(R.string.msg_wrong_file_version), style).show();
            SharedPreference.getInstance().savePreference("showSyncedMDD", false);
        }catch(Exception ex){}
    }
    /**
     * Shows the same alert as showWrongFileVersionDialog but leaves "showSyncedMDD" untouched.
     */
    public static void showWrongFileVersionDialogAfterImport(Activity context) {
        try {

            AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
            AppMsg.makeText(context, context.getString(R.string.msg_wrong_file_version), style).show();
        }catch(Exception ex){}
    }

    /**
     * Explains that the tapped cloud is not the active one and offers to switch. Yes stores the
     * other cloud in "syncCloud" and recreates the activity, so the context must be an Activity.
     * No just closes the dialog.
     */
    public static void showDisabledDialog(final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.info);
        // An empty "syncCloud" value counts as Dropbox, and any stored value is upper-cased. The
        // checks below compare in lower case, so a value containing "google" in any case selects
        // the Drive branch.
        String currentCloud =
                SharedPreference.getInstance().getStringPreference("syncCloud").isEmpty()?
                "DROPBOX" : SharedPreference.getInstance().getStringPreference("syncCloud").toUpperCase();

         if(currentCloud.toLowerCase().contains("google")) {
             builder.setMessage(R.string.changeActiveCloudInSettingsGDrive);
         } else {
             builder.setMessage(R.string.changeActiveCloudInSettingsDropbox);
         }
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The toggle writes "dropbox" when Drive was active and "google drive" otherwise.
                // Recreating the activity rebuilds its screens, and the cloud buttons are then
                // tinted and tagged from the new value.
                SharedPreference.getInstance().savePreference("syncCloud",
                        currentCloud.toLowerCase().contains("google") ? "dropbox" : "google drive");
                dialog.dismiss();
                ((Activity)context).recreate();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Marks the active cloud button with a black tint and the inactive one with a grey tint and
     * the tag "disabled". An empty "syncCloud" preference counts as Dropbox. Any value other than
     * "dropbox", ignoring case, makes Google Drive active.
     */
    public static void setButtonsBasedOnCurrentCloud(Context context, ImageButton dropboxButton, ImageButton googleDriveButton)
    {
        String currentCloud =
                SharedPreference.getInstance().getStringPreference("syncCloud").isEmpty()?
                        "DROPBOX" : SharedPreference.getInstance().getStringPreference("syncCloud").toUpperCase();


        if(currentCloud.equalsIgnoreCase("dropbox"))
        {

            // Both tags are cleared first, so after the call exactly one of the two buttons
            // carries "disabled".
            dropboxButton.setTag(null);
            googleDriveButton.setTag(null);
            ImageViewCompat.setImageTintList(dropboxButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)));
            ImageViewCompat.setImageTintList(googleDriveButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey)));
            googleDriveButton.setTag("disabled");
        } else {

            dropboxButton.setTag(null);
            googleDriveButton.setTag(null);
            ImageViewCompat.setImageTintList(dropboxButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.grey)));
            ImageViewCompat.setImageTintList(googleDriveButton, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.black)));
            dropboxButton.setTag("disabled");
        }


    }

    /**
     * Same rule as the ImageButton variant, but for text buttons: it tints the drawable at index 0
     * of getCompoundDrawables, which is the left drawable. Each button must have a left drawable,
     * or the setColorFilter call throws.
     */
    public static void setButtonsBasedOnCurrentCloud(Context context, Button dropboxButton, Button googleDriveButton)
    {
        String currentCloud =
                SharedPreference.getInstance().getStringPreference("syncCloud").isEmpty()?
                        "DROPBOX" : SharedPreference.getInstance().getStringPreference("syncCloud").toUpperCase();


        if(currentCloud.equalsIgnoreCase("dropbox"))
        {

            dropboxButton.setTag(null);
            googleDriveButton.setTag(null);
            dropboxButton.getCompoundDrawables()[0].setColorFilter( ContextCompat.getColor(context, R.color.black),PorterDuff.Mode.SRC_ATOP);
            googleDriveButton.getCompoundDrawables()[0].setColorFilter( ContextCompat.getColor(context, R.color.grey),PorterDuff.Mode.SRC_ATOP);
            googleDriveButton.setTag("disabled");
        } else {

            dropboxButton.setTag(null);
            googleDriveButton.setTag(null);
            dropboxButton.getCompoundDrawables()[0].setColorFilter( ContextCompat.getColor(context, R.color.grey),PorterDuff.Mode.SRC_ATOP);
            googleDriveButton.getCompoundDrawables()[0].setColorFilter( ContextCompat.getColor(context, R.color.black),PorterDuff.Mode.SRC_ATOP);
            dropboxButton.setTag("disabled");
        }


    }

    /**
     * Lets the user choose between entry export and import/export for one entry file. On OK it
     * passes SYNC_MODI_ENTRY_EXPORT to neutralClicked when the first radio button is checked,
     * otherwise SYNC_MODI_IMPORT_EXPORT. Like showSelectWhatToSyncDialog, it needs a MainActivity
     * context and returns null for a null file name.
     */
    public static AlertDialog showSelectSyncDialog(final Context context, final String buildersEntryFileName, final DortabexDialogInterface callback) {

        try {
            ((MainActivity) context).stopRefreshAnimation();
            if (buildersEntryFileName == null) return null;

            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.dialogfragment_syncsettings, null);

            final RadioButton radioBtn1 = (RadioButton) layout.findViewById(R.id.sync_settings_radiobtn1);
            final RadioButton radioBtn2 = (RadioButton) layout.findViewById(R.id.sync_settings_radiobtn2);
            // A stored mode that is set (not -1) and is not entry export preselects the second
            // button. An unset mode or entry export preselects the first, so new files default to
            // entry export.
            if (SyncModusController.getInstance(context).getSyncModi(buildersEntryFileName) != -1 && SyncModusController.getInstance(context).getSyncModi(buildersEntryFileName) != SyncModusController.SYNC_MODI_ENTRY_EXPORT) {
                radioBtn1.setChecked(false);
                radioBtn2.setChecked(true);
            } else {
                radioBtn1.setChecked(true);
                radioBtn2.setChecked(false);
            }
            RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.sync_settings_radiogroup);
            // The listener only logs each change. The choice is read from the buttons when OK is
            // pressed.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    if (id == R.id.sync_settings_radiobtn1) {
                        Log.i(TAG, "Change to entry export for buildersentryid: " + buildersEntryFileName);
                    } else {
                        Log.i(TAG, "Change to import export for buildersentryid: " + buildersEntryFileName);
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.title_sync)
                    .setView(layout)
                    .setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int id) {
                            int result = SyncModusController.SYNC_MODI_IMPORT_EXPORT;
                            if (radioBtn1.isChecked()) {
                                result = SyncModusController.SYNC_MODI_ENTRY_EXPORT;
                            }
                            callback.neutralClicked(result);
                        }
                    });
            return builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Formats a date as a local-time ISO-like stamp such as "…T14:05:09". The timezoneIndependent
     * flag uses dashes in the time part instead, giving "…T14-05-09", which avoids colons in the
     * name. withBedExtension appends ".bed". If formatting throws, the stamp stays null, and the
     * method returns null when no extension is requested.
     */
    public static String createDBSyncName(Date date, boolean timezoneIndependent, boolean withBedExtension) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if (timezoneIndependent) formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");

        String filler = null;
        try {
            filler = formatter.format(date);
        } catch (Exception ex) {

        }
        return !withBedExtension ? filler : filler + ".bed";
    }

    /**
     * Parses a "yyyy-MM-dd'T'HH:mm:ss" string in the default time zone and returns epoch
     * milliseconds. It returns -1 when parsing fails.
     */
    public static long getTimeStampFromDateString(String date) {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long timeStamp = -1;

        try {
            Date date1 = sdformat.parse(date);
            if (date1 != null) {
                timeStamp = date1.getTime();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * Decides whether a cloud file changed since the last check by comparing its last-modified
     * time with the ISO string stored under "LASTMODIFIED-" plus the file name, and stores the new
     * time on each comparison. The result defaults to true. It stays true when either value is
     * null, on the first check when the stored string is empty, and when an exception occurs; in
     * the exception case the stored value is cleared.
     */
    public static boolean isFileOnCloudModified(BuildersDiaryFile file) {
        boolean cloudFileHasChanged = true;
        try {
            //1: get last modified of the cloud file
            Date lastModifiedDate = file.getLastModified();

            //2: get last saved value of file
            String lastStoredModifiedDate = SharedPreference.getInstance().getStringPreference("LASTMODIFIED-" + file.getFileName());

            if (lastStoredModifiedDate != null && lastModifiedDate != null) {
                DateTimeFormatter fmt = ISODateTimeFormat.dateTime();

                DateTime lastModified = new DateTime(lastModifiedDate);


                // An empty stored value means this file was never recorded. The current time is
                // saved and the file counts as changed.
                if (lastStoredModifiedDate.length() == 0) {
                    SharedPreference.getInstance().savePreference("LASTMODIFIED-" + file.getFileName(), fmt.print(lastModified));
                } else {
                    DateTime lastStored = fmt.parseDateTime(lastStoredModifiedDate);
                    boolean afterLast = false;
                    // Only a strictly later cloud time counts as a change. An equal time returns
                    // false, and the stored value is refreshed either way.
                    if (lastStored == null || lastModified.isAfter(lastStored)) {
                        afterLast = true;
                    }
                    SharedPreference.getInstance().savePreference("LASTMODIFIED-" + file.getFileName(), fmt.print(lastModified));
                    cloudFileHasChanged = afterLast;
                }
            }
        } catch (Exception ex) {
            // Clearing the stored value means a later call for this file again returns true.
            SharedPreference.getInstance().savePreference("LASTMODIFIED-" + file.getFileName(), null);
        }
        return cloudFileHasChanged;
    }


    /**
     * Builds a report label as "summary-userId". A draft marker in any supported language is moved
     * to the end as the localized draft word. Example: summary "Wall (Draft)" and user "AB" give
     * "Wall-AB " plus the draft string; "Wall" gives "Wall-AB". An empty or null user ID returns
     * the summary unchanged, and an empty or null summary returns the user ID.
     */
    public static String getUserReportString(Context ctx, String userId, String summary)
    {
        if(userId == null || userId.length() == 0) return summary;
        if(summary == null || summary.length() == 0) return userId;
        else {
            if (hasDraftTextInAnyLanguage(summary)) {
                // partOfDraftInText is non-null here because hasDraftTextInAnyLanguage just
                // confirmed a marker. Calling replace with null would throw.
                String text = summary.replace(partOfDraftInText(summary), "").trim();
                return text + "-" + userId + " " + ctx.getString(R.string.draft);
            } else {
                return summary.trim() + "-" + userId;
            }
        }
    }


    /**
     * Reads the diary name stored in the "meta" table of the given database file. It switches
     * SqlManager and AppContext to the file for the query and afterwards sets them back. The value
     * in column 1 of a row whose column 0 equals "database", ignoring case, is used. The last
     * non-empty match wins. Without such a row, the current diary file name is returned.
     */
    public static String getCurrentFileNameFromMdd(File file)
    {
        String currentFileName = AppContext.getInstance().getCurrentBuildersDiaryFileName();
        String oldDataBase = SqlManager.getInstance().getDatabaseName();
        // The raw "meta" query runs against whatever database SqlManager names, so the file must
        // be selected before the query and the old name restored after it.
        SqlManager.getInstance().setDatabaseName(file.getName());
        AppContext.getInstance().setCurrentBuildersDiaryFileName(file.getName());
        Cursor metaCursor = SqlManager.getInstance().getRawQueryAsCursor("meta");
        if (metaCursor != null) {
            if (metaCursor.moveToFirst()) {
                do {
                    if (metaCursor.getString(0).equalsIgnoreCase("database")) {
                        if (metaCursor.getString(1) != null && !metaCursor.getString(1).equalsIgnoreCase("")) {
                                currentFileName = metaCursor.getString(1);
                        }
                    }
                } while (metaCursor.moveToNext());
            }
            metaCursor.close();
        }
        SqlManager.getInstance().setDatabaseName(oldDataBase);
        AppContext.getInstance().setCurrentBuildersDiaryFileName(oldDataBase);
        return currentFileName;
    }



    /**
     * Checks for the English, German or Spanish draft marker, each including the parentheses.
     * Calling it with null throws.
     */
    public static boolean hasDraftTextInAnyLanguage(String value)
    {
        if(value.contains("(Draft)") || value.contains("(Entwurf)") || value.contains("(Esbozo)"))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the first draft marker found, checked in the order English, German, Spanish, or null
     * when there is none. Callers should check hasDraftTextInAnyLanguage first.
     */
    public static String partOfDraftInText(String value)
    {
        String text = (value.contains("(Draft)") ? "(Draft)" : null);

        if(text == null)
        {
            text = (value.contains("(Entwurf)") ? "(Entwurf)" : null);
        }
        if(text == null)
        {
            text = (value.contains("(Esbozo)") ? "(Esbozo)" : null);
        }
        return text;
    }
}
