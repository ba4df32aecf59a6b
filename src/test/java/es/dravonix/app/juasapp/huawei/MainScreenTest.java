/*
 * Tests the main screen's three tabs and its toolbar: the list tab's catalogue and search, the
 * examples tab's playback, and the my jokes tab's delete, generate, play, share and download
 * actions, along with the language picker and the exit prompt. Helpers wait on the server's data
 * through waitFor before they act. opens and the share step read started screens from
 * Robolectric's record, while shownWhole and centreColour check layout and artwork. The waits
 * expect fixed counts from the server: three catalogue items, two examples and three languages.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.adapter.ExamplesRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.adapter.MyJokeRecyclerAdapter;
import es.dravonix.app.juasapp.huawei.holder.MyJokeViewHolderUtils;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

    /**
     * Clicks the button, polls until a started Intent appears and checks that it names screen;
     * each call consumes that Intent, so calls can follow one another.
     */
    private static void opens(MainActivity main, int button, Class<?> screen) {
        main.findViewById(button).performClick();
        Intent[] started = new Intent[1];
        waitFor(screen.getSimpleName(), () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
    }

    /** The person sees the card's control whole: shown, square, and inside the card's height. */
    private static boolean shownWhole(View card, int id) {
        View control = card.findViewById(id);
        // The control's own rectangle is moved into the card's coordinates so its top and bottom
        // can be compared with the card's height; card must be a ViewGroup that contains the
        // control.
        Rect bounds = new Rect(0, 0, control.getWidth(), control.getHeight());
        ((ViewGroup) card).offsetDescendantRectToMyCoords(control, bounds);
        // A height of at least the width accepts square or taller controls, and a zero height
        // fails even when the view is shown.
        return control.isShown() && control.getHeight() > 0 && control.getHeight() >= control.getWidth()
                && bounds.top >= 0 && bounds.bottom <= card.getHeight();
    }

    /** The person opens the my-jokes tab and waits for the reload that opening it starts. */
    private static RecyclerView myJokesTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(2).select();
        RecyclerView jokes = main.findViewById(R.id.myJokes);
        // The list must sit directly in a SwipeRefreshLayout, and the wait also needs exactly one
        // row, so callers place a single prank on the server first.
        SwipeRefreshLayout reload = (SwipeRefreshLayout) jokes.getParent();
        waitFor("my pranks", () -> !reload.isRefreshing() && jokes.getAdapter() != null && jokes.getAdapter().getItemCount() == 1);
        return jokes;
    }

    @Test
    public void mainScreenShowsTabsAndCreditAndOpensItsScreens() throws Exception {
        MainActivity main = mainScreen();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // A GuideView must be the last, and so topmost, child of the window's decor view.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof GuideView);
        assertEquals(main.getString(R.string.list), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.myJokes), tabs.getTabAt(2).getText().toString());
        // The credit line must read the creditos format filled with 3.
        waitFor("the credit", () -> ((TextView) main.findViewById(R.id.txtCredit)).getText().toString().equals(String.format(main.getString(R.string.creditos), 3)));
        // The language and config buttons must show pictures whose centre pixels differ.
        assertNotEquals(centreColour(main, R.id.buttonLanguage), centreColour(main, R.id.buttonConfig));
        opens(main, R.id.buttonBuy, ComprasAndroidActivity.class);
        opens(main, R.id.buttonMgM, RecommendActivity.class);
        opens(main, R.id.buttonConfig, ConfigActivity.class);
        opens(main, R.id.tv_link, TermsActivity.class);
        // Back shows the confirmExit dialog, and its positive button closes the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForDialog(main.getString(R.string.confirmExit)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the app to close", main::isFinishing);
    }

    /** The colour at the middle of the image that a toolbar button shows. */
    private static int centreColour(MainActivity main, int button) throws IOException {
        // Reads the resource id the button's drawable came from and decodes that raw resource with
        // ImageIO, so the resource must be a bitmap format ImageIO can read; the result is the
        // packed ARGB value of the middle pixel.
        int image = shadowOf(((ImageButton) main.findViewById(button)).getDrawable()).getCreatedFromResId();
        BufferedImage picture = ImageIO.read(main.getResources().openRawResource(image));
        return picture.getRGB(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** Once the catalogue is shown, the person opens the search field and searches for text. */
    private static RecyclerView search(MainActivity main, String text) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits for all three catalogue items so that the search acts on the full list.
        waitFor("the catalogue", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        main.findViewById(R.id.buscar_contactos).performClick();
        EditText search = main.findViewById(R.id.searchTxtBox);
        search.setText(text);
        // Sends the keyboard's search action, as pressing search on the keyboard would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return list;
    }

    @Test
    public void listTabShowsTheCatalogueSearchesAndOpensAPrank() throws Exception {
        MainActivity main = mainScreen();
        RecyclerView list = search(main, "multa");
        // multa matches exactly one of the three items, and clicking that row opens
        // CreateTaskActivity.
        waitFor("the search result", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        Intent[] started = new Intent[1];
        waitFor("the prank screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(CreateTaskActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void examplesTabPlaysAnExampleAndStopsItWhenLeft() throws Exception {
        MainActivity main = mainScreen();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView examples = main.findViewById(R.id.exampleJokes);
        waitFor("the examples", () -> examples.getAdapter() != null && examples.getAdapter().getItemCount() == 2);
        // Each example URL is registered with ShadowMediaPlayer as 5000 ms long with no
        // preparation delay, so the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/media/ex_pizza.wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/media/ex_multa.wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        row(examples, 0).findViewById(R.id.imageButtonSpeaker).performClick();
        waitFor("the example to play", () -> ExamplesRecyclerAdapter.mediaPlayer != null && ExamplesRecyclerAdapter.mediaPlayer.isPlaying());
        // The playing row scrolls away and its holder comes back showing the other example.
        RecyclerView.ViewHolder recycled = examples.findViewHolderForAdapterPosition(0);
        // Rebinding position 0's holder to item 1 reuses a holder that was playing; pressing its
        // speaker must then start ex_multa instead.
        examples.getAdapter().onBindViewHolder(recycled, 1);
        recycled.itemView.findViewById(R.id.imageButtonSpeaker).performClick();
        waitFor("the other example to play", () -> "ex_multa".equals(ExamplesRecyclerAdapter.idJokeActive) && ExamplesRecyclerAdapter.mediaPlayer.isPlaying());
        // Pausing and stopping the activity through shown must stop playback and clear
        // speakerActive.
        shown.pause().stop();
        assertFalse(ExamplesRecyclerAdapter.mediaPlayer.isPlaying());
        assertNull(ExamplesRecyclerAdapter.speakerActive);
    }

    @Test
    public void myJokesTabListsAndDeletesAPrank() throws Exception {
        registeredUser("34600111222");
        server.recordingDelayMs = 0;
        // prankOnServer returns the prank's id, and the card's name comes from the locally stored
        // jokename plus id preference.
        String id = prankOnServer(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE)
                .edit().putString("jokename" + id, "Pepe").commit();
        MainActivity main = mainScreen();
        RecyclerView jokes = myJokesTab(main);
        View card = row(jokes, 0);
        assertEquals("Pepe", ((TextView) card.findViewById(R.id.textName)).getText().toString());

        // A long press on lyt_general asks confirmDeleteTask; confirming removes the row, and the
        // server then sets visible to false, where a missing field reads as visible.
        card.findViewById(R.id.lyt_general).performLongClick();
        waitForDialog(main.getString(R.string.confirmDeleteTask)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the prank to go", () -> jokes.getAdapter().getItemCount() == 0);
        waitFor("the server to hide it", () -> server.tasksOf(server.findUser(Utils.getDID(main))).get(0).optBoolean("visible", true) == false);
    }

    @Test
    public void languagePickerFiltersAndAsksForTheCatalogueInTheChosenLanguage() throws Exception {
        MainActivity main = mainScreen();
        main.findViewById(R.id.buttonLanguage).performClick();
        waitFor("the languages", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewLanguages) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView languages = dialog.findViewById(R.id.recyclerViewLanguages);
        // Three languages are expected before filtering, and each filter must leave exactly one.
        waitFor("three languages", () -> languages.getAdapter().getItemCount() == 3);
        // On a Turkish device a capital I lowercases to a dotless one; the search still finds Italiano.
        java.util.Locale device = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            ((EditText) dialog.findViewById(R.id.searchLanguageTxtBox)).setText("Ital");
            waitFor("Italiano", () -> languages.getAdapter().getItemCount() == 1);
        } finally {
            // The device locale is restored in finally so that a failing wait cannot pass Turkish
            // casing rules on to later steps and tests.
            java.util.Locale.setDefault(device);
        }
        ((EditText) dialog.findViewById(R.id.searchLanguageTxtBox)).setText("engl");
        waitFor("the filter", () -> languages.getAdapter().getItemCount() == 1);
        row(languages, 0).performClick();
        // Choosing the English row stores en as the selected language.
        waitFor("the choice to be saved", () -> "en".equals(Utils.getSelectedLanguage(main)));
        // The screen is taken again from shown, and its catalogue must hold the single English
        // item.
        MainActivity again = (MainActivity) shown.get();
        RecyclerView list = again.findViewById(R.id.recyclerView);
        waitFor("the catalogue in English", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void myJokesTabGeneratesPlaysSharesAndDownloadsARecording() throws Exception {
        registeredUser("34600111222");
        server.recordingDelayMs = 0;
        String id = prankOnServer(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity main = mainScreen();
        RecyclerView jokes = myJokesTab(main);
        View card = row(jokes, 0);
        // Before generation, only the generator control is shown, whole inside the card, and the
        // speaker is hidden.
        assertTrue(shownWhole(card, R.id.imageGenerator));
        assertFalse(card.findViewById(R.id.imageButtonSpeaker).isShown());

        // Registers the recording URL expected after generation, so the shadow player can play it
        // for 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/media/recording/" + id + ".wav"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        card.findViewById(R.id.imageGenerator).performClick();
        // Confirming generateRecord makes the server set gnt, after which MyJokeRecyclerAdapter's
        // player starts the recording.
        waitForDialog(main.getString(R.string.generateRecord)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the server to generate it", () -> server.tasksOf(server.findUser(Utils.getDID(main))).get(0).optBoolean("gnt"));
        waitFor("the recording to play", () -> MyJokeRecyclerAdapter.mediaPlayer != null && MyJokeRecyclerAdapter.mediaPlayer.isPlaying());
        // The row is looked up again so that the checks see it as bound after generation, when
        // speaker, share and download replace the generator.
        View generated = row(jokes, 0);
        for (int control : new int[] {R.id.imageButtonSpeaker, R.id.imageButtonShare, R.id.imageButtonDownload}) {
            assertTrue(shownWhole(generated, control));
        }
        assertFalse(generated.findViewById(R.id.imageGenerator).isShown());

        generated.findViewById(R.id.imageButtonShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Share starts a chooser whose wrapped Intent's text ends with /share?id= followed by the
        // prank's id.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("/share?id=" + id));
        generated.findViewById(R.id.imageButtonDownload).performClick();
        waitForDialog(main.getString(R.string.downloadingSuccess));
        // After downloadingSuccess, the file at getFilePathManual for this id must be non-empty.
        assertTrue(new File(MyJokeViewHolderUtils.getFilePathManual(main, id)).length() > 0);
    }

    @Test
    public void listTabShowsNothingForAnEmptySearchOrAFailedLoad() throws Exception {
        MainActivity main = mainScreen();
        RecyclerView list = search(main, "ninguna broma se llama así");
        waitFor("no results", () -> list.getAdapter().getItemCount() == 0);

        // With the server stopped, pressing buscar_contactos again must end with the progress bar
        // gone and the list still empty.
        server.stop();
        main.findViewById(R.id.buscar_contactos).performClick();
        waitFor("the failed reload", () -> main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
