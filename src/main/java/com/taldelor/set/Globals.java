package com.taldelor.set;

import android.util.Log;

/**
 * Logging for the SDK's classes, tagged with the source's simple class name.
 */
public class Globals {

   public static void logInfo(Object source, String msg) {
      Log.i(source.getClass().getSimpleName(), msg);
   }

   public static void logError(Object source, String msg) {
      Log.e(source.getClass().getSimpleName(), msg);
   }
}
