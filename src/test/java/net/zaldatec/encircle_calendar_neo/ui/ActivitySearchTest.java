/*
 * Tests memo search as a user reaches it: start ActivityMain, pick Search in its menu, and build
 * ActivitySearch from the intent that main started for a result. Setup, teardown and most helpers
 * come from NotificationsDialogTest: saving memos, starting main, clicking menu items, settling
 * the executor and looper, and reading result rows. submit() types a query and submits it.
 * returnToMain() feeds the search screen's result back into main, so a test can check which month
 * and day main then selects.
 */
package net.zaldatec.encircle_calendar_neo.ui;

import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.assertSelected;
import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.clickMenu;
import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.currentFragment;
import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.find;
import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.rowCard;
import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.rowTexts;
import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.saveMemo;
import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.settle;
import static net.zaldatec.encircle_calendar_neo.ui.NotificationsDialogTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;

import java.time.LocalDate;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import net.zaldatec.encircle_calendar_neo.R;

/**
 * Searching the memos, from the main menu of ActivityMain started by the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySearchTest {

    /**
     * An instance is needed only to run NotificationsDialogTest's setUp and tearDown around each
     * test.
     */
    private final NotificationsDialogTest base = new NotificationsDialogTest();
    private ActivityMain main;
    /**
     * The recorded request is kept so that returnToMain can answer the same intent main started.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void setUp() {
        base.setUp();
    }

    @After
    public void tearDown() {
        base.tearDown();
    }

    @Test
    public void aWordInTwoMemosIsListedUnderTheirMonths() throws Exception {
        saveMemo(0, 2024, 3, 10, "京都へ旅行");
        saveMemo(0, 2024, 5, 20, "旅行の準備");
        // The third memo lacks the word and must not appear; the two hits are listed in date
        // order.
        saveMemo(0, 2024, 4, 1, "会議");
        ActivitySearch search = openSearch();

        submit(search, "旅行");

        // Rows alternate between a month heading and the memos that match in that month.
        assertEquals(List.of("2024年3月", "京都へ旅行", "2024年5月", "旅行の準備"), rowTexts(search.recyclerView));
    }

    @Test
    public void tappingAResultClosesSearchAndSelectsThatDay() throws Exception {
        saveMemo(0, 2024, 5, 20, "旅行の準備");
        ActivitySearch search = openSearch();
        submit(search, "旅行");

        rowCard(search.recyclerView, "旅行の準備").performClick();

        assertTrue(search.isFinishing());
        // Tapping a result finishes search with RESULT_OK, and the result intent carries the
        // chosen day.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        returnToMain(search);
        assertSelected(main, LocalDate.of(2024, 5, 20));
    }

    @Test
    public void aMonthMemoIsListedWithoutADayAndSelectsTheMonth() throws Exception {
        // Day 0 stores a memo for the whole month rather than for one day.
        saveMemo(0, 2023, 11, 0, "今月の目標");
        ActivitySearch search = openSearch();
        submit(search, "目標");
        assertEquals(List.of("2023年11月", "今月の目標"), rowTexts(search.recyclerView));

        rowCard(search.recyclerView, "今月の目標").performClick();
        returnToMain(search);

        ActivityMain.MainFragment fragment = currentFragment(main);
        assertEquals(LocalDate.of(2023, 11, 1), fragment.pageDate);
        // 41 is the last of the 42 grid cells; the test expects a month memo with no day to select
        // it.
        assertEquals(41, fragment.selectedIndex);
    }

    @Test
    public void noMatchShowsNotFoundWithTheQuery() throws Exception {
        saveMemo(0, 2024, 3, 10, "京都へ旅行");
        ActivitySearch search = openSearch();

        submit(search, "出張");

        // The toast puts the query in 「」 brackets and follows it with the not-found message.
        assertEquals("「出張」" + search.getString(R.string.msg_failed_search), ShadowToast.getTextOfLatestToast());
        assertEquals(0, search.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void onlyTheShownCalendarIsSearchedAndTheQueryIsAValue() throws Exception {
        // This memo is in calendar 1 while main shows calendar 0, so searching for its word is
        // expected to find nothing.
        saveMemo(1, 2024, 3, 10, "副の旅行");
        // The apostrophes would close an SQL string literal early if the query were pasted into
        // the SQL; the expected hit shows that they are matched as plain text.
        saveMemo(0, 2024, 6, 1, "it's 'quoted'");
        ActivitySearch search = openSearch();

        submit(search, "旅行");
        assertEquals("「旅行」" + search.getString(R.string.msg_failed_search), ShadowToast.getTextOfLatestToast());

        submit(search, "'quoted'");
        assertEquals(List.of("2024年6月", "it's 'quoted'"), rowTexts(search.recyclerView));
    }

    // ---- the user's path ----

    /** Starts the app, taps Search in the main menu and starts the screen it asked for. */
    private ActivitySearch openSearch() throws Exception {
        main = startMain(true);
        clickMenu(main, R.string.menu_main_search);
        // Robolectric records the intent main started for a result; the search screen is built
        // from that intent.
        request = shadowOf(main).getNextStartedActivityForResult();
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, request.intent).setup().get();
        settle();
        return search;
    }

    /** Types the text and presses the keyboard's search key. */
    private static void submit(ActivitySearch search, String text) throws Exception {
        // Passing true as the second argument submits the query, as the keyboard's search key
        // does.
        searchView(search).setQuery(text, true);
        settle();
    }

    private static SearchView searchView(ActivitySearch search) {
        List<android.view.View> views = find(search.getWindow().getDecorView(), SearchView.class);
        // The screen is expected to hold exactly one SearchView.
        assertEquals(1, views.size());
        return (SearchView) views.get(0);
    }

    /** Hands the search screen's result back to the main screen, as Android does on finish. */
    private void returnToMain(ActivitySearch search) throws Exception {
        Intent result = shadowOf(search).getResultIntent();
        // receiveResult delivers the result to main's activity-result handling, matched by the
        // request's intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), result);
        settle();
    }
}
