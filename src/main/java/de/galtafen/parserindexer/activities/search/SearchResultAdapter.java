/*
 * Turns each SearchResult of a list into a row of the search_list_item layout, with the file name
 * on one line and author and title on the next.
 */
package de.galtafen.parserindexer.activities.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.galtafen.indexing.SearchResult;
import de.galtafen.parserindexer.R;

import java.util.ArrayList;

public class SearchResultAdapter extends ArrayAdapter<SearchResult> {

    public SearchResultAdapter(Context context, ArrayList<SearchResult> searchResults) {
        // The 0 layout resource is never used for rows, because getView inflates its own layout.
        super(context, 0, searchResults);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        SearchResult result = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the list, not the inflater, adds the returned view to
            // parent.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_list_item, parent, false);
        }

        TextView filenameTextView = (TextView) convertView.findViewById(R.id.filenameTextView);
        TextView metaDataTextView = (TextView) convertView.findViewById(R.id.metaDataTextView);

        filenameTextView.setText(result.getFile().getName());

        // A null author or title is replaced by a localized placeholder, so a result with neither
        // shows both placeholders joined by a dash.
        String author = result.getMetadata().getAuthor() == null ? getContext().getString(R.string.unknown_author) : result.getMetadata().getAuthor();
        String title = result.getMetadata().getTitle() == null ? getContext().getString(R.string.unknown_title) : result.getMetadata().getTitle();
        metaDataTextView.setText(author + " - " + title);

        return convertView;
    }
}
