/*
 * Gives each TestNG test method its own remote Chrome session, opened before and quit after the
 * method, plus a helper that loads the shop page from the project's test resources.
 */
package example;

import java.net.URL;
import java.nio.file.Paths;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

public abstract class BaseTest {
  protected RemoteWebDriver driver;

  @BeforeMethod
  public void openBrowser() throws Exception {
    // getOrDefault falls back to the public hub only when the variable is absent, not when it is
    // empty.
    String hub = System.getenv().getOrDefault("BROWSERSTACK_HUB_URL", "https://hub.browserstack.com/wd/hub");
    driver = new RemoteWebDriver(new URL(hub), new ChromeOptions());
  }

  @AfterMethod(alwaysRun = true)
  public void closeBrowser() {
    driver.quit();
  }

  protected void openShop() {
    // The relative path is resolved against the working directory, so the tests must run from the
    // example module's root.
    driver.get(Paths.get("src/test/resources/page.html").toAbsolutePath().toUri().toString());
  }
}
