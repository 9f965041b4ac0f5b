package com.browserstack.logger;

import browserstack.shaded.org.slf4j.ILoggerFactory;
import browserstack.shaded.org.slf4j.IMarkerFactory;
import browserstack.shaded.org.slf4j.Logger;
import browserstack.shaded.org.slf4j.helpers.BasicMDCAdapter;
import browserstack.shaded.org.slf4j.helpers.BasicMarkerFactory;
import browserstack.shaded.org.slf4j.spi.MDCAdapter;
import browserstack.shaded.org.slf4j.spi.SLF4JServiceProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BrowserstackLoggerFactory {
  private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();

  public static Logger getLogger(Class<?> clazz) {
    return getLogger(clazz.getName());
  }

  // "stdoutPrinter" prints to the console; every other name writes to log/sdk.log
  public static Logger getLogger(String name) {
    return loggers.computeIfAbsent(name, SdkLogger::new);
  }

  // Registered in META-INF/services so that LoggerFactory.getLogger(..) gives the same loggers.
  public static class Provider implements SLF4JServiceProvider {
    private final IMarkerFactory markerFactory = new BasicMarkerFactory();
    private final MDCAdapter mdcAdapter = new BasicMDCAdapter();

    @Override
    public ILoggerFactory getLoggerFactory() {
      return BrowserstackLoggerFactory::getLogger;
    }

    @Override
    public IMarkerFactory getMarkerFactory() {
      return markerFactory;
    }

    @Override
    public MDCAdapter getMDCAdapter() {
      return mdcAdapter;
    }

    @Override
    public String getRequestedApiVersion() {
      return "2.0.99";
    }

    @Override
    public void initialize() {
      // nothing to set up: loggers are made when first asked for
    }
  }
}
