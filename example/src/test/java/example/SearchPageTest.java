/*
 * Loads the shop, clicks search, prints the page title, takes a Base64 screenshot whose result is
 * discarded, and asserts that the result element reads "1 result".
 */
package example;

import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.testng.Assert;
import org.testng.annotations.Test;

public class SearchPageTest extends BaseTest {
  @Test
  public void searchShowsOneResult() {
    openShop();
    driver.findElement(By.id("search")).click();
    System.out.println("searched the shop titled " + driver.getTitle());
    driver.getScreenshotAs(OutputType.BASE64);
    Assert.assertEquals(driver.findElement(By.id("result")).getText(), "1 result");
  }
}
