/*
 * Callback that receives the adapter position of a tapped dashboard row.
 */
package app.dashboard;

public interface OnItemClickListener {
    void onItemClick(int position);
}
