/*
 * One-method callback; position indexes the rows of the results adapter.
 */
package search;

/* Told when a search result is tapped */

public interface ItemClickCallback {
    void onItemClick(int position);
}
