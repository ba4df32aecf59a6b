/*
 * Exercises the screens reached from the main screen: the product store and its billing client,
 * settings with account sign-in and deletion, the referral screen, and the terms and help pages.
 * Screens are opened by clicking a main-screen button and following the started activity. Intents
 * a screen starts for a result or for other apps are collected with started(). Each path is
 * steered by changing server state through post() and server.findUser. Results are checked through
 * server records, bromapp_prefs, toasts and dialogs.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreAndSettingsTest extends AppTest {

    /**
     * Opens a fresh main screen, clicks the given button and returns the screen of the given type
     * it leads to.
     */
    private <T extends Activity> T openFromMain(int button, Class<T> screen) throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(button).performClick();
        return follow(main, screen);
    }

    /**
     * Polls until the activity has started something. getNextStartedActivity removes the intent it
     * returns, so the one-slot array keeps it for the caller and each intent is seen only once.
     */
    private static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        waitFor("a screen to open", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void storeListsProductsByPriceAndAPurchaseIsNotMadeOrFailsItsSignature() throws Exception {
        ComprasAndroidActivity store = openFromMain(R.id.buttonBuy, ComprasAndroidActivity.class);
        ListView products = store.findViewById(R.id.list_items);
        // Waits for the adapter to hold exactly six rows before rows 0 and 5 are read.
        waitFor("the products", () -> products.getAdapter() != null && products.getAdapter().getCount() == 6);
        android.view.View first = products.getAdapter().getView(0, null, products);
        assertEquals("1 broma", ((TextView) first.findViewById(R.id.item_escudos)).getText().toString());
        assertEquals("0,99 €", ((TextView) first.findViewById(R.id.item_price)).getText().toString());
        assertEquals("24,99 €", ((TextView) products.getAdapter().getView(5, null, products).findViewById(R.id.item_price)).getText().toString());

        // With no purchase queued, BillingClient ends the flow as USER_CANCELED, so the store must
        // stay open and show no toast.
        first.performClick();
        waitFor("the purchase flow", () -> true);
        assertFalse(store.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Queues a bromas_1 purchase with purchaseState 0 and a signature string.
        // launchBillingFlow hands it to the app, and the test expects the app's signature check to
        // reject it with compra_fallida.
        BillingClient.answerNextPurchaseWith(new Purchase(new JSONObject().put("productId", "bromas_1")
                .put("purchaseToken", "token1").put("purchaseState", 0).toString(), "bm90IHNpZ25lZA=="));
        first.performClick();
        waitFor("the failure message", () -> store.getString(R.string.compra_fallida).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(store.isFinishing());
    }

    @Test
    public void settingsShowTheVersionAndSignInLinksTheGoogleAccount() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.buttonConfig).performClick();
        ConfigActivity config = follow(main, ConfigActivity.class);
        waitFor("the settings", () -> config.findViewById(R.id.versionApp) != null);
        // The version line must begin with exactly this text.
        assertTrue(((TextView) config.findViewById(R.id.versionApp)).getText().toString().startsWith(" v. 273 "));
        config.findViewById(R.id.buttonSupport).performClick();
        assertEquals(HelpActivity.class.getName(), started(config).getComponent().getClassName());
        config.findViewById(R.id.buttonTerms).performClick();
        assertEquals(TermsActivity.class.getName(), started(config).getComponent().getClassName());

        config.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = started(config);
        // The sign-in intent itself is passed back as the result data with RESULT_OK.
        shadowOf(config).receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitFor("the connected account", () -> showsConnected(config));
        // The linked account is stored under facebookId2 in bromapp_prefs.
        assertEquals("stand-in.user@example.com", config.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).getString("facebookId2", ""));
        assertFalse(config.findViewById(R.id.sign_in_button).isShown());

        // A new ConfigActivity opened from the same main screen must also show the account as
        // connected.
        main.findViewById(R.id.buttonConfig).performClick();
        ConfigActivity again = follow(main, ConfigActivity.class);
        waitFor("the connected account when opened again", () -> showsConnected(again));
    }

    /**
     * False while the view is missing or hidden; true only when it is shown and its text equals
     * facebookConnected.
     */
    private static boolean showsConnected(ConfigActivity config) {
        TextView connected = config.findViewById(R.id.connectFacebook);
        return connected != null && connected.isShown() && config.getString(R.string.facebookConnected).equals(connected.getText().toString());
    }

    private static void deleteAccount(ConfigActivity config) {
        config.findViewById(R.id.buttonCancelAccount).performClick();
        // The negative button is the one that goes ahead with deletion, as the later checks that
        // the account is gone show.
        waitForDialog("borrar tu cuenta").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void refusedSignInAndAccountDeletionShowTheirOutcome() throws Exception {
        registeredUser("34600111222");
        // Creates a server user whose did is the sign-in account's id, so linking that account is
        // refused as already joined to another user.
        post("/lua/bromapp/user/create.lua", new JSONObject().put("did", "stand-in.user@example.com").put("tags", new JSONObject()));
        ConfigActivity config = openFromMain(R.id.buttonConfig, ConfigActivity.class);
        waitFor("the settings", () -> config.findViewById(R.id.sign_in_button) != null);
        config.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = started(config);
        shadowOf(config).receiveResult(signIn, Activity.RESULT_OK, signIn);
        waitForDialog("ya está unida a otro usuario").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused link must leave facebookId2 empty.
        assertEquals("", config.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE).getString("facebookId2", ""));

        // Closing the question with back takes the loading spinner away too.
        config.findViewById(R.id.buttonCancelAccount).performClick();
        // cancel() closes the question as back does, without pressing either button.
        waitForDialog("borrar tu cuenta").cancel();
        waitFor("the spinner to go", () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof android.app.ProgressDialog && dialog.isShowing()));

        String did = Utils.getDID(config);
        // Removing the user on the server first makes the deletion request fail with errorborrado.
        post("/lua/bromapp/user/delete_user", new JSONObject().put("did", did));
        deleteAccount(config);
        waitForDialog(config.getString(R.string.errorborrado)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // With the user restored, the same deletion succeeds, and the server no longer has a
        // record for the device id read earlier.
        registeredUser("34600111222");
        deleteAccount(config);
        waitForDialog("Cuenta borrada");
        assertNull(server.findUser(did));
    }

    @Test
    public void referralScreenShowsTheCodeAndSharesTheLink() throws Exception {
        // Without a link from the server there is nothing to share.
        RecommendActivity unknown = Robolectric.buildActivity(RecommendActivity.class).setup().get();
        // Built on its own rather than from the main screen, the referral screen reports
        // failToGetIdentifier at once and again when the share button is pressed.
        waitForDialog(unknown.getString(R.string.failToGetIdentifier)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        unknown.findViewById(R.id.buttonRecommend).performClick();
        waitForDialog(unknown.getString(R.string.failToGetIdentifier));
        assertNull(shadowOf(unknown).getNextStartedActivity());

        RecommendActivity referral = openFromMain(R.id.buttonMgM, RecommendActivity.class);
        // The referral code is the user's srl field on the server.
        String code = server.findUser(Utils.getDID(referral)).optString("srl");
        waitFor("the code", () -> ((TextView) referral.findViewById(R.id.textViewIdentifier)).getText().toString().contains(code));
        assertEquals(referral.getString(R.string.recommend_a), ((TextView) referral.findViewById(R.id.textview_mgm_method)).getText().toString());
        referral.findViewById(R.id.buttonRecommend).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. Its text
        // must contain the invite link built from the server base URL and the code.
        Intent share = ((Intent) started(referral).getParcelableExtra(Intent.EXTRA_INTENT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(server.baseUrl() + "/invite/" + code));
    }

    @Test
    public void termsAndHelpOpenWithTheirContent() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Both pages put a single view straight into the content frame, so child 0 is the WebView
        // here and the TextView for help.
        android.webkit.WebView page = (android.webkit.WebView) ((android.view.ViewGroup) terms.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.legal-terms.example/app", shadowOf(page).getLastLoadedUrl());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TextView text = (TextView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());
    }
}
