/*
 * Shows the entries from HistoryStore, in reverse of their stored order, as a ListView inside an
 * AlertDialog, and hands a tapped entry's index in stored order to a HistoryListener before
 * dismissing. The entries are copied when the dialog is built, so later changes to the history are
 * not shown.
 */
package be.selmeria.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import be.selmeria.HistoryStore;
import be.selmeria.R;

import java.util.List;

public class HistoryDialog implements AdapterView.OnItemClickListener {
    private final HistoryListener listener;
    private final Context context;
    private final AlertDialog dialog;
    private String[] entries;

    public HistoryDialog(Context context, HistoryListener listener) {
        this.context = context;
        this.listener = listener;

        View view = createListView(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.histd_title).setView(view);

        dialog = builder.create();
    }

    /**
     * Replaces the entries array that onItemClick maps positions through, so calling it again
     * changes which index a tap reports.
     */
    public View createListView(Context context) {
        List<String> list = HistoryStore.getHistory();
        entries = new String[list.size()];
        // Entries are shown in reverse order of the stored history
        for (int i = 0; i < entries.length; i++) {
            // With three stored entries, row 0 shows stored entry 2 and row 2 shows stored entry
            // 0; an empty history gives an empty list.
            int index = entries.length - 1 - i;
            entries[i] = list.get(index);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, entries);

        ListView listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return listView;
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Undoes the reversal: with three entries, tapping row 0 passes index 2, the position in
        // HistoryStore's list.
        listener.onEntrySelected(entries.length - 1 - position); //Pass the entry selected
        dialog.dismiss();
    }
}
