/*
 * ViewLongClickListener calls it with the row holder's adapter position.
 */
package search;

/* Told when a search result is long-pressed */

public interface ItemLongClickCallback {
    void onItemLongClick(int position);
}
