/*
 * Carries one telephone notice between SqlManager and the screens; getReportTelephoneNotices fills
 * it and saveReportTelephoneNotice inserts it for id -1, otherwise updates it.
 */
package de.dortabex.models;

import java.util.Date;

/**
 * One telephone notice of a builders entry (table entry_telephone_notice). Only the time of day
 * of the date is used.
 */
public class ReportTelephoneNotice {
    private int id;
    private int buildersEntryId;
    private String description;
    private Company company;
    /**
     * Stored as a full date and time text, so the date part is kept even though only the time is
     * shown; null is stored as NULL.
     */
    private Date date;
    /**
     * Sort key among the notices of the entry; lists are ordered by pos, then id.
     */
    private int pos;

    public ReportTelephoneNotice(int id, int buildersEntryId, String description, Company company,
                                 Date date, int pos) {
        this.id = id;
        this.buildersEntryId = buildersEntryId;
        this.description = description;
        this.company = company;
        this.date = date;
        this.pos = pos;
    }

    public int getId() {
        return id;
    }

    public int getBuildersEntryId() {
        return buildersEntryId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getPos() {
        return pos;
    }

}
