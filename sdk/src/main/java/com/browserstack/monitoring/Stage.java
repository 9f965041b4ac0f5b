/*
 * Stages a measured method can mark: start, stop or single.
 */
package com.browserstack.monitoring;

public enum Stage {
  START,
  STOP,
  SINGLE
}
