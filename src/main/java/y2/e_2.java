package y2;

import java.util.Iterator;
import java.util.List;

import s2.p_2;

/**
 * Static forwarders only: each call returns the delegate's result unchanged.
 */
public final class e_2 extends l_2 {

   public static b_2 b(p_2 source) {
      return g_2.b(source);
   }

   public static b_2 c(Iterator source) {
      return j_2.c(source);
   }

   public static List f(b_2 source) {
      return l_2.f(source);
   }
}
