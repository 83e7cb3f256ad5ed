/*
 * Adapts an array of text resources to a list, marking chosen positions as disabled so they look
 * disabled and cannot be selected. The positions are given once through create and consulted by
 * both getView and isEnabled.
 */
package app.dashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class DisabledItemsAdapter extends ArrayAdapter<CharSequence>
{
    /**
     * This field is static, so each new adapter replaces the positions that every existing
     * instance consults.
     */
    static int disabledPositions[];

    private DisabledItemsAdapter(Context context, int textViewResourceId,
                                 CharSequence[] objects,
                                 int[] disabledPositionsArray)
    {
        super(context, textViewResourceId, objects);
        disabledPositions = disabledPositionsArray;
    }

    public static DisabledItemsAdapter create(Context context,
            int textArrayResId, int textViewResId,
            int[] disabledPositionsArray)
    {
        CharSequence[] objects = context.getResources()
            .getTextArray(textArrayResId);
        return new DisabledItemsAdapter(context, textViewResId, objects,
                                        disabledPositionsArray);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);
        // Setting the row view's enabled state makes a disabled entry look disabled; isEnabled
        // alone only governs selection.
        v.setEnabled(isEnabled(position));
        return v;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // A null array leaves every position enabled; otherwise a linear scan decides, so with {0,
        // 2} position 2 returns false and position 1 returns true.
        if (disabledPositions != null)
        {
            for (int i = 0; i < disabledPositions.length; i++)
            {
                if (position == disabledPositions[i])
                {
                    return false;
                }
            }
        }
        return true;
    }
}
