/*
 * Checks how MainActivity reacts to extras in its starting Intent. A deepLink value opens another
 * screen, a browser or a tab. A caption, a body and the url/ext content type open a message dialog
 * whose WebView links route back into the app. Started screens are read from Robolectric's record
 * of started activities.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinksAndMessagesTest extends AppTest {

    private static MainActivity mainWith(Intent extras) {
        return Robolectric.buildActivity(MainActivity.class, extras).setup().get();
    }

    private static Intent started(Activity from) {
        // A one-slot array lets the lambda keep the Intent it polled, since getNextStartedActivity
        // removes each Intent it returns.
        Intent[] next = new Intent[1];
        waitFor("a screen to open", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void deepLinksOpenTheirScreenOrTab() {
        // Each pair maps a deepLink value to the screen it must start.
        Object[][] screens = {{"gomgm", RecommendActivity.class}, {"goconf", ConfigActivity.class},
                {"gopromo", ComprasAndroidActivity.class}, {"gologin", RegisterScreen.class}, {"gotyc", TermsActivity.class}};
        for (Object[] link : screens) {
            MainActivity main = mainWith(new Intent().putExtra("deepLink", (String) link[0]));
            assertEquals(((Class<?>) link[1]).getName(), started(main).getComponent().getClassName());
        }
        // Everything after golink: is handed on as the Intent's data, here the web address.
        Intent browser = started(mainWith(new Intent().putExtra("deepLink", "golink:https://www.prank-web.example/x")));
        assertEquals("https://www.prank-web.example/x", browser.getDataString());

        MainActivity examples = mainWith(new Intent().putExtra("deepLink", "goejemplos"));
        waitFor("the examples tab", () -> ((ViewPager) examples.findViewById(R.id.viewpager)).getCurrentItem() == 1);
        // gojoke:task42 switches to the my jokes tab and leaves task42 in DataStore.joke_to_play.
        MainActivity joke = mainWith(new Intent().putExtra("deepLink", "gojoke:task42"));
        waitFor("the my jokes tab", () -> ((ViewPager) joke.findViewById(R.id.viewpager)).getCurrentItem() == 2);
        assertEquals("task42", DataStore.joke_to_play);
    }

    @Test
    public void messageOpensItsDialogWhoseLinksOpenTheAppsScreens() {
        String page = server.baseUrl() + "/pages/news.html";
        MainActivity main = mainWith(new Intent().putExtra("caption", "Novedades").putExtra("body", page).putExtra("content-type", "url/ext"));
        WebView message = messageShowing(page);
        // A page link ending in goconf opens ConfigActivity, as the goconf deep link does.
        shadowOf(message).getWebViewClient().shouldOverrideUrlLoading(message, server.baseUrl() + "/pages/goconf");
        assertEquals(ConfigActivity.class.getName(), started(main).getComponent().getClassName());

        // An audio link plays an example in the device's language (en_US here).
        MainActivity again = mainWith(new Intent().putExtra("caption", "Novedades").putExtra("body", page).putExtra("content-type", "url/ext"));
        WebView audio = messageShowing(page);
        shadowOf(audio).getWebViewClient().shouldOverrideUrlLoading(audio, "goaudio:dp_pizza");
        assertEquals("en", Utils.getSelectedLanguage(again));

        // A link that no installed app opens leaves the app running.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(audio).getWebViewClient().shouldOverrideUrlLoading(audio, "golink:unknown-scheme://x");
    }

    @Test
    public void currentPromotionIsShownOnceAtStart() throws Exception {
        // The promotion must appear from mainScreen alone, with no extras in the Intent.
        mainScreen();
        // The feed escapes the link's "&", so the parser hands its text over in parts.
        messageShowing(server.baseUrl() + "/pages/promo.html?from=announce&lang=es");
    }
}
