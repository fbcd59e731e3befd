/*
 * Builds an email export for selected builder report entries: renders them to one HTML report,
 * writes each report photo of types 1 to 5 as a JPEG and the HTML as a file into a "bauskripttemp"
 * folder on external storage, and collects FileProvider URIs for these files as attachments. The
 * returned BuilderReportExportData carries the attachments, email text and subject, plus a success
 * flag that a failed photo or HTML write clears while the export goes on. A screen-dim wake lock
 * is held while the task runs, and isRunning is true from the start of doInBackground until
 * onPostExecute.
 */
package de.dortabex.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;

import androidx.core.content.FileProvider;

import de.dortabex.R;
import de.dortabex.activities.BaseActivity;
import de.dortabex.logging.L;
import de.dortabex.models.BuilderReportExportData;
import de.dortabex.models.HtmlExporter;
import de.dortabex.models.ReportPhoto;
import de.dortabex.persistence.SqlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ExportBuilderReportsTask extends AsyncTask<Void, Void, BuilderReportExportData> {
    private final String TAG = this.getClass().getSimpleName();

    private TaskFragment.TaskCallbacks callbacks;
    private Context context;
    private int taskId;
    private ArrayList<Integer> builderReportEntryIds;
    private PowerManager.WakeLock wakeLock;
    private boolean isRunning;

    public ExportBuilderReportsTask(TaskFragment.TaskCallbacks callbacks, int taskId, Context context, ArrayList<Integer> builderReportEntryIds) {
        this.callbacks = callbacks;
        this.taskId = taskId;
        this.context = context;
        this.builderReportEntryIds = builderReportEntryIds;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,  TAG);
        isRunning = false;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onPreExecute() {
        wakeLock.acquire();
        if (callbacks != null) {
            callbacks.onPreExecute();
        }
    }

    @Override
    protected BuilderReportExportData doInBackground(Void... params) {
        isRunning = true;

        BuilderReportExportData data = new BuilderReportExportData();
        // Success starts true and is only ever cleared, so a single failed file marks the whole
        // export unsuccessful.
        data.setSuccess(true);

        ArrayList<Uri> attachments = new ArrayList<Uri>();

        String diaryTitle = SqlManager.getInstance().getBuildersDiaryTitle();
        // The HTML is rendered once for all selected entries together, before the photos are
        // processed.
        String htmlReport = new HtmlExporter(context, builderReportEntryIds).getHtml(false);

        ArrayList<String> reportNumbers = new ArrayList<String>();

        for (Integer builderId : builderReportEntryIds) {
            int counterEffort = 0;
            int counterDeficiency = 0;
            int counterObstructions = 0;
            int counterConstructionMeasures = 0;
            int counterMaterials = 0;

            String reportNumber = SqlManager.getInstance().getBuildersEntryNumber(builderId);
            // The part from the first "(" on is cut off together with the character before it,
            // e.g. "12 (A)" gives pos 3 and becomes "12"; with pos 0 or no parenthesis the number
            // stays unchanged.
            int pos = reportNumber.indexOf("(");
            if (pos > 0)
                reportNumber = reportNumber.substring(0, pos - 1);

            reportNumbers.add(reportNumber);

            // Counters are kept per report and per photo type, so numbering restarts at 1 for each
            // report. Types other than 1 to 5 have no file name and are not attached.
            for (ReportPhoto photo : SqlManager.getInstance().getAllReportPhotos(builderId, true)) {
                String fileName = "";

                // Each type yields a name such as builderreport_12_effortstate_1.jpg, with the
                // parts taken from localized string resources, the report number and the per-type
                // counter.
                if (photo.getType() == 1) {
                    counterEffort++;
                    fileName = context.getString(R.string.builderreport) + "_" + reportNumber
                            + "_" + context.getString(R.string.effortstate) + "_" + String.valueOf(counterEffort) + ".jpg";
                }

                if (photo.getType() == 2) {
                    counterDeficiency++;
                    fileName = context.getString(R.string.builderreport) + "_" + reportNumber
                            + "_" + context.getString(R.string.export_html_deficiency_title) + "_" + String.valueOf(counterDeficiency) + ".jpg";
                }

                if (photo.getType() == 3) {
                    counterObstructions++;
                    fileName = context.getString(R.string.builderreport) + "_" + reportNumber
                            + "_" + context.getString(R.string.export_html_obstructions_title) + "_" + String.valueOf(counterObstructions) + ".jpg";
                }

                if (photo.getType() == 4) {
                    counterConstructionMeasures++;
                    fileName = context.getString(R.string.builderreport) + "_" + reportNumber
                            + "_" + context.getString(R.string.export_html_constructionmeasures_title) + "_" + String.valueOf(counterConstructionMeasures) + ".jpg";
                }

                if (photo.getType() == 5) {
                    counterMaterials++;
                    fileName = context.getString(R.string.builderreport) + "_" + reportNumber
                            + "_" + context.getString(R.string.export_html_materials_title) + "_" + String.valueOf(counterMaterials) + ".jpg";
                }

                if (fileName.isEmpty())
                    continue;

                // Bild in Sd-Card Speichern und File erstellen
                Uri uri = getImageUri(photo.getImage(), fileName);
                // getImageUri returns null when no file was written; such photos are left out and
                // the export is marked unsuccessful.
                if (uri != null)
                    attachments.add(uri);
                else
                    data.setSuccess(false);
            }
        }

        // Sorting is by string, so "10" comes before "9".
        Collections.sort(reportNumbers);

        String reportNumbersForFileTitle = "";
        String reportNumbersForEmail = "";
        // The counter starts at 1 and ends at count + 1, so only the first five sorted numbers go
        // into the file title; with seven numbers it ends at 8, passes the check below and the
        // title gets the extra suffix.
        int addedReportNumbers = 1;

        for (String reportNumber : reportNumbers) {
            reportNumbersForEmail += reportNumber + " ";
            if (addedReportNumbers < 6)
                reportNumbersForFileTitle += reportNumber + " ";
            addedReportNumbers++;
        }

        reportNumbersForFileTitle = reportNumbersForFileTitle.trim();
        reportNumbersForEmail = reportNumbersForEmail.trim();

        if (addedReportNumbers > 6) {
            reportNumbersForFileTitle += context.getResources().getString(
                    R.string.export_html_filename_add);
        }

        // The export_email_message format receives all report numbers first and the diary title
        // second.
        String emailText = String.format(context.getResources().getString(R.string.export_email_message), reportNumbersForEmail,
                diaryTitle);

        //region HTML Report in Temp-Dir schreiben
        String tempDirPath = BaseActivity.getExternalStorage() + File.separator + "bauskripttemp" + File.separator;
        // The base directory is created with mkdir, one level only; if it cannot be created the
        // task returns at once with success false and no attachments, email text or subject set.
        File tempDir = new File(tempDirPath);

        if (!tempDir.exists()) {
            boolean success = tempDir.mkdir();
            if (!success) {
                data.setSuccess(false);
                L.e("Could not create temp dir bauskripttemp/");
                return data;
            }
        }

        // Datei-Name mit "_" statt Leerzeichen
        String fileName = (tempDirPath + diaryTitle + "-" + context.getString(R.string.builderreport) + "-" + reportNumbersForFileTitle + ".html");
        // Every space in the whole path is replaced, including any in the directory part and the
        // diary title.
        fileName = fileName.replace(" ", "_");

        // A failed HTML write only clears the success flag; the file is still offered as an
        // attachment below.
        if (!writeHtmlToTempFile(fileName, htmlReport))
            data.setSuccess(false);

        // HTML-File zu attachments adden
        File file = new File(fileName);

        Uri uri = null;
        try {
            // The authority is the package name followed by ".de.dortabex.provider"; a
            // NullPointerException from the lookup leaves the HTML out of the attachments and
            // marks the export unsuccessful.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".de.dortabex.provider", file);
            attachments.add(uri);
        } catch (NullPointerException e) {
            data.setSuccess(false);
        }
        //endregion

        data.setAttachments(attachments);
        data.setEmailText(emailText);
        data.setEmailSubject(context.getString(R.string.export_email_subject) + " " + diaryTitle);

        return data;
    }

    @Override
    protected void onCancelled() {
        wakeLock.release();
        if (callbacks != null) {
            callbacks.onCancelled();
        }
    }

    @Override
    protected void onPostExecute(BuilderReportExportData data) {
        isRunning = false;
        wakeLock.release();
        callbacks.onPostExecute(taskId, data);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the temp folder, replacing any file of the
     * same name, and returns a FileProvider URI for it. Returns null when compress reports failure
     * or any exception occurs; the return inside the try still runs the finally block, so the
     * stream is closed either way.
     */
    private Uri getImageUri(Bitmap bitmapImage, String filename) {
        Uri uri = null;

        File tempDir = new File(BaseActivity.getExternalStorage() + File.separator + "bauskripttemp");

        if (!tempDir.exists()) {
            // The result of mkdirs is not checked; a folder that could not be made shows up as an
            // exception when the stream is opened, giving null.
            tempDir.mkdirs();
        }

        FileOutputStream fileOutputStream = null;
        try {

            String file_path = tempDir.getAbsolutePath() + File.separator + filename;
            fileOutputStream = new FileOutputStream(file_path);
            // Writes compressed image to output stream.
            // Needs to specify image format, quality, and output stream
            if (!bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream))
                return null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Close output stream
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Throwable ignore) {
            }
        }

        File f = new File(tempDir.getAbsolutePath() + File.separator + filename);
        // The URI is created only if the file exists after writing.
        if (f.isFile()) {
            // File exist, uri kann zurück gegeben werden zum attachen
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".de.dortabex.provider", f);
        }

        return uri;
    }

    /**
     * Writes the HTML over the file at path using the platform default charset and returns false
     * only if opening or writing the stream fails; an error from createNewFile is printed and the
     * write is still tried.
     */
    private boolean writeHtmlToTempFile(String path, String html) {
        File file = new File(path);
        // erzeuge Datei wenn nicht vorhanden
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(html.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Close output stream
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

}
