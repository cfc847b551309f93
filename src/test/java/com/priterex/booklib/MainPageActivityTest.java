package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {
    GlobalApp App = (GlobalApp) RuntimeEnvironment.getApplication();
    Intent submenu = new Intent().putExtra("ItemsID", R.array.MoreItems).putExtra("MenuTitleID", R.string.more);

    @Test
    public void startShowsTitleAndItemsWithCounts() throws Exception {
        MainPageActivity page = Pages.start(null);
        assertEquals("Book Library", page.getTitle().toString());
        assertEquals(Arrays.asList("Contents (2)", "Our apps (4)", "More", "Check for updates (3)\n1405/08/29"), Pages.texts(page));

        MainPageActivity more = Pages.start(submenu);
        assertEquals("More", more.getTitle().toString());
        assertEquals(Arrays.asList("Check for updates (3)"), Pages.texts(more));
    }

    @Test
    public void firstStartCopiesDatabaseAndBuildsPageOrdersLaterStartKeepsIt() throws Exception {
        MainPageActivity page = Pages.start(null);
        assertEquals(1, page.BookList.size());
        assertEquals("3,2,1", App.getSharedString("Pages1", ""));
        assertEquals("1", App.getSharedString("Pages2", ""));

        MyDBHelper db = new MyDBHelper(page);
        db.getWritableDatabase().execSQL("UPDATE Books SET Title='Changed' WHERE BookID=1");
        db.close();
        assertEquals("Changed", Pages.start(null).BookList.get(0).Title);
    }

    @Test
    public void failedCopyShowsErrorWhoseOkClosesThePage() throws Exception {
        File databases = App.getDatabasePath("booklib.db").getParentFile();
        databases.delete();
        assertTrue(databases.createNewFile());

        MainPageActivity page = Pages.start(null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.db_copy_error), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void bookListHiddenBooksCountsAndDate() throws Exception {
        MainPageActivity page = Pages.start(null);
        assertEquals("12", page.BookList.get(0).BookKey);
        assertEquals(1, App.InvisibleBookList.size());
        assertEquals("13", App.InvisibleBookList.get(0).BookKey);
        assertEquals(3, App.AllUreads);
        assertEquals(4, page.ApplistBookInfo.Unreads.All());
        assertEquals(2, page.DIndexTocID.Unreads.All());
        TocData toc = App.InvisibleTocList.get(0);
        assertEquals(Arrays.asList("booklib", "12", 5), Arrays.asList(toc.AppKey, toc.BookKey, toc.TocID));
        assertEquals("1405/08/29", page.lastUpdateStr);
    }

    @Test
    public void menuItemOpensItsSubmenuAndUpdateItemRunsTheChecks() throws Exception {
        MainPageActivity page = Pages.start(null);
        page.MainLV.performItemClick(null, 2, 0);
        ShadowActivity.IntentForResult next = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MainPageActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(R.array.MoreItems, next.intent.getIntExtra("ItemsID", 0));
        assertEquals(R.string.more, next.intent.getIntExtra("MenuTitleID", 0));
        assertEquals(ActivityResult.FROM_MAIN_INDEX.value(), next.requestCode);

        CheckAppApkUpdate before = page.checkSelfApkUpdate;
        page.MainLV.performItemClick(null, 3, 0);
        assertNotSame(before, page.checkSelfApkUpdate);
        Pages.settle();
    }

    @Test
    public void childResultsLowerAndStoreCounts() throws Exception {
        MainPageActivity page = Pages.start(null);
        page.onActivityResult(ActivityResult.FROM_APPLIST.value(), 3, null);
        assertEquals(1, App.FromBookKey(page, "app").Unreads.All());

        page.onActivityResult(ActivityResult.FROM_BOOK_INDEX.value(), 1, new Intent().putExtra("TocMediaType", MediaTypes.TEXT));
        assertEquals(2, App.AllUreads);
        assertEquals(2, App.FromBookKey(page, "12").Unreads.All());

        page.onActivityResult(ActivityResult.FROM_SETTINGS.value(), 0, null);
        assertNotNull(page.MainLV.getOnItemClickListener());
        assertEquals(4, page.MainLV.getAdapter().getCount());

        page.onActivityResult(ActivityResult.FROM_MEDIADOWNLOADEDLIST.value(), 7, null);
        assertEquals(7, shadowOf(page).getResultCode());
    }

    @Test
    public void backTwiceWithinTwoSecondsClosesMainPageOnceClosesSubmenu() throws Exception {
        MainPageActivity page = Pages.start(null);
        page.onBackPressed();
        assertEquals(page.getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());

        MainPageActivity more = Pages.start(submenu);
        more.onBackPressed();
        assertTrue(more.isFinishing());
    }

    @Test
    public void searchStartsOnlyWithOneListedBook() throws Exception {
        MainPageActivity page = Pages.start(null);
        App.putSharedString("SearchQuery", "light");
        assertTrue(page.onSearchRequested());
        page.BookList.add(page.BookList.get(0));
        assertFalse(page.onSearchRequested());
    }

    @Test
    public void mainPageTocItemIsInvisible() throws Exception {
        Pages.start(null);
        assertTrue(App.IsTocInvisible(5, "12"));
        assertFalse(App.IsTocInvisible(6, "12"));
    }
}
