/*
 * Shows the stored people or companies of one category in a list, filled by a cursor loader that
 * queries SqlManager with the current category and search text. Category changes, search text
 * changes, sync broadcasts, event bus events and dialog results all lead into reloadData.
 * reloadData updates the loader's parameters and asks it to reload. onLoadFinished then hands the
 * new cursor to the adapter and shows or hides the empty text. The fragment also offers a delete
 * action mode that swaps the row layout. Its create flow either imports an address book contact or
 * opens EditCompanyDialogFragment, sometimes after a GDPR notice.
 */
package de.dortabex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.devspark.appmsg.AppMsg;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.adapters.AbstractCursorLoader;
import de.dortabex.adapters.CompanyListAdapter;
import de.dortabex.helpers.DortabexDialogInterface;
import de.dortabex.helpers.Helper;
import de.dortabex.logging.L;
import de.dortabex.models.Company;
import de.dortabex.models.CompanyOutputFormat.CompanyOutputFormatType;
import de.dortabex.models.Event;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.greenrobot.event.EventBus;

import java.util.Locale;

public class CompanyListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
    /**
     * Kept from onCreateLoader so reloadData can change its category and search term; it is null
     * until the loader has been created, and until then reloadData does nothing.
     */
    private CompanyListCursorLoader loader;
    /**
     * True while the delete action mode is shown; because the instance is retained, onResume uses
     * it to reopen the mode.
     */
    private boolean actionModeEnabled;

    private ActionMode actionMode;
    private CompanyListAdapter adapter;
    private BroadcastReceiver broadcastreceiver;

    /**
     * Set by any change or submit of the query text and cleared when the search view closes;
     * onResume uses it with searchTerm to re-expand the search box.
     */
    private boolean searchIsEnabled;
    private SearchView searchView;
    private String searchTerm;

    /**
     * TYPE_PERSON goes with category 1 and TYPE_COMPANY with category 2; it is passed to the
     * adapter on creation and on navigation changes.
     */
    private CompanyOutputFormatType outputFormatType;

    /**
     * Category passed to the database query: 1 for people and 2 for companies, as set in onCreate
     * and onEvent.
     */
    private int category;

    /**
     * Request codes told apart in onActivityResult: the first reloads the list after the edit
     * dialog, the second imports a picked contact.
     */
    public static final int REQUEST_RELOAD_COMPANY_LIST = 1000;
    public static final int REQUEST_CONTACT = 2000;

    /**
     * Bound in onCreateView to the list's standard empty view, and made visible whenever the
     * adapter has no rows.
     */
    private TextView textEmpty;

    /**
     * Being static, the loader holds no reference to the fragment. Its category and search term
     * can be changed, so one loader serves every query.
     */
    private static class CompanyListCursorLoader extends AbstractCursorLoader {

        private int category;
        private String searchTerm;

        public CompanyListCursorLoader(Context context, int category) {
            super(context);
            this.category = category;
            this.searchTerm = "";
        }

        public void setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        /**
         * Reads the fields when the cursor is built, so setCategory and setSearchTerm must be
         * called before the reload is triggered, as reloadData does.
         */
        @Override
        protected Cursor buildCursor() {
            return SqlManager.getInstance().getCompanyListCursor(this.category, this.searchTerm);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so events reach onEvent for the whole
        // life of the fragment instance, including while it is paused.
        EventBus.getDefault().register(this);

        setHasOptionsMenu(true);
        // The retained instance keeps category, search state and the action mode flag across
        // configuration changes, and onResume relies on them to restore the screen.
        setRetainInstance(true);

        Bundle bundle = getArguments();

        // Category 1 maps to the person format and 2 to the company format. Any other value, or
        // arguments without the key, leave outputFormatType null and category at 0. No arguments
        // at all default to people.
        if(bundle != null){
            if(bundle.containsKey("category")){
                this.category = bundle.getInt("category");
                if(this.category == 1) this.outputFormatType = CompanyOutputFormatType.TYPE_PERSON;
                if(this.category == 2) this.outputFormatType = CompanyOutputFormatType.TYPE_COMPANY;
            }
        } else {
            this.outputFormatType = CompanyOutputFormatType.TYPE_PERSON;
            this.category = 1;
        }

        // Created with no cursor; rows appear once onLoadFinished hands it the loaded cursor.
        this.adapter = new CompanyListAdapter(getActivity(), null, this.outputFormatType);

        this.actionModeEnabled = false;
        this.searchTerm = "";
        this.searchIsEnabled = false;

        // Reacts to the local SYNCREADY broadcast by reloading on the UI thread; the null check
        // skips the reload when the fragment is not attached to an activity.
        this.broadcastreceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onResume() {

        // Registered only while resumed and unregistered in onPause, so sync broadcasts sent while
        // the fragment is in the background are not received and cause no reload.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastreceiver, new IntentFilter("SYNCREADY"));

        L.d("onResume");

        super.onResume();
        // Restores the action mode and search box that were open before a configuration change;
        // the search part needs the searchView set in onCreateOptionsMenu.
        if(this.actionModeEnabled) showActionModeDelete();

        if(this.searchIsEnabled){
            L.d("searchIsEnabled");
            searchView.onActionViewExpanded();
            searchView.setQuery(this.searchTerm, false);
            searchView.setIconified(false);
        }

        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.broadcastreceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends an open delete mode, whose destroy callback puts back the normal row layout.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.broadcastreceiver);
        if(actionModeEnabled){
            actionMode.finish();
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setListAdapter(this.adapter);
        // Starts a single loader with id 0 whose callbacks are this fragment; the adapter is
        // attached first so onLoadFinished has a list to fill.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_companylist, container, false);
        getActivity().setTitle(R.string.companylist);
        textEmpty = (TextView) rootView.findViewById(android.R.id.empty);

        // Sets the empty text from the rows the adapter already holds, which matters when a
        // retained instance recreates its view with the old adapter.
        if(adapter.getCount() > 0){
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The cast requires each row view's tag to hold the company id as an Integer.
        this.editCompany((Integer) v.getTag());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_companylist, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(searchItem); // ActionView des Menüpunkts "search"
        this.searchView.setQueryHint(getString(R.string.action_search));
        this.searchView.setOnQueryTextListener(this);
        // Closing the search clears the term and the flag, so onResume will not reopen the search
        // box; returning false keeps the default close behaviour.
        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchTerm = "";
                searchIsEnabled = false;
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new) {
            // -1 marks a new entry, which editCompany handles with the create flow instead of
            // loading a stored record.
            this.editCompany(-1);
            return true;
        }
        if(item.getItemId() == R.id.action_delete){
            showActionModeDelete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showActionModeDelete() {
        // Both the start and end callbacks re-set the adapter after setLayout so the list rebuilds
        // its rows with the new layout.
        this.actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_fragment_companylist_actionmode, menu);
                mode.setTitle(R.string.action_delete);
                actionModeEnabled = true;

                // Switch the list to the delete item layout
                adapter.setLayout(R.layout.adapter_companylist_item_delete);
                setListAdapter(adapter);
                return true;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if(item.getItemId() == R.id.action_delete_actionmode) {
                    // If no rows remain, the mode closes itself, and onDestroyActionMode then puts
                    // back the normal layout; reloadData requeries the database afterwards.
                    adapter.removeSelectedItems();

                    if(adapter.getCount() == 0){
                        if(mode != null) {
                            mode.finish();
                        }
                    }

                    if(adapter.getCount() > 0){
                        textEmpty.setVisibility(View.GONE);
                    } else {
                        textEmpty.setVisibility(View.VISIBLE);
                    }
                    reloadData();
                    return true;
                }
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Switch the list back to the normal item layout
                adapter.setLayout(R.layout.adapter_companylist_item);
                setListAdapter(adapter);
                actionModeEnabled = false;

                if(adapter.getCount() > 0){
                    textEmpty.setVisibility(View.GONE);
                } else {
                    textEmpty.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the action mode that nothing in its menu changed.
                return false;
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Takes the current category; the search term starts empty and only reloadData changes it.
        this.loader = new CompanyListCursorLoader(AppContext.getContext(), this.category);
        return this.loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each loaded cursor replaces the adapter's current one, and the new row count then shows
        // or hides the empty text.
        this.adapter.changeCursor(data);
        if(adapter.getCount() > 0){
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor when the loader is reset, so the adapter stops reading from it.
        this.adapter.changeCursor(null);
        if(adapter.getCount() > 0){
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void editCompany(final int companyId) {

        // Any id other than -1 opens the edit dialog for that stored company and passes the
        // category along; a positive result comes back as REQUEST_RELOAD_COMPANY_LIST.
        if(companyId != -1){
            Company company = SqlManager.getInstance().getCompany(companyId);
            Bundle bundle = new Bundle();
            bundle.putInt("category", this.category);
            bundle.putParcelable("company", company);

            EditCompanyDialogFragment dfrag = new EditCompanyDialogFragment();
            dfrag.setArguments(bundle);
            dfrag.setTargetFragment(this, REQUEST_RELOAD_COMPANY_LIST);
            dfrag.show(getFragmentManager(), dfrag.getClass().getSimpleName());
        } else {
            // The GDPR notice comes first only while "gdpr_not_shown" is true and the default
            // language is German. Otherwise the choice dialog opens at once. If building a dialog
            // throws, nothing happens.
            final boolean gdprNotice = SharedPreference.getInstance().getBooleanPreference("gdpr_not_shown")
                    && Locale.getDefault().getLanguage().equalsIgnoreCase("de");
            DortabexDialogInterface chooser = new DortabexDialogInterface() {
                // Entry point of the create flow: called directly, or handed to the GDPR dialog as
                // its callback. Clearing the preference here means the notice shows only once.
                @Override
                public void neutralClicked(Object o) {

                    if (gdprNotice) {
                        SharedPreference.getInstance().savePreference("gdpr_not_shown", false);
                    }

                    // Dialog to choose how the new entry is created
                    final Dialog dialog = new Dialog(getActivity());
                    ListView listView = new ListView(getActivity());
                    // The two options are told apart below by comparing the chosen label with the
                    // import text.
                    final ArrayAdapter companyAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);
                    companyAdapter.add(getString(R.string.import_from_addressbook));
                    companyAdapter.add(getString(R.string.enter_manually));

                    // Assign adapter to ListView
                    listView.setAdapter(companyAdapter);

                    // ListView Item Click Listener
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (((String) companyAdapter.getItem(position)).equals(getString(R.string.import_from_addressbook))) {
                                // The picked contact comes back to this fragment in
                                // onActivityResult under REQUEST_CONTACT.
                                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
                            } else {
                                // companyId is -1 on this path, so the dialog receives whatever
                                // getCompany returns for -1 as its company.
                                Company company = SqlManager.getInstance().getCompany(companyId);
                                Bundle bundle = new Bundle();
                                bundle.putInt("category", category);
                                bundle.putParcelable("company", company);

                                EditCompanyDialogFragment dfrag = new EditCompanyDialogFragment();
                                dfrag.setArguments(bundle);
                                // A positive result from the dialog reloads the list.
                                dfrag.setTargetFragment(CompanyListFragment.this, REQUEST_RELOAD_COMPANY_LIST);
                                dfrag.show(getFragmentManager(), dfrag.getClass().getSimpleName());
                            }
                            // Closes the chooser after either option.
                            dialog.dismiss();
                        }

                    });

                    // Show the ListView in the dialog
                    dialog.setContentView(listView);
                    // Category 1 gets the person title; every other category gets the company
                    // title.
                    if (category == 1) {
                        dialog.setTitle(R.string.create_new_person);
                    } else {
                        dialog.setTitle(R.string.create_new_company);
                    }
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }

                // The chooser only acts on the neutral callback; the other two are left empty.
                @Override
                public void positiveClicked(Object o) {

                }

                @Override
                public void negativeClicked(Object o) {

                }
            };
            try {
                if (gdprNotice) {
                    Helper.showGDPRDialog(getActivity(), chooser);
                } else {
                    chooser.neutralClicked(null);
                }
            } catch (Exception ex){}
        }
    }

    public void reloadData() {
        // Does nothing before onCreateLoader has run. onContentChanged makes the loader rebuild
        // its cursor with the new parameters, and invalidateViews redraws the rows only when the
        // view exists.
        if(this.loader != null){
            this.loader.setCategory(this.category);
            this.loader.setSearchTerm(this.searchTerm);
            this.loader.onContentChanged();

            if(getView() != null) getListView().invalidateViews();
        }
    }

    /**
     * Handles event bus events. Navigation tag 0 selects people (category 1) and tag 1 selects
     * companies (category 2). Any other tag keeps the category and format but still pushes the
     * format and reloads. Reload and database download events just reload.
     */
    public void onEvent(Object event){
        if(event instanceof Event.SelectedNavigationItemChangedEvent){
            int tag = ((Event.SelectedNavigationItemChangedEvent) event).tag;
            if(tag == 0) {
                this.category = 1;
                this.outputFormatType = CompanyOutputFormatType.TYPE_PERSON;
            }
            if(tag == 1) {
                this.category = 2;
                this.outputFormatType = CompanyOutputFormatType.TYPE_COMPANY;
            }

            this.adapter.setOutputFormatType(this.outputFormatType);
            reloadData();
        }
        if(event instanceof Event.ReloadDataEvent){
            reloadData();
        }
        if(event instanceof Event.DbDownloadFileEvent){
            reloadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled picker or dialog changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_RELOAD_COMPANY_LIST){
                reloadData();
            }
            if (requestCode == REQUEST_CONTACT) {

                Company company = null;

                // A null intent or URI shows the same alert as a failed save; saveCompany
                // returning -1 counts as failure.
                if(data != null && data.getData() != null) {
                    company = getCompanyFromContactUri(data.getData());
                    long id = SqlManager.getInstance().saveCompany(company, getActivity());
                    if (id != -1) {
                        reloadData();
                    } else {
                        // The style is built with 8000 as its duration and the library's alert
                        // colour.
                        AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                        AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_import_contact), style).show();
                    }
                } else {
                    AppMsg.Style style = new AppMsg.Style(8000, com.devspark.appmsg.R.color.alert);
                    AppMsg.makeText(getActivity(), getString(R.string.msg_could_not_import_contact), style).show();
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds an unsaved Company from a picked contact. It reads the contact's id, then runs
     * separate queries on the contacts data for name, phones, email, work address and
     * organisation, each filtered by that id. If the contact row is missing, every field stays
     * empty.
     */
    private Company getCompanyFromContactUri(Uri contactUri){

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cur = cr.query(contactUri, null, null, null, null);

        String c_cadr, c_nachkadr, c_firma, c_str, c_plz, c_ort, c_tel1, c_tel2, c_tel3, c_mail;

        c_cadr = ""; c_nachkadr = ""; c_firma = ""; c_str = ""; c_plz = ""; c_ort = ""; c_tel1 = ""; c_tel2 = ""; c_tel3 = ""; c_mail = "";

        if (cur.moveToFirst()) {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));

            // For Name
            String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] params = new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};

            // Rows are sorted by given name and each one overwrites the previous, so with several
            // name rows the last in that order wins.
            Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            while (nameCur.moveToNext()) {
                c_cadr = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                c_nachkadr = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
            }
            nameCur.close();

            // For Number
            if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                // Runs only when HAS_PHONE_NUMBER, read as a string and parsed, is above 0.
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                while (pCur.moveToNext()) {
                    // A work number goes to c_tel1, a work fax to c_tel2 and a mobile number to
                    // c_tel3. Other types are ignored, and a later row of the same type overwrites
                    // an earlier one.
                    int phoneType  = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK){
                        c_tel1 = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK){
                        c_tel2 = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    if(phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
                        c_tel3 = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                }
                pCur.close();
            }

            // Get Email
            Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
            // Stops at the first non-empty address. If all are empty, c_mail keeps the last row's
            // value, which may be null and is cleared below.
            while (emailCur.moveToNext()) {
                c_mail = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                if(c_mail != null && !c_mail.equals("")) break;
            }
            emailCur.close();

            // Get Address
            String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] addrWhereParams = new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};

            Cursor addrCur2 = cr.query(ContactsContract.Data.CONTENT_URI, null, addrWhere, addrWhereParams, null);
            while (addrCur2.moveToNext()) {
                int addrType;
                // A type that does not parse falls back to 0, which does not match TYPE_WORK, so
                // that row is skipped.
                try {
                    addrType = Integer.parseInt(addrCur2.getString(addrCur2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)));
                } catch (NumberFormatException ex){
                    addrType = 0;
                }
                // Only work addresses are used, and with several the last row wins; street, city
                // and postcode may each be null.
                if(addrType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK){
                    c_str = addrCur2.getString(addrCur2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                    c_ort = addrCur2.getString(addrCur2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                    c_plz = addrCur2.getString(addrCur2.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                }
            }
            addrCur2.close();

            String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] orgWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

            Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
            // Only the first organisation row is used; for this kind of row its DATA column holds
            // the company name.
            if (orgCur.moveToFirst()) {
                c_firma = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
            }
            orgCur.close();
        }
        cur.close();

        // Cursor columns can be null, so every field is turned into an empty string before the
        // Company is built.
        c_cadr = (c_cadr == null) ? "" : c_cadr;
        c_nachkadr = (c_nachkadr == null) ? "" : c_nachkadr;
        c_firma = (c_firma == null) ? "" : c_firma;
        c_str = (c_str == null) ? "" : c_str;
        c_plz = (c_plz == null) ? "" : c_plz;
        c_ort = (c_ort == null) ? "" : c_ort;
        c_tel1 = (c_tel1 == null) ? "" : c_tel1;
        c_tel2 = (c_tel2 == null) ? "" : c_tel2;
        c_tel3 = (c_tel3 == null) ? "" : c_tel3;
        c_mail = (c_mail == null) ? "" : c_mail;

        // Uses -1 as the id, as editCompany does for new entries, and the fragment's current
        // category; onActivityResult then stores the result through saveCompany.
        return new Company(-1, this.category, "", c_cadr, c_nachkadr, c_firma, c_str, c_plz, c_ort, c_tel1, c_tel2, c_tel3, c_mail, 1);
    }

    /**
     * Called on every keystroke, so each change requeries the database. The flag lets onResume
     * restore the search box, and returning false leaves the default handling to SearchView.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        this.searchTerm = newText;
        this.reloadData();
        this.searchIsEnabled = true;
        return false;
    }

    /**
     * Submitting applies the term the same way typing does; returning false keeps SearchView's
     * default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.searchTerm = query;
        this.reloadData();
        this.searchIsEnabled = true;
        return false;
    }
}
