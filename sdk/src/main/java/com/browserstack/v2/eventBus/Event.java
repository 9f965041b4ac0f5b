/*
 * A mutable bag of named values handed to observers; getData returns the live map, so a change
 * made by one observer is seen by the next.
 */
package com.browserstack.v2.eventBus;

import java.util.HashMap;

public class Event {
  private HashMap<String, Object> data = new HashMap<>();

  public HashMap<String, Object> getData() {
    return data;
  }

  public void setData(HashMap<String, Object> data) {
    this.data = data;
  }

  public void addData(String key, Object value) {
    data.put(key, value);
  }

  public Object getValue(String key) {
    return data.get(key);
  }
}
