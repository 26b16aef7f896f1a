// Stand-in for a host LocaleHelper: the locale of the current thread.
package org.pentaho.metadata.messages;

import java.util.Locale;

public class LocaleHelper {
  private static final ThreadLocal<Locale> LOCALE = new InheritableThreadLocal<Locale>();

  public static Locale getLocale() {
    return LOCALE.get() == null ? Locale.getDefault() : LOCALE.get();
  }

  public static void setLocale( Locale locale ) {
    LOCALE.set( locale );
  }
}
