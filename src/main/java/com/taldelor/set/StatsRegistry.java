package com.taldelor.set;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named statistics, such as monitor.single_voice_data_send. Each name has one holder, with no value
 * at first.
 */
public class StatsRegistry {

   private static final Map<String, Stat> stats = new ConcurrentHashMap<String, Stat>();

   public static Stat get(String name) {
      return stats.computeIfAbsent(name, key -> new Stat());
   }

   public static class Stat {

      private volatile Object value;

      public Object getValue() {
         return value;
      }

      public void setValue(Object value) {
         this.value = value;
      }
   }
}
