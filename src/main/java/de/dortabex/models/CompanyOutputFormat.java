/*
 * Maps a small integer code (0 to 11) to one field of a Company and builds display strings from
 * those codes. Each instance pairs a localized label with its code, serves as a spinner entry and
 * can be passed through a Parcel. Shared preferences store which code fills each slot of a person
 * or company line and whether a slot is shown in brackets. getCompanyString and
 * getSampleCompanyString read those slots in a fixed order, look up each field through
 * getCompanyField and join the non-empty results with spaces.
 */
package de.dortabex.models;

import android.os.Parcel;
import android.os.Parcelable;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.easydialog.EDObject;

import java.util.ArrayList;
import java.util.List;

public class CompanyOutputFormat implements EDObject, android.os.Parcelable {

    /**
     * COMPANY OUTPUT FORMAT, FORMAT VALUE OVERVIEW:
     * OUTPUT_FORMAT_* :
     * 0 => Leerer Eintrag
     * 1 => Art
     * 2 => Vorname
     * 3 => Nachname
     * 4 => Firma
     * 5 => Strasse
     * 6 => PLZ
     * 7 => Ort
     * 8 => Telefon
     * 9 => Fax
     * 10 => Mobil
     * 11 => EMail
     */

    private String text;
    /**
     * The format code; getValue and getFormatValue both return it, the first one boxed as an
     * Integer.
     */
    private int value;

    /**
     * Chooses the layout: TYPE_PERSON uses four preference slots, TYPE_COMPANY three.
     */
    public enum CompanyOutputFormatType {
        TYPE_PERSON, TYPE_COMPANY;
    }

    public CompanyOutputFormat(String text, int value) {
        this.text = text;
        this.value = value;
    }

    /**
     * Gets text
     *
     * @return the text
     */
    public String getText() {
        return this.text;
    }

    /**
     * Sets text
     *
     * @param text the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Gets value
     *
     * @return the value
     */
    public int getFormatValue() {
        return this.value;
    }

    /**
     * Sets value
     *
     * @param value the value to set
     */
    public void setFormatValue(int value) {
        this.value = value;
    }

    /**
     * Fills and gets list of company output formatting types and values for use in Spinners.
     *
     * @return List<EDObject> list of EDObjects for entering in a Spinner.
     */
    public static List<EDObject> getCompanyOutputFormats() {
        // The list order matches the codes 0 to 11, so the index of an entry equals its value.
        List<EDObject> formats = new ArrayList<EDObject>();
        // Empty entry for default entry
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_empty), 0));
        // Company output formats
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_craft_type), 1));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_firstname), 2));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_lastname), 3));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_company), 4));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_street), 5));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_zipcode), 6));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_city), 7));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_telephone), 8));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_fax), 9));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_mobile), 10));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_email), 11));
        return formats;
    }

    /**
     * Rebuilds the same twelve entries and returns the label whose code matches; for example 7
     * gives the city label. Any code outside 0 to 11 gives an empty string.
     */
    public static String getTextOfValue(int value) {
        List<EDObject> formats = new ArrayList<EDObject>();
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_empty), 0));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_craft_type), 1));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_firstname), 2));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_lastname), 3));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_company), 4));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_street), 5));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_zipcode), 6));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_city), 7));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_telephone), 8));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_fax), 9));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_mobile), 10));
        formats.add(new CompanyOutputFormat(AppContext.getContext().getString(R.string.company_format_email), 11));
        for (EDObject obj : formats) {
            // getValue returns a boxed Integer, so the cast unboxes it before the numeric compare.
            if ((int) obj.getValue() == value) {
                return obj.toString();
            }
        }
        return "";
    }

    /**
     * Returns flag, if object is selected on default.
     *
     * @return boolean Flag, if object is selected on default.
     */
    public boolean isSelected() {
        // The entry counts as selected by default only when its label equals the empty-entry
        // label; the check compares text, not the code.
        if (this.getText().equals(AppContext.getContext().getString(R.string.company_format_empty))) {
            return true;
        }
        return false;
    }

    /**
     * toString() override returns only the text.
     *
     * @return String
     */
    @Override
    public String toString() {
        return getText();
    }

    /**
     * Gets value of this selected EDObject.
     *
     * @return object Value of this EDObject
     */
    public Object getValue() {
        return value;
    }

    /**
     * Stores the chosen code under a key such as "person.text0" or the 0/1 bracket flag under a
     * key such as "person.text2.showbrackets".
     */
    public static void saveCompanyOutputFormat(String preferenceKey, int value) {
        SharedPreference.getInstance().savePreference(preferenceKey, value);
    }

    public static int getCompanyOutputFormat(String preferenceKey) {
        return SharedPreference.getInstance().getPreference(preferenceKey);
    }

    /**
     * Returns the Company value for a code. Code 0, the empty entry, and any code outside 1 to 11
     * both fall to the default and give an empty string, so an unused slot adds nothing to the
     * line.
     */
    private static String getCompanyField(Company company, int field) {
        switch (field) {
            case 1:
                return company.getType();
            case 2:
                return company.getFirstName();
            case 3:
                return company.getLastName();
            case 4:
                return company.getCompanyName();
            case 5:
                return company.getStreet();
            case 6:
                return company.getZipCode();
            case 7:
                return company.getCity();
            case 8:
                return company.getTelephone();
            case 9:
                return company.getTelefax();
            case 10:
                return company.getMobile();
            case 11:
                return company.getEmail();
            default:
                break;
        }
        return "";
    }

    /**
     * Builds the same string as getCompanyString, but from Company.getSampleCompany(), so the
     * chosen formats can be previewed without a real company.
     */
    public static String getSampleCompanyString(CompanyOutputFormatType type) {
        String companyString = "";
        Company company = Company.getSampleCompany();

        // Person layout: slots text0 and text1 are plain, while text2 and text3 may be wrapped in
        // brackets.
        if (type.equals(CompanyOutputFormatType.TYPE_PERSON)) {
            int format = CompanyOutputFormat.getCompanyOutputFormat("person.text0");
            companyString += getCompanyField(company, format);
            // A space follows only a non-empty field, so an empty slot leaves no double space.
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("person.text1");
            companyString += getCompanyField(company, format);
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("person.text2");
            // A flag value of 1 turns brackets on; any other value leaves them off. The brackets
            // are written even when the field is empty.
            int brackets = CompanyOutputFormat.getCompanyOutputFormat("person.text2.showbrackets");
            if (brackets == 1) companyString += "(";
            companyString += getCompanyField(company, format);
            if (brackets == 1) companyString += ")";
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("person.text3");
            brackets = CompanyOutputFormat.getCompanyOutputFormat("person.text3.showbrackets");
            if (brackets == 1) companyString += "(";
            companyString += getCompanyField(company, format);
            if (brackets == 1) companyString += ")";
            if (!getCompanyField(company, format).equals("")) companyString += " ";
        } else {
            int format = CompanyOutputFormat.getCompanyOutputFormat("company.text0");
            companyString += getCompanyField(company, format);
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("company.text1");
            int brackets = CompanyOutputFormat.getCompanyOutputFormat("company.text1.showbrackets");
            if (brackets == 1) companyString += "(";
            companyString += getCompanyField(company, format);
            if (brackets == 1) companyString += ")";
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("company.text2");
            brackets = CompanyOutputFormat.getCompanyOutputFormat("company.text2.showbrackets");
            if (brackets == 1) companyString += "(";
            companyString += getCompanyField(company, format);
            if (brackets == 1) companyString += ")";
            if (!getCompanyField(company, format).equals("")) companyString += " ";
        }

        // Removes the space left after the last non-empty field.
        companyString = companyString.trim();
        return companyString;
    }

    /**
     * Returns a string of all company fields, which are relevant for the output.
     *
     * @param company the company to return as string
     * @param type    Type of company (person or company) (relevant for the selected company output format)
     * @return String output formatted company names.
     */
    public static String getCompanyString(Company company, CompanyOutputFormatType type) {
        // Gives an empty string for a null company before any preference is read.
        if (company == null) return "";
        String companyString = "";

        // Example: text0=2, text1=3, text2=4 with brackets 1 and text3=0 with brackets 0 give
        // "first last (company) "; trim then yields "first last (company)".
        if (type.equals(CompanyOutputFormatType.TYPE_PERSON)) {
            int format = CompanyOutputFormat.getCompanyOutputFormat("person.text0");
            companyString += getCompanyField(company, format);
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("person.text1");
            companyString += getCompanyField(company, format);
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("person.text2");
            int brackets = CompanyOutputFormat.getCompanyOutputFormat("person.text2.showbrackets");
            if (brackets == 1) companyString += "(";
            companyString += getCompanyField(company, format);
            if (brackets == 1) companyString += ")";
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("person.text3");
            brackets = CompanyOutputFormat.getCompanyOutputFormat("person.text3.showbrackets");
            if (brackets == 1) companyString += "(";
            companyString += getCompanyField(company, format);
            if (brackets == 1) companyString += ")";
            if (!getCompanyField(company, format).equals("")) companyString += " ";
        } else {
            int format = CompanyOutputFormat.getCompanyOutputFormat("company.text0");
            companyString += getCompanyField(company, format);
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("company.text1");
            int brackets = CompanyOutputFormat.getCompanyOutputFormat("company.text1.showbrackets");
            if (brackets == 1) companyString += "(";
            companyString += getCompanyField(company, format);
            if (brackets == 1) companyString += ")";
            if (!getCompanyField(company, format).equals("")) companyString += " ";

            format = CompanyOutputFormat.getCompanyOutputFormat("company.text2");
            brackets = CompanyOutputFormat.getCompanyOutputFormat("company.text2.showbrackets");
            if (brackets == 1) companyString += "(";
            companyString += getCompanyField(company, format);
            if (brackets == 1) companyString += ")";
            if (!getCompanyField(company, format).equals("")) companyString += " ";
        }

        // Without this trim, every non-empty line would end with a space.
        companyString = companyString.trim();
        return companyString;
    }

    public static final Parcelable.Creator<CompanyOutputFormat> CREATOR
            = new Parcelable.Creator<CompanyOutputFormat>() {
        public CompanyOutputFormat createFromParcel(Parcel in) {
            return new CompanyOutputFormat(in);
        }

        public CompanyOutputFormat[] newArray(int size) {
            return new CompanyOutputFormat[size];
        }
    };

    /**
     * Fills text and value from the parcel in the order writeToParcel wrote them.
     */
    public CompanyOutputFormat(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The label goes first and the code second; readFromParcel reads them back in this order.
        dest.writeString(text);
        dest.writeInt(value);
    }

    private void readFromParcel(Parcel in) {
        text = in.readString();
        value = in.readInt();
    }
}
