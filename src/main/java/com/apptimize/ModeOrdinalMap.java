/*
 * Gives each Mode ordinal a small index: STARTED 1, STOPPED 2, PAUSED 3, and any other constant
 * keeps the array default 0.
 */
package com.apptimize;

/*package*/ class ModeOrdinalMap {
  /*package*/ static final int[] ordinalMap = new int[Mode.values().length];

  static {
    try {
      ordinalMap[Mode.STARTED.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      ordinalMap[Mode.STOPPED.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      ordinalMap[Mode.PAUSED.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
