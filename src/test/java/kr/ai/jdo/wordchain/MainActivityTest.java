/*
 * Checks that starting MainActivity loads the bundled index.html and registers an AdBridge as Ads
 * and a BillingBridge as Billing, read back through the WebView shadow.
 */
package kr.ai.jdo.wordchain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class) @Config(shadows = Page.Web.class)
public class MainActivityTest {

    /** 시작: 페이지를 열고 두 브리지를 Ads, Billing 으로 붙인다. */
    @Test public void startLoadsPageWithBothBridges() {
        Page p = new Page();
        assertEquals("file:///android_asset/index.html", shadowOf(p.web).getLastLoadedUrl());
        assertEquals(AdBridge.class, p.ads.getClass());
        assertEquals(BillingBridge.class, p.billing.getClass());
    }
}
