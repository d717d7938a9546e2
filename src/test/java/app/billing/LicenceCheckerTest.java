/*
 * Checks that a purchase the store lists, but whose signature does not verify, stays out of the
 * inventory even though billing itself reports ready.
 */
package app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dormedex.imakonyv.AppTestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import store.billing.StoreBillingService;

public class LicenceCheckerTest extends AppTestSupport {

	@Test
	public void aPurchaseWithAMadeUpSignatureIsRefused() throws Exception {
		StoreBillingService.addPurchase("{\"productId\":\"evn01\",\"purchaseTime\":1}", "bm90IGEgc2lnbmF0dXJl");
		LicenceChecker checker = new LicenceChecker(RuntimeEnvironment.getApplication());
		final BillingResponse[] answer = {null};
		checker.startCheck(response -> answer[0] = response);
		// startCheck posts its answer to the main looper, so the looper must be idled before
		// answer[0] is set.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(answer[0].isError());
		assertTrue(checker.isReady());
		Inventory inventory = checker.queryInventory(false, null);
		assertFalse(inventory.hasPurchase("evn01"));
		assertTrue(inventory.getProducts().isEmpty());
		assertFalse(PurchaseVerifier.verifyPurchase("", "bm90"));
	}
}
