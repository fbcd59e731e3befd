/*
 * Carries one concern row between SqlManager and the screens; getReportConcerns fills it and
 * saveReportConcern inserts it for id -1, otherwise updates it.
 */
package de.dortabex.models;

/**
 * One concern row of a builders entry (table entry_concern).
 */
public class ReportConcern {
    private int id;
    private int buildersEntryId;
    /**
     * Null when no company is linked; company_id is then stored as NULL.
     */
    private Company company;
    private String description;
    private int pos;

    public ReportConcern(int id, int buildersEntryId, Company company, String description, int pos) {
        this.id = id;
        this.buildersEntryId = buildersEntryId;
        this.company = company;
        this.description = description;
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

    public int getPos() {
        return pos;
    }

}
