package unnamed;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

/** Reports Tink's FIPS setting. */
public final class FipsUtils {

  /** Returns the FIPS flag reported by {@link TinkFipsUtil}. */
  public static boolean isFipsEnabled() {
   // Reads the flag again on every call.
   return TinkFipsUtil.c();
  }
}
