package de.dortabex.ui.easydialog;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import de.dortabex.R;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.models.ReportDeficiency;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;

import java.util.List;

/**
 * Dies ist ein Dialogfenster aus dem Easy Dialog zur Anzeige eines Auto-Completers.
 * Es muss zuerst die OnValueSelectedListener mithilfe der Methode <b>setOnValueSelectedListener</b> gesetzt werden, also bevor es geöffnet wird.
 */
public class EDAutoTextElementFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * Der Name der Tabelle, aus der die Werte geladen werden. Der Wert "99" steht für die ReportDeficiencies.
     */
    private String tableName;
    /**
     * Der Name der Spalte, in der der Wert gesucht werden soll.
     */
    private String columnName;
    /**
     * Der Name des Feldes, wird als Titel des Dialogs angezeigt.
     */
    private String fieldName;
    /**
     * Der Button zum Schließen des Dialogs.
     */
    private Button buttonClose;
    /**
     * Liste in dem die Werte angezeigt werden
     */
    private ListView list;
    /**
     * Wenn kein Wert in der Datenbank gefunden wird, wird dieses <code>TextView</code> eingeblendet.
     */
    private TextView textEmpty;
    /**
     * Adapter der ListView für die Werte aus der Datenbank.
     */
    private SimpleCursorAdapter adapter;
    /**
     * Dieser Adapter wird bei den ReportDeficiencies benötigt, da die Beschreibungen hier direkt von einem Array und nicht von der DB kommt
     */
    private ArrayAdapter<String> arrayAdapter;
    /**
     * Listener, der ausgelöst wird, sobald ein Listeneintrag angeklickt wird.
     */
    private OnValueSelectedListener onValueSelectedListener;

    /**
     * Action, das beim Auswählen eines Listeneintrages ausgeführt werden soll.
     *
     * @param onValueSelectedListener Listener
     */
    public void setOnValueSelectedListener(OnValueSelectedListener onValueSelectedListener) {
        this.onValueSelectedListener = onValueSelectedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the fields and the listener across configuration changes.
        // onDestroyView clears the dismiss message so that the rebuilt view does not close the
        // dialog.
        this.setRetainInstance(true);

        Bundle b = this.getArguments();
        if (b != null) {
            if (b.containsKey("fieldName")) {
                fieldName = b.getString("fieldName");
            }
            if (b.containsKey("tableName")) {
                tableName = b.getString("tableName");
            }
            if (b.containsKey("columnName")) {
                columnName = b.getString("columnName");
            }
        }
        // The adapter starts without a cursor, so its count is 0 until onLoadFinished. The
        // loader's "value" column fills text1 of each row. It is created here because onCreateView
        // reads its count.
        adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1,
                null,
                new String[]{"value"},
                new int[]{android.R.id.text1});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so list and textEmpty are already set. For "99",
        // columnName must parse as an integer; any exception is printed and the list keeps
        // whatever adapter it had.
        if (tableName.equalsIgnoreCase("99")) {
            try {
                List<ReportDeficiency> reportDeficiencies = SqlManager.getInstance().getReportDeficiencies(Integer.parseInt(columnName));
                int i = 0;
                String[] decriptions = new String[reportDeficiencies.size()];
                for (ReportDeficiency rd : reportDeficiencies) {
                    decriptions[i] = rd.getDescription();
                    i++;
                }
                arrayAdapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1,
                        decriptions);
                // An empty description list shows textEmpty instead of rows.
                if (arrayAdapter.getCount() > 0) {
                    textEmpty.setVisibility(View.GONE);
                    list.setAdapter(arrayAdapter);
                } else {
                    textEmpty.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Loader id 0 is restarted so the query always uses the current tableName and
            // columnName. Results arrive in onLoadFinished.
            getActivity().getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(fieldName);
        View view = inflater.inflate(R.layout.ed_autotextelement_fragment, container);

        buttonClose = view.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(this);

        list = view.findViewById(android.R.id.list);
        // On first creation arrayAdapter is still null here; onActivityCreated sets it afterwards.
        if (tableName.equalsIgnoreCase("99")) {
            list.setAdapter(arrayAdapter);
        } else {
            list.setAdapter(adapter);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selected = "";
                // The cursor adapter has rows only for normal tables. For "99" it holds no cursor,
                // so the count is 0 and the text comes from arrayAdapter.
                if (adapter != null && adapter.getCount() > 0) {
                    Cursor cursor = (Cursor) adapter.getItem(position);
                    selected = cursor.getString(cursor.getColumnIndex("value"));
                } else {
                    selected = arrayAdapter.getItem(position);
                }
                // The dialog closes only when a listener is set, which is why the listener must be
                // set before the dialog is shown.
                if (onValueSelectedListener != null) {
                    onValueSelectedListener.onValueSelected(selected);
                    dismiss();
                }
            }
        });

        textEmpty = view.findViewById(android.R.id.empty);
        // This is the initial empty state, taken from the cursor adapter. For "99",
        // onActivityCreated corrects it afterwards.
        if (adapter.getCount() > 0) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Damit der Dialog bei beibehaltener Instanz nicht geschlossen wird.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (!"99".equalsIgnoreCase(tableName) && getActivity() != null) {
            getActivity().getSupportLoaderManager().destroyLoader(0);
        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The entries depend on the device language as well as on the table and column.
        return AutoCompleter.getInstance().getEntryLoader(DeviceHelper.getLanguage(), tableName, columnName);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor, so no cursor from an earlier load stays open.
        adapter.changeCursor(data);
        if (adapter.getCount() > 0) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is dropped before the loader closes it, so the list never reads a closed
        // cursor and shows the empty text.
        adapter.changeCursor(null);
        if (adapter.getCount() > 0) {
            textEmpty.setVisibility(View.GONE);
        } else {
            textEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_close) {
            dismiss();
        }
    }

    /**
     * Interface für die Action, das beim Auswählen eines Listeneintrages ausgeführt werden soll.
     */
    public interface OnValueSelectedListener {
        /**
         * @param value der gewählte Listeneintrag
         */
        void onValueSelected(String value);
    }
}
