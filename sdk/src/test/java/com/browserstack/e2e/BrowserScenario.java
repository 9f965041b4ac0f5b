package com.browserstack.e2e;

import java.net.URL;
import java.nio.file.Paths;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

// A user's suite, run by AgentJobsIT in a child JVM with the agent (not by surefire/failsafe themselves).
public abstract class BrowserScenario {
  protected RemoteWebDriver driver;

  @BeforeMethod
  public void openShop() throws Exception {
    driver = new RemoteWebDriver(new URL(System.getenv("BROWSERSTACK_HUB_URL")), new ChromeOptions());
    // shop.html is read from the test classpath and opened as a file URL.
    driver.get(Paths.get(BrowserScenario.class.getResource("/shop.html").toURI()).toUri().toString());
    driver.getScreenshotAs(OutputType.BASE64); // before the test has started
  }

  /**
   * alwaysRun quits a failed test's driver too. Its DELETE is what AgentJobsIT counts as a
   * session.
   */
  @AfterMethod(alwaysRun = true)
  public void quit() {
    driver.quit();
  }
}
