/*
 * Carries one obstruction between SqlManager and the screens: getReportObstructions builds it from
 * entry_progress rows of type 2, and saveReportObstruction writes it back, inserting for id -1.
 */
package de.dortabex.models;

import java.util.Date;

/**
 * One obstruction of a builders entry (table entry_progress, type 2). The date is the "abolition until" date.
 */
public class ReportObstruction {
    private int id;
    private int buildersEntryId;
    private Company company;
    private String description;
    /**
     * Null when no date is set; saving stores NULL, and a stored value any accepted format cannot
     * read also comes back as null.
     */
    private Date date;
    private String roomname;
    private String roombookNumber;
    /**
     * Sort key among the obstructions of the entry; lists are ordered by pos, then id.
     */
    private int pos;

    public ReportObstruction(int id, int buildersEntryId, Company company, String description, Date date,
                             String roomname, String roombookNumber, int pos) {
        this.id = id;
        this.buildersEntryId = buildersEntryId;
        this.company = company;
        this.description = description;
        this.date = date;
        this.roomname = roomname;
        this.roombookNumber = roombookNumber;
        this.pos = pos;
    }

    public int getId() {
        return id;
    }

    public int getBuildersEntryId() {
        return buildersEntryId;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getRoomname() {
        return roomname;
    }

    public String getRoombookNumber() {
        return roombookNumber;
    }

    public int getPos() {
        return pos;
    }

}
