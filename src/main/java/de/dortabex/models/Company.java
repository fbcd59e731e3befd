/*
 * Holds one row of the company table as a value object that can be written to an Android Parcel
 * and listed in an easy dialog as an EDObject. SqlManager.getCompany fills it from the columns
 * firstname, plz, company and so on, and saveCompany writes the same fields back. The id and
 * category can only be set through a constructor; the other texts have setters. writeToParcel and
 * readFromParcel must handle the fields in the same order, because a Parcel carries values without
 * names. toString builds the displayed text through CompanyOutputFormat, chosen by the category.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.ui.easydialog.EDObject;

/**
 * A person (category 1) or a company or trade (category 2) from the company table. As an easy
 * dialog item its id is the value and the formatted company string the displayed text.
 */
public class Company implements Parcelable, EDObject {

    /**
     * Android looks up this static field by the name CREATOR to rebuild a Company from a Parcel;
     * newArray only allocates, so its slots stay null.
     */
    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        public Company[] newArray(int size) {
            return new Company[size];
        }
    };
    /**
     * Row id in the company table; -1 makes SqlManager.saveCompany insert a new row, and the
     * sample company carries it too.
     */
    private int id;
    /**
     * 1 formats the company as a person in toString; any other value, including 0 read from a NULL
     * column, takes the company format.
     */
    private int category;
    private String type;
    private String firstName;
    private String lastName;
    private String companyName;
    private String street;
    private String zipCode;
    private String city;
    private String telephone;
    private String telefax;
    private String mobile;
    private String email;
    /**
     * Sort position; SqlManager.getCompany uses 1 when the table of an older file has no pos
     * column.
     */
    private int pos;

    /**
     * Used by CREATOR; it reads the fields in the order writeToParcel wrote them.
     */
    public Company(Parcel in) {
        readFromParcel(in);
    }

    public Company(int id, int category, String type, String firstName, String lastName,
                   String companyName, String street, String zipCode, String city,
                   String telephone, String telefax, String mobile, String email, int pos) {
        this.id = id;
        this.category = category;
        this.type = type;
        this.firstName = firstName;
        this.lastName = lastName;
        this.companyName = companyName;
        this.street = street;
        this.zipCode = zipCode;
        this.city = city;
        this.telephone = telephone;
        this.telefax = telefax;
        this.mobile = mobile;
        this.email = email;
        this.pos = pos;
    }

    /**
     * The example shown in the company output format preview.
     */
    public static Company getSampleCompany() {
        // Id -1 marks it as not stored, and category 2 makes toString use the company format for
        // the preview.
        return new Company(-1, 2, "Rohbau", "Max", "Mustermann", "Musterbau GmbH",
                "Musterstraße 1", "12345", "Musterstadt", "01234 56789", "01234 56780",
                "0170 1234567", "info@musterbau.de", 1);
    }

    public int getId() {
        return id;
    }

    public int getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTelefax() {
        return telefax;
    }

    public void setTelefax(String telefax) {
        this.telefax = telefax;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getPos() {
        return pos;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the layout of the parcel: readFromParcel reads the same sequence, so a new
        // field has to be added at the same place in both methods or every later field is read
        // shifted.
        out.writeInt(id);
        out.writeInt(category);
        out.writeString(type);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(companyName);
        out.writeString(street);
        out.writeString(zipCode);
        out.writeString(city);
        out.writeString(telephone);
        out.writeString(telefax);
        out.writeString(mobile);
        out.writeString(email);
        out.writeInt(pos);
    }

    private void readFromParcel(Parcel in) {
        id = in.readInt();
        category = in.readInt();
        type = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        companyName = in.readString();
        street = in.readString();
        zipCode = in.readString();
        city = in.readString();
        telephone = in.readString();
        telefax = in.readString();
        mobile = in.readString();
        email = in.readString();
        pos = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public Object getValue() {
        // The id, boxed as Integer, is the value the easy dialog reports for a selected company.
        return getId();
    }

    /**
     * Persons are formatted with the person output format, everything else with the company one.
     */
    @Override
    public String toString() {
        return CompanyOutputFormat.getCompanyString(this, category == 1
                ? CompanyOutputFormat.CompanyOutputFormatType.TYPE_PERSON
                : CompanyOutputFormat.CompanyOutputFormatType.TYPE_COMPANY);
    }

    @Override
    public boolean isSelected() {
        // A company is never shown as preselected in the easy dialog.
        return false;
    }

}
