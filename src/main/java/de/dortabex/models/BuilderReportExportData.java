/*
 * Holds the result of preparing a builder report for sending by email: the attachment URIs, the
 * subject, the body text and a success flag. It does no work of its own; the fields are read and
 * written only through the getters and setters.
 */
package de.dortabex.models;

import android.net.Uri;

import java.util.ArrayList;

public class BuilderReportExportData {

    private ArrayList<Uri> attachments;
    private String emailSubject;
    private String emailText;
    private boolean success;

    public BuilderReportExportData() {
    }

    /**
     * Sets the subject to an empty string, while the no-argument constructor leaves the subject,
     * like every other reference field, null.
     */
    public BuilderReportExportData(ArrayList<Uri> attachments, String emailText, boolean success) {
        this.attachments = attachments;
        this.emailSubject = "";
        this.emailText = emailText;
        this.success = success;
    }

    public ArrayList<Uri> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<Uri> attachments) {
        this.attachments = attachments;
    }

    public String getEmailText() {
        return emailText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }
}
