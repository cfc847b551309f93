package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.priterex.booklib.db.MyDBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalAppTest {
    GlobalApp App = (GlobalApp) RuntimeEnvironment.getApplication();
    MyActivity screen = Robolectric.buildActivity(MyActivity.class).get();

    @Test
    public void savedFontSettingsGiveFontSizeAndWebPageHead() {
        assertSame(App.MitraB, App.GetCurFont());
        assertTrue(App.GetWebPageHead().contains("{direction:rtl;text-align:right;font-family:mitra;font-weight:bold;line-height:30px;font-size:19px;}"));

        App.GetSharedData().edit().putInt("FontFace", R.id.zar).putInt("FontBold", R.id.regular)
                .putInt("FontSize", R.id.large).putBoolean("NightMode", true).commit();
        App.UpdateFonts();
        assertNotSame(App.ZarB, App.Zar);
        assertSame(App.Zar, App.GetCurFont());
        assertSame(App.Zar, App.DefTextFont);
        assertEquals(27, App.DefTextSize);
        assertTrue(App.GetWebPageHead().contains("{color:white;background-color:black;direction:rtl;text-align:right;font-family:zar;font-weight:normal;line-height:40px;font-size:27px;}"));
        assertEquals("</div></body></html>", App.GetWebPageFoot());
    }

    @Test
    public void pageOrderIsLinkedLastPageFirstOrStoredReversedWhenBroken() {
        App.UpdatePageNos(screen, 1);
        assertArrayEquals(new int[] {3, 2, 1}, App.GetPageNos(1));

        MyDBHelper db = new MyDBHelper(screen);
        db.getWritableDatabase().execSQL("UPDATE Pages SET Next=9 WHERE BookID=1 AND PageNo=1");
        db.close();
        App.UpdatePageNos(screen, 1);
        assertArrayEquals(new int[] {1, 3, 2}, App.GetPageNos(1));
        App.UpdatePageNos(screen, 3);
        assertArrayEquals(new int[0], App.GetPageNos(3));
    }

    @Test
    public void sharedBookListReadsBothFormsSkipsUnknownBooksAndRemoves() {
        App.GetSharedData().edit()
                .putString("MarkBookInfo#12", "12").putInt("MarkPageNo#12", 4).putInt("MarkPagePos#12", 70)
                .putString("MarkTitle#12", "Chapter 2")
                .putString("PlaceBookInfo#12@6", "The Book#12@6v1").putString("PlaceBookInfo#99@1", "Lost#99@1").commit();

        ArrayList<BookInfoClass> marks = App.GetSharedBookList(screen, "Mark", false);
        assertEquals(1, marks.size());
        assertEquals("12", marks.get(0).BookKey);
        assertEquals(4, marks.get(0).BookPageNo);
        assertEquals(70, marks.get(0).BookScrollPos);
        assertEquals("Chapter 2", marks.get(0).MarkTitle);
        ArrayList<BookInfoClass> places = App.GetSharedBookList(screen, "Place", true);
        assertEquals(1, places.size());
        assertEquals(6, places.get(0).BookPageNo);

        App.RemoveSharedBookList(screen, "12", 4, "Mark", false);
        App.RemoveSharedBookList(screen, "12", 6, "Place", true);
        assertTrue(App.GetSharedBookList(screen, "Mark", false).isEmpty());
        assertTrue(App.GetSharedBookList(screen, "Place", true).isEmpty());
        assertFalse(App.GetSharedData().contains("MarkPageNo#12"));
    }

    @Test
    public void updateRecordsAreSplitOnCrlf() throws Exception {
        ArrayList<BookInfoClass> books = App.GetBookList(
                "<book BookKey=\"12\" Title=\"The Book\" Next=\"-1\" InMainBookList=\"1\" UnreadTEXT=\"2\" UnreadAPP=\"0\" date=\"2026-12-01\"/>\r\n"
                + "<book BookKey=\"app\" Title=\"Our apps\" Next=\"app\" InMainBookList=\"0\" UnreadTEXT=\"0\" UnreadAPP=\"5\" date=\"2026-12-02\"/>");
        assertEquals(2, books.size());
        BookInfoClass book = books.get(0), apps = books.get(1);
        assertEquals("12", book.BookKey);
        assertEquals("The Book", book.Title);
        assertEquals("-1", book.Next);
        assertTrue(book.InMainBookList);
        assertEquals(2, book.Unreads.All());
        assertEquals("2026-12-01", book.UpdateDate);
        assertEquals("app", apps.BookKey);
        assertFalse(apps.InMainBookList);
        assertEquals(5, apps.Unreads.All());
    }

    @Test
    public void localImageComesFromTheAppFolderElseTheIcon() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "booklib");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "cover.png"))) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(3, App.GetLocalImageDR("cover.png").getIntrinsicWidth());
        assertEquals(48, App.GetLocalImageDR("none.png").getIntrinsicWidth());
    }

    @Test
    public void unreadAndMenuDescriptionSpans() {
        assertEquals("Books", App.GetUnreadSpan("Books", 0).toString());
        Spanned counted = App.GetUnreadSpan("Books", 3);
        assertEquals("Books (3)", counted.toString());
        assertEquals(1, counted.getSpans(0, counted.length(), ForegroundColorSpan.class).length);
        Spanned green = App.GetUnreadSpan("New");
        assertEquals("New", green.toString());
        assertEquals(1, green.getSpans(0, green.length(), ForegroundColorSpan.class).length);

        assertEquals("Books (3)\n1405/08/29", App.GetMenuDescSpan(counted, "1405/08/29").toString());
        assertSame(counted, App.GetMenuDescSpan(counted, ""));
    }

    @Test
    public void networkVersionCodeAndInstallTime() {
        assertTrue(GlobalApp.isNetworkConnected(App));
        shadowOf((ConnectivityManager) App.getSystemService(App.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(GlobalApp.isNetworkConnected(App));

        assertEquals(2, GlobalApp.getAppVerCode(App));
        shadowOf(App.getPackageManager()).getInternalMutablePackageInfo(App.getPackageName()).firstInstallTime = 1234L;
        assertEquals(1234L, GlobalApp.getAppFirstInstallTime(App));
    }
}
