/*
 * Checks that Strings.normalize lower-cases by English rules whatever the default locale, trims
 * unless its second argument is true, and turns null into an empty string.
 */
package app.net.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {

    @Test
    public void normalizeLowerCasesInEnglishAndTrimsUnlessAsked() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals("title", Strings.normalize(" TITLE ", false));
            assertEquals(" title ", Strings.normalize(" TITLE ", true));
            assertEquals("", Strings.normalize(null, false));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
