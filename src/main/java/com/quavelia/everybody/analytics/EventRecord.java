/*
 * The stored state for one event key: the day it covers and the data values already reported.
 */
package com.quavelia.everybody.analytics;

import java.util.LinkedList;

class EventRecord {
  public String date;
  LinkedList<String> events;
}
