/*
 * Checks DateParser on feed and ISO dates, TimeFormatter's clock and byte-size texts, and the base
 * activity's up navigation through Screen, a minimal subclass whose parent class names come from
 * the static parents array, so each test picks them before building the activity.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FrameworkRulesTest {
    @Test
    public void parsesFeedAndIsoDatesAndRejectsOtherText() {
        assertEquals(1704189600000L, DateParser.parse("Tue, 02 Jan 2024 10:00:00 GMT").getTime());
        // A +0100 offset one hour ahead lands on the same instant as the GMT form above.
        assertEquals(1704189600000L, DateParser.parse("Tue, 2 Jan 2024 11:00:00 +0100").getTime());
        assertEquals(1704189600000L, DateParser.parse("2024-01-02T10:00:00Z").getTime());
        // A date without a time still parses; getYear counts from 1900.
        assertEquals(2024 - 1900, DateParser.parse("2024-01-02").getYear());
        // Feed forms: a weekday that does not match the date, no weekday, no seconds, a two-digit year.
        for (String feedDate : new String[] {"Mon, 02 Dec 2026 08:00:00 +0000", "02 Dec 2026 08:00:00 +0000",
                "Wed, 02 Dec 2026 08:00 +0000", "Wed, 02 Dec 26 08:00:00 +0000"}) {
            assertEquals(feedDate, 1796198400000L, DateParser.parse(feedDate).getTime());
        }
        // Free text, trailing text after a valid date, empty and null input all give null rather
        // than throwing.
        assertNull(DateParser.parse("sometime last week"));
        assertNull(DateParser.parse("2024-01-02 and more"));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void formatsClockTimesAndDownloadTexts() {
        assertEquals("0:00", TimeFormatter.formatTime(0));
        // 65 999 ms shows as 1:05, so partial seconds are cut off, not rounded.
        assertEquals("1:05", TimeFormatter.formatTime(65_999));
        // This one takes seconds: 3661 is 1 h, 1 min and 1 s.
        assertEquals("1:01:01", TimeFormatter.formatSeconds(3661));
        Context ctx = RuntimeEnvironment.getApplication();
        // A megabyte here is 1 000 000 bytes, shown with two decimals, so 3 500 000 becomes 3.50
        // MB.
        assertEquals("Downloading 2.00 MB of 3.50 MB", TimeFormatter.formatDownloadProgress(ctx, 2_000_000, 3_500_000, ctx.getString(R.string.downloading_x_of_y_bytesize)));
        // 512 bytes stay in whole bytes with a B unit.
        assertEquals("Downloading 512 B", TimeFormatter.formatBytes(ctx, 512, ctx.getString(R.string.downloading_x_bytesize)));
        assertEquals(2, TimeFormatter.toProgressUnits(3000));
    }

    /** The parent classes of the next Screen built. */
    static String[] parents;

    @Test
    public void upShowsWhenAParentLoadsAndClosesTheScreen() {
        // The first name is no loadable class; the second is a real screen, so a parent is
        // reachable and up is shown.
        parents = new String[] {"no.such.Screen", PodcastPreferences.class.getName()};
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // The title comes from setToolbarTitle in Screen.onCreate.
        assertEquals("Settings", screen.getSupportActionBar().getTitle().toString());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());

        parents = new String[] {"no.such.Screen"};
        // With only the unloadable name, no parent is reachable.
        assertFalse(new MivorioActivity.ParentChecker().isReachable(new Screen(), "material"));
    }

    public static class Screen extends MivorioActivity {
        /**
         * One checker shared by every Screen instance.
         */
        private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.options_menu_preferences);
        }

        protected void setContentView() { setContentView(R.layout.audio_main); }
        protected boolean isToolbarEnabled() { return true; }
        protected boolean isDetailActivity() { return false; }
        protected boolean getHandleCustomWindowColor() { return false; }
        protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        /**
         * Returns the test's static array, so the names in force when the activity is built decide
         * its parents.
         */
        public String[] getParentClassNamesArray() { return parents; }
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) { }
        protected String getActivityTitleForAnalytics() { return ""; }
        protected String getActivityTypeForAnalytics() { return ""; }
    }
}
