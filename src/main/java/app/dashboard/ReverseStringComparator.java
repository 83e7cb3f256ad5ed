/*
 * Provides a Comparator over raw Objects that casts both arguments to String.
 */
package app.dashboard;

import java.util.Comparator;

/** Orders strings by their reversed text, case-insensitively first. */
class ReverseStringComparator implements Comparator
{
    final AppState appState;

    ReverseStringComparator(AppState appState)
    {
        this.appState = appState;
    }

    public int compareReversed(String lhs, String rhs)
    {
        lhs = new StringBuilder(lhs).reverse().toString();
        rhs = new StringBuilder(rhs).reverse().toString();
        int result = String.CASE_INSENSITIVE_ORDER.compare(lhs, rhs);
        // Ties under the case-insensitive order fall back to the case-sensitive order, so "A" and
        // "a" still get a fixed order.
        return result != 0 ? result : lhs.compareTo(rhs);
    }

    @Override
    public int compare(Object a, Object b)
    {
        return compareReversed((String) a, (String) b);
    }
}
