/*
 * Process-wide singleton that maps a registry key to its observers and calls them in registration
 * order when notified with that key. Registration and notification may happen on different
 * threads. The concurrent map and copy-on-write lists let a notification iterate a snapshot while
 * new observers are added.
 */
package com.browserstack.v2.eventBus;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

// Hands the framework events to the modules that registered for them.
public class EventDispatcher {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(EventDispatcher.class);
  private static final EventDispatcher instance = new EventDispatcher();
  private final Map<String, List<Consumer<Event>>> observers = new ConcurrentHashMap<>();

  public static EventDispatcher getInstance() {
    return instance;
  }

  public void registerModuleObserver(String key, Consumer<Event> observer) {
    // Registering the same observer twice adds it twice, so it then runs twice per event.
    observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
  }

  // each observer runs; one failing does not stop the others nor the test
  public void notifyModuleObservers(String key, Event event) {
    // A key nobody registered for gets an empty list, so notifying it does nothing.
    for (Consumer<Event> observer : observers.getOrDefault(key, Collections.emptyList())) {
      try {
        observer.accept(event);
      } catch (Throwable t) {
        logger.error("notifyModuleObservers: observer of {} failed: {}", key, UtilityMethods.getStackTraceAsString(t));
      }
    }
  }
}
