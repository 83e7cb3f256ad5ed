package settings.preferences;

import android.preference.PreferenceFragment;

/**
 * Adds nothing to PreferenceFragment; its click listeners use it only to start activities.
 */
public class SettingsFragment extends PreferenceFragment {
}
