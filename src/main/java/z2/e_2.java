package z2;

import java.io.IOException;

/**
 * Static forwarders: each method passes every argument unchanged to the same-named method on o_2,
 * n_2, m_2 or f_2 and returns its result. mask and marker are never read here.
 */
public final class e_2 extends q_2 {

   public static String C(String text, char ch, String other, int mask, Object marker) {
      return o_2.C(text, ch, other, mask, marker);
   }

   public static String D(String text, String first, String second, int mask, Object marker) {
      return o_2.D(text, first, second, mask, marker);
   }

   public static CharSequence E(CharSequence text) {
      return o_2.E(text);
   }

   /**
    * IOException is declared because the forwarded call may write to the Appendable.
    */
   public static void a(Appendable appendable, Object element, s2.l_2 transform) throws IOException {
      f_2.a(appendable, element, transform);
   }

   public static Long b(String text) {
      return m_2.b(text);
   }

   public static String f(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
      return n_2.f(text, oldValue, newValue, ignoreCase, mask, marker);
   }

   public static boolean h(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
      return n_2.h(text, prefix, ignoreCase, mask, marker);
   }

   public static boolean j(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
      return o_2.j(text, other, ignoreCase, mask, marker);
   }

   public static int p(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
      return o_2.p(text, ch, startIndex, ignoreCase, mask, marker);
   }

   public static String x(String text, String first, String second, int mask, Object marker) {
      return o_2.x(text, first, second, mask, marker);
   }

   public static String z(String text, char delimiter, String missingDelimiterValue, int mask, Object marker) {
      return o_2.z(text, delimiter, missingDelimiterValue, mask, marker);
   }
}
