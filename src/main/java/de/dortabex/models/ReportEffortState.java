/*
 * Groups the effort state of a builders entry: a text, a list of photos, an optional audio
 * recording and an image count. It is a plain holder with no parceling. Both constructors keep the
 * given list by reference rather than copying it.
 */
package de.dortabex.models;

import java.util.ArrayList;

public class ReportEffortState {
    private int buildesEntryId;
    private String effortStateText;
    private int image_cnt;

    /**
     * Leaves audio null and image_cnt at 0.
     */
    public ReportEffortState(int buildesEntryId, String effortStateText, ArrayList<ReportPhoto> photos) {
        this.buildesEntryId = buildesEntryId;
        this.effortStateText = effortStateText;
        this.photos = photos;
    }

    /**
     * image_cnt is not an argument here either, so it stays at 0 until setImage_cnt is called.
     */
    public ReportEffortState(int buildesEntryId, String effortStateText, ArrayList<ReportPhoto> photos, ReportAudio audio) {
        this.buildesEntryId = buildesEntryId;
        this.effortStateText = effortStateText;
        this.photos = photos;
        this.audio = audio;
    }

    private ArrayList<ReportPhoto> photos;
    private ReportAudio audio;

    public int getBuildesEntryId() {
        return buildesEntryId;
    }

    public void setBuildesEntryId(int buildesEntryId) {
        this.buildesEntryId = buildesEntryId;
    }

    public String getEffortStateText() {
        return effortStateText;
    }

    public void setEffortStateText(String effortStateText) {
        this.effortStateText = effortStateText;
    }

    /**
     * Returns the stored list itself, so edits by the caller show up in this object.
     */
    public ArrayList<ReportPhoto> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<ReportPhoto> photos) {
        this.photos = photos;
    }

    public int getImage_cnt() {
        return image_cnt;
    }

    public void setImage_cnt(int image_cnt) {
        this.image_cnt = image_cnt;
    }

    public ReportAudio getAudio() {
        return audio;
    }

    public void setAudio(ReportAudio audio) {
        this.audio = audio;
    }
}
