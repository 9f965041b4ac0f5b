package com.browserstack.e2e;

import java.net.URL;
import java.util.Objects;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;

// One driver for the whole <test>, made on TestNG's main thread; run with -parallel methods, the test runs on another.
public class SharedDriverScenario {
  private RemoteWebDriver driver;

  @BeforeTest
  public void openBrowser() throws Exception {
    driver = new RemoteWebDriver(new URL(System.getenv("BROWSERSTACK_HUB_URL")), new ChromeOptions());
  }

  @Test
  public void failsWithoutMessage() {
    // The capability is absent, so requireNonNull throws a NullPointerException with no message.
    // The reason expected is just its class name.
    Objects.requireNonNull(driver.getCapabilities().getCapability("no-such-capability"));
  }

  /**
   * alwaysRun ends the shared session even after the failing test.
   */
  @AfterTest(alwaysRun = true)
  public void quit() {
    driver.quit();
  }
}
