/*
 * Filters the dashboard's download list by a typed prefix, matched against file names.
 * performFiltering builds the result from a snapshot of the full list, and publishResults swaps
 * that result into the adapter's visible items and notifies it. The adapter's items and itemList
 * fields and its lock are shared with the adapter, so every copy of them here is taken under that
 * lock.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;

class ItemFilter extends Filter
{
    final DashboardAdapter adapter;

    ItemFilter(DashboardAdapter adapter)
    {
        super();
        this.adapter = adapter;
    }

    @Override
    public FilterResults performFiltering(CharSequence prefix)
    {
        FilterResults results = new FilterResults();

        // On the first filter pass the current items are saved as the full list; later passes
        // always start from this saved list rather than from the already filtered items.
        if (adapter.itemList == null)
        {
            synchronized (adapter.lock)
            {
                adapter.itemList = new ArrayList<>(adapter.items);
            }
        }

        if (prefix == null || prefix.length() == 0)
        {
            ArrayList<DownloadItem> list = new ArrayList<>();
            synchronized (adapter.lock)
            {
                // An empty or null prefix yields a copy of the whole list, undoing any earlier
                // filter.
                list.addAll(adapter.itemList);
            }
            results.values = list;
            results.count = list.size();
        }
        else
        {
            // Prefix and file names are both lower-cased with the English locale, so matching
            // ignores case and does not depend on the device locale.
            String prefixString = prefix.toString().toLowerCase(Locale.ENGLISH);
            ArrayList<DownloadItem> values;
            synchronized (adapter.lock)
            {
                // The list is copied under the lock so that the matching loop below runs without
                // holding it.
                values = new ArrayList<>(adapter.itemList);
            }
            final int count = values.size();
            ArrayList<DownloadItem> newValues = new ArrayList<>();
            for (int i = 0; i < count; i++)
            {
                final DownloadItem item = values.get(i);
                final String item_name = item.getFileName()
                    .toLowerCase(Locale.ENGLISH);
                if (item_name.startsWith(prefixString))
                {
                    newValues.add(item);
                }
                else
                {
                    // A name that does not start with the prefix still matches if any
                    // space-separated word does: "my song.mp4" with prefix "so" fails on the whole
                    // name but matches on the word "song.mp4".
                    final String[] words = item_name.split(" ");
                    int k = 0;
                    final int wordCount = words.length;
                    while (true)
                    {
                        if (k >= wordCount)
                        {
                            break;
                        }
                        if (words[k].startsWith(prefixString))
                        {
                            newValues.add(item);
                            break;
                        }
                        k++;
                    }
                }
            }
            results.values = newValues;
            results.count = newValues.size();
        }
        return results;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint,
        FilterResults results)
    {
        // The visible list is replaced by the new result, and the saved full list stays untouched.
        adapter.items = (ArrayList<DownloadItem>) results.values;
        adapter.notifyDataSetChanged();
    }
}
