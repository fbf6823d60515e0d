package com.torvotia.googlepayiap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fendaro.fafafafa.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    /** Stands for the game's billing backend: records what reaches each hook. */
    static class Backend extends GoogleIAP {
        /**
         * Each stays null until its hook runs, so null proves that a bad request never reached the
         * backend.
         */
        String key;
        String[] ids;
        String productId;
        Boolean consumable;

        @Override
        protected void OnInitHandle(String googlePlayPublicKey) { key = googlePlayPublicKey; }

        @Override
        protected void OnRequstProducts(String[] ids) { this.ids = ids; }

        @Override
        protected void OnPurchaseProduct(String productID, boolean consumable) {
            productId = productID;
            this.consumable = consumable;
        }
    }

    private Activity activity;
    private Backend iap;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The object name is static and Init changes it, so it is reset here to keep one test from
        // leaking into the next.
        GoogleIAP.UnityGameObjName = "GooglePayIAP";
        iap = new Backend();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached the game, as the Unity stand-in logs it: "object.method: parameter". */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            if (item.msg.startsWith("UnitySendMessage "))
                messages.add(item.msg.substring("UnitySendMessage ".length()));
        return messages;
    }

    private static JSONObject lastSent(String prefix) throws Exception {
        List<String> messages = sent();
        // Only the newest message is parsed. A wrong prefix fails with the whole message text, and
        // the rest after the prefix must be valid JSON.
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith(prefix));
        return new JSONObject(last.substring(prefix.length()));
    }

    @Test
    public void initHandsKeyAndRenamesGameObject() {
        // The first argument renames the target object, so later results go to "Shop" instead of
        // "GooglePayIAP".
        iap.Init("Shop", "public-key");
        idle();
        assertEquals("public-key", iap.key);
        iap.PurchaseComplete("{}");
        // The list holds exactly one entry: Init itself is expected to send nothing to the game.
        assertEquals(Arrays.asList("Shop.PurchaseComplete: {}"), sent());
    }

    @Test
    public void requstProductsPassesIdsOrReportsFailure() {
        iap.RequstProducts("{\"productIds\":[\"gem_small\",\"gem_large\"]}");
        idle();
        assertArrayEquals(new String[]{"gem_small", "gem_large"}, iap.ids);

        // An empty array reaches the hook as a zero-length array rather than as null.
        iap.RequstProducts("{\"productIds\":[]}");
        idle();
        assertEquals(0, iap.ids.length);

        iap.ids = null;
        // Text that is not JSON never reaches the hook; the failure message ends with the raw
        // input instead.
        iap.RequstProducts("gem_small");
        idle();
        assertNull(iap.ids);
        String failure = sent().get(0);
        assertTrue(failure, failure.startsWith("GooglePayIAP.RequestProductFail: ") && failure.endsWith("gem_small"));
    }

    @Test
    public void purchaseProductPassesFieldsAndFailsBadJson() throws Exception {
        iap.PurchaseProduct("{\"productId\":\"gem_small\",\"isConsumable\":true}");
        idle();
        assertEquals("gem_small", iap.productId);
        assertEquals(Boolean.TRUE, iap.consumable);

        iap.productId = null;
        // Without isConsumable the request is rejected, yet the failure still names the product
        // that was parsed.
        iap.PurchaseProduct("{\"productId\":\"gem_large\"}");
        idle();
        assertNull(iap.productId);
        assertEquals("gem_large", lastSent("GooglePayIAP.PurchaseFail: ").getString("productId"));
    }

    @Test
    public void resultsReachGameObject() throws Exception {
        SKUItem item = new SKUItem();
        item.productID = "gem_small";
        item.title = "Gems";
        item.desc = "A bag of gems";
        item.price = "0.99";
        item.formattedPrice = "$0.99";
        item.priceCurrencyCode = "USD";
        item.skuType = "inapp";
        // The product is passed in as a list of SKUItem, and ids the store did not know are passed
        // alongside it as invalidIds.
        iap.RecieveProductInfo(new ArrayList<>(Arrays.asList(item)), new ArrayList<>(Arrays.asList("gem_gone")));
        JSONObject info = lastSent("GooglePayIAP.RecieveProductInfo: ");
        // The field formattedPrice is sent under the key "formatPrice", and the keys keep this
        // fixed order.
        assertEquals("{\"productId\":\"gem_small\",\"title\":\"Gems\",\"desc\":\"A bag of gems\",\"price\":\"0.99\","
                + "\"formatPrice\":\"$0.99\",\"priceCurrencyCode\":\"USD\",\"skuType\":\"inapp\"}",
                info.getJSONArray("skuItems").getJSONObject(0).toString());
        assertEquals("gem_gone", info.getJSONArray("invalidIds").getString(0));

        iap.PurchaseFail("gem_small", "declined");
        JSONObject fail = lastSent("GooglePayIAP.PurchaseFail: ");
        assertEquals("gem_small", fail.getString("productId"));
        assertEquals("declined", fail.getString("error"));

        // These two pass their text through unchanged, and they land at indices 2 and 3, after the
        // two messages sent above.
        iap.PurchaseComplete("{\"orderId\":\"A1\"}");
        iap.PurchaseCancel("{\"productId\":\"gem_small\"}");
        List<String> messages = sent();
        assertEquals("GooglePayIAP.PurchaseComplete: {\"orderId\":\"A1\"}", messages.get(2));
        assertEquals("GooglePayIAP.PurchaseCancel: {\"productId\":\"gem_small\"}", messages.get(3));
    }

    @Test
    public void outputLogToastAndActivity() {
        // With true, the text is also shown as a toast, which is posted to the main looper and so
        // only appears after idle.
        iap.OutputLog("Shop opened", true);
        idle();
        assertEquals("Shop opened", ShadowToast.getTextOfLatestToast());
        assertFalse(iap.IsIAPSupported());
        // The activity built in start() is expected back as the bridge's current activity.
        assertSame(activity, iap.CurrentActivity());
    }
}
