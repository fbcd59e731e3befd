/*
 * Carries one acceptance between SqlManager and the screens: getReportAcceptances builds it from
 * entry_progress rows of type 3, and saveReportAcceptance writes it back with a NULL date. An id
 * of -1 makes that save insert a new row.
 */
package de.dortabex.models;

/**
 * One acceptance of a builders entry (table entry_progress, type 3). Acceptances have no date.
 */
public class ReportAcceptance {
    private int id;
    private int buildersEntryId;
    /**
     * Null when the row has no company; saving then writes company_id as NULL.
     */
    private Company company;
    private String description;
    private String roomname;
    private String roombookNumber;
    /**
     * Sort key among the acceptances of the entry; lists are ordered by pos, then id.
     */
    private int pos;

    public ReportAcceptance(int id, int buildersEntryId, Company company, String description,
                            String roomname, String roombookNumber, int pos) {
        this.id = id;
        this.buildersEntryId = buildersEntryId;
        this.company = company;
        this.description = description;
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
