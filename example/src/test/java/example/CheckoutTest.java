/*
 * Loads the shop page and asserts that the element with id total reads $10, reporting any mismatch
 * under "checkout total".
 */
package example;

import org.openqa.selenium.By;
import org.testng.Assert;
import org.testng.annotations.Test;

public class CheckoutTest extends BaseTest {
  @Test
  public void totalIsTenDollars() {
    openShop();
    // fails on purpose: the page says $12
    Assert.assertEquals(driver.findElement(By.id("total")).getText(), "$10", "checkout total");
  }
}
