/*
 * Binds one SearchResult to a recycled row: header items get a bold title with thumbnail and
 * details hidden, while video items get a details text and a thumbnail loaded by Picasso from the
 * video id.
 */
package search;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.data.SearchResult;

import caldalio.youtube.downloader.R;

/* One row of the search results: thumbnail, title, and duration / uploader / views (and publish date);
   a shelf header shows its title only */

public class SearchItemViewHolder extends RecyclerView.ViewHolder {
    private final ImageView thumbView;
    private final TextView titleView;
    private final TextView detailsView;

    public SearchItemViewHolder(View itemView) {
        super(itemView);
        thumbView = itemView.findViewById(R.id.search_thumb);
        titleView = itemView.findViewById(R.id.search_title);
        detailsView = itemView.findViewById(R.id.search_details);
    }

    public void bind(SearchResult item) {
        titleView.setText(item.getTitle());
        // Typeface and visibilities are set both ways because the holder may have shown the other
        // kind of item before.
        titleView.setTypeface(null, item.isHeader() ? Typeface.BOLD : Typeface.NORMAL);
        thumbView.setVisibility(item.isHeader() ? View.GONE : View.VISIBLE);
        detailsView.setVisibility(item.isHeader() ? View.GONE : View.VISIBLE);
        if (item.isHeader()) return;

        String details = item.getDuration() + "  " + item.getUploader() + "\n" + item.getViews();
        // An empty date is left off; otherwise it follows the views on the second line after a
        // separator.
        if (!item.getPublishedDate().isEmpty()) details = details + " \u25AA " + item.getPublishedDate();
        detailsView.setText(details);

        // The placeholder shows while loading and also replaces an image that fails to load.
        Picasso.get()
                .load("https://i.ytimg.com/vi/" + item.getVideoId() + "/mqdefault.jpg")
                .placeholder(R.drawable.placeholder_320x180)
                .error(R.drawable.placeholder_320x180)
                .into(thumbView);
    }
}
