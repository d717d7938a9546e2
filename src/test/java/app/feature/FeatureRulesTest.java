/*
 * Checks how features react to changes in purchase state, that tokens decode only on the device
 * that made them, and that feature states are written encoded to the features table and read back
 * from it.
 */
package app.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.billing.Product.PurchaseState;
import app.crypto.AesCipher;
import app.crypto.TokenCodec;
import app.selrovex.BookInstaller;

import com.dormedex.common.DeviceIds;
import com.dormedex.imakonyv.AppTestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeatureRulesTest extends AppTestSupport {

	@Test
	public void standardFeatureIsActiveOnlyWhilePurchased() {
		StandardFeature feature = new StandardFeature("hrv01", "");
		assertFalse(feature.isActive());
		feature.onPurchaseStateChanged(PurchaseState.PURCHASED);
		assertTrue(feature.isActive());
		feature.onPurchaseStateChanged(PurchaseState.REFUNDED);
		assertFalse(feature.isActive());
	}

	@Test
	public void alcoholLevelRisesBy100PerPurchaseAndNeverFallsBelowZero() {
		// Starting from level 50, one purchase gives 150. Two refunds bring it to 0 rather than
		// -50, and a cancellation leaves it at 0. A null state is inactive.
		AlcoholFeature feature = new AlcoholFeature("bar", "ALCOHOL=50");
		feature.onPurchaseStateChanged(PurchaseState.PURCHASED);
		assertEquals("ALCOHOL=150", feature.getState());
		feature.onPurchaseStateChanged(PurchaseState.REFUNDED);
		feature.onPurchaseStateChanged(PurchaseState.REFUNDED);
		assertEquals("ALCOHOL=0", feature.getState());
		assertFalse(feature.isActive());
		feature.onPurchaseStateChanged(PurchaseState.CANCELED);
		assertEquals("ALCOHOL=0", feature.getState());
		assertFalse(new AlcoholFeature("bar", null).isActive());
	}

	@Test
	public void tokensRoundTripOnThisDeviceOnly() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String token = TokenCodec.encode(context, "SAPPHIRE");
		// Encoding the same text twice gives two different tokens, yet decoding still restores the
		// text.
		assertNotEquals(token, TokenCodec.encode(context, "SAPPHIRE"));
		assertEquals("SAPPHIRE", TokenCodec.decode(context, token));
		// Regenerating the device id makes the earlier token undecodable, and decode then returns
		// null rather than throwing.
		DeviceIds.generateUniqueId(context);
		assertNull(TokenCodec.decode(context, token));
		byte[] key = new byte[16];
		assertEquals("text", AesCipher.decrypt(AesCipher.encrypt("text", key, new byte[16]), key));
	}

	@Test
	public void featuresAreStoredEncryptedAndReadBack() throws Exception {
		waitForDatabase();
		BookInstaller installer = (BookInstaller) helper().getComponent("FeatureModule");
		installer.updateFeatureState("evn01", PurchaseState.PURCHASED, 1L, "payload");
		Cursor row = db().rawQuery("SELECT state FROM features WHERE _id='evn01'", null);
		row.moveToFirst();
		String stored = row.getString(0);
		row.close();
		// The state column holds the encoded token, not the plain feature state.
		assertNotEquals("SAPPHIRE", stored);
		assertEquals("SAPPHIRE", TokenCodec.decode(RuntimeEnvironment.getApplication(), stored));

		// Emptying the in-memory features and reopening makes hasLicense answer from what
		// onOpenRequested reads back, including hrv01, which this test never wrote.
		installer.features.clear();
		installer.onOpenRequested();
		assertTrue(installer.hasLicense("evn01"));
		assertTrue(installer.hasLicense("hrv01"));
	}
}
