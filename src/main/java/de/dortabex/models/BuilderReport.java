package de.dortabex.models;

/**
 * One builders entry (a row of the entry table) as the report list and the export see it.
 */
public class BuilderReport {
    private int id;
    private String number;
    private int locked;

    public BuilderReport(int id, String number, int locked) {
        this.id = id;
        this.number = number;
        this.locked = locked;
    }

    public int getId() {
        return id;
    }

    /**
     * The number including the draft marker, e.g. "012b (Draft)".
     */
    public String getNumber() {
        return number;
    }

    public int getLocked() {
        return locked;
    }

}
