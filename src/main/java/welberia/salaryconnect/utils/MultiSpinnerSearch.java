/*
 * A multi-select picker. setItems supplies the entries, and performClick opens a dialog whose
 * search box narrows the list through ItemsAdapter.filter. Tapping a row flips that entry's ticked
 * state at once. Every way of closing the dialog ends in onCancel, which rebuilds the one-line
 * text from the ticked entries and passes the whole list to the listener. The spinner's own
 * adapter only ever holds that single line of text.
 */
package welberia.salaryconnect.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import welberia.salaryconnect.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner whose tap opens a dialog with a search box over a ticked list of names. When the
 * dialog closes, the spinner shows the ticked names joined by "," (or "Select Champ" when none is
 * ticked) in the TextView listTextViewSpinner, fires onItemSelected with that view and tells the
 * SpinnerListener.
 */
public class MultiSpinnerSearch extends AppCompatSpinner implements DialogInterface.OnCancelListener {

    private static final String HINT = "Select Champ";

    /**
     * Holds the caller's list itself, so ticks made in the dialog change the caller's objects
     * directly.
     */
    private List<KeyPairBoolData> items = new ArrayList<KeyPairBoolData>();
    /**
     * Entries that match the current search, in the order of items; positions in the dialog's list
     * index into this list.
     */
    private List<KeyPairBoolData> shownItems = new ArrayList<KeyPairBoolData>();
    private SpinnerListener listener;

    public MultiSpinnerSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        show_text(HINT);
    }

    /**
     * position is the entry to tick from the start, or -1 for none.
     */
    public void setItems(List<KeyPairBoolData> items, int position, SpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        // A position outside the list ticks nothing, and ticks already set on other entries are
        // kept.
        if (position >= 0 && position < items.size()) {
            items.get(position).setSelected(true);
        }
        // Only the text is updated; the listener hears nothing until a dialog closes.
        show_text(selected_names());
    }

    @Override
    public boolean performClick() {
        // A new adapter is made for each opening; filtering with an empty query shows every entry.
        final ItemsAdapter adapter = new ItemsAdapter();
        adapter.filter("");

        EditText searchText = new EditText(getContext());
        searchText.setHint("Search");
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the filtered list. Example: with entries North, Bravo and
                // Brown and the search br, shownItems is Bravo, Brown, so position 1 is Brown,
                // while items position 1 is Bravo.
                KeyPairBoolData item = shownItems.get(position);
                item.setSelected(!item.isSelected());
                adapter.notifyDataSetChanged();
            }
        });

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(searchText);
        layout.addView(listView);

        new AlertDialog.Builder(getContext())
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel is used rather than dismiss because only cancel runs the
                        // OnCancelListener. Back and outside taps also cancel, so every way of
                        // closing takes the same path and ticks are never rolled back.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(this)
                .show();
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        show_text(selected_names());
        if (listener != null) {
            // The full list goes to the listener, ticked and unticked entries alike.
            listener.onItemsSelected(items);
        }
    }

    private String selected_names() {
        StringBuilder names = new StringBuilder();
        for (KeyPairBoolData item : items) {
            if (item.isSelected()) {
                // Names keep the order of items and are joined without spaces. Example: with A, B
                // and C, and A and C ticked, the text is A,C.
                if (names.length() > 0) {
                    names.append(",");
                }
                names.append(item.getName());
            }
        }
        return names.length() > 0 ? names.toString() : HINT;
    }

    /**
     * A new one-entry adapter makes the spinner select position 0 again, so the item-selected
     * listener hears about every new text.
     */
    private void show_text(String text) {
        setAdapter(new ArrayAdapter<String>(getContext(), R.layout.item_multi_spinner_search, R.id.listTextViewSpinner, new String[]{text}));
    }

    /**
     * The shown text's view, also when a new adapter has reset the spinner's children before the
     * selection is announced.
     */
    @Override
    public View getSelectedView() {
        View view = super.getSelectedView();
        if (view == null && getAdapter() != null && getAdapter().getCount() > 0) {
            view = getAdapter().getView(0, null, this);
        }
        return view;
    }

    private class ItemsAdapter extends BaseAdapter {

        void filter(String query) {
            shownItems = new ArrayList<KeyPairBoolData>();
            for (KeyPairBoolData item : items) {
                // Case-insensitive substring match in the default locale; an empty query matches
                // every name.
                if (item.getName().toLowerCase().contains(query.toLowerCase())) {
                    shownItems.add(item);
                }
            }
            // Refreshes the dialog's list after shownItems has been replaced.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shownItems.size();
        }

        @Override
        public Object getItem(int position) {
            return shownItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The platform's multiple-choice row is a CheckedTextView, which the cast below
                // relies on.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            }
            CheckedTextView nameView = (CheckedTextView) convertView;
            nameView.setText(shownItems.get(position).getName());
            // The ticked state is set on every bind, so a reused row never keeps the previous
            // entry's tick.
            nameView.setChecked(shownItems.get(position).isSelected());
            return convertView;
        }
    }
}
