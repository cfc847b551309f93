/*
 * Shows a menu list whose items come from the array resource passed in the launching intent, with
 * the main page as the default. On the main page a background task makes sure the database exists,
 * showing a progress dialog while it is created. It then loads the book list and, after a fresh
 * database, recomputes page numbers for every book. Item clicks are enabled only after that task
 * succeeds, and when online the app update check runs before the data update check. Results from
 * child screens lower unread counts and redraw the list, back needs a double press on the main
 * page, and search works only when there is exactly one book.
 */
package com.priterex.booklib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;

public class MainPageActivity extends MyActivity {
    GlobalApp App;
    String AppKey;
    MenuItems MyMenuItems;
    ListView MainLV;
    /**
     * Holds the menu array resource id; only R.array.MainPageItems turns on the database, update,
     * double-back and unread handling below, so other ids act as plain submenus.
     */
    int MenuItemsID;
    BookInfoClass ApplistBookInfo;

    CheckAppApkUpdate checkSelfApkUpdate;
    CheckAppDataUpdate checAppDataUpdate = null;

    ArrayList<BookInfoClass> BookList = null;
    /**
     * Set by the first back press on the main page and cleared again by a delayed runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;
    public TocIDClass DIndexTocID = null;

    public String lastUpdateStr = "";
    /**
     * Shared by both UpdatePageNos passes so the progress count keeps climbing across the visible
     * and invisible lists.
     */
    int bookCounter;

    /**
     * Also runs again after settings returns, rebuilding the layout and menu; it never attaches
     * the item click listener, so each caller must do that afterwards.
     */
    void Initview()
    {
        setContentView(R.layout.list_view);
        int TitleID = getIntent().getIntExtra("MenuTitleID", R.string.app_name);
        setTitle(getResources().getString(TitleID));

        App = getApp();
        AppKey = App.getAppKey();
        InitMenu();
    }

    void InitMenu()
    {
        MenuItemsID = getIntent().getIntExtra("ItemsID", R.array.MainPageItems);

        MyMenuItems = new MenuItems();
        MyMenuItems.FillItemInfo(this, MenuItemsID);

        MainLV = (ListView) findViewById(android.R.id.list);
        ArrayAdapter<MenuItemInfo> TheAdapter = MyMenuItems.GetAdapter(this);
        // The adapter is set here but clicks stay unhandled until the background task succeeds, so
        // taps during loading do nothing.
        MainLV.setAdapter(TheAdapter);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Initview();
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker, so
        // dialogs are made and dismissed only in the two UI callbacks.
        new AsyncTask<Integer, Integer, Boolean>() {
            MyDBHelper dbh;
            ProgressDialog pDlg = null;
            boolean LastDBExists = true;
            @Override
            protected void onPreExecute()
            {
                if (MenuItemsID == R.array.MainPageItems) {
                    dbh = new MyDBHelper(MainPageActivity.this);
                    // The dialog is made only when the database is missing and is handed to the
                    // helper, which can then update its text while the copy runs.
                    LastDBExists = dbh.LastDBExists();
                    if (!LastDBExists) {
                        String DBCopyDlgMess = getResources().getString(R.string.loading) + "...";
                        pDlg = new ProgressDialog(MainPageActivity.this);
                        pDlg.setCancelable(false);
                        pDlg.setMessage(DBCopyDlgMess);
                        pDlg.show();
                        dbh.pDlg = pDlg;
                        dbh.DlgMess = DBCopyDlgMess;
                    }
                }
            }
            @Override
            protected Boolean doInBackground(Integer... params) {
                try {
                    if (MenuItemsID == R.array.MainPageItems) {
                        if (!LastDBExists) {
                            // Opening the database makes the helper create it; a null result fails
                            // the task, which shows the error dialog.
                            SQLiteDatabase db = dbh.getReadableDatabase();
                            if (db == null)
                                return false;
                            db.close();
                            dbh.close();

                            // After a fresh database, page numbers are recomputed for every book;
                            // when the database already existed this step is skipped.
                            FillBookList();
                            UpdatePageNos(pDlg);
                        }
                        else {
                            dbh.close();
                            FillBookList();
                        }
                    }
                    // Submenus reach here with no database work and still count as success.
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            @Override
            protected void onPostExecute(Boolean resultOK) {
                if (pDlg != null)
                    pDlg.cancel();

                if (resultOK) {
                    MainLV.setOnItemClickListener(MyMenuItems.GetItemClick(MainPageActivity.this));

                    if (MenuItemsID == R.array.MainPageItems) {
                        // Updates are checked only from the main page and only with a network
                        // connection.
                        if (GlobalApp.isNetworkConnected(MainPageActivity.this)) {
                            CheckUpdates();
                        }
                    }
                }
                else {
                    // Non-cancelable, and its single button closes the activity, so the user
                    // cannot reach a menu without a working database.
                    new AlertDialog.Builder(MainPageActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.error)
                            .setMessage(R.string.db_copy_error)
                            .setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }.execute();
    }
    /**
     * On any failure lastUpdateStr is reset to an empty string instead of keeping an older value.
     */
    public void FillAppDateStr()
    {
        try {
            MyDBHelper dbh = new MyDBHelper(MainPageActivity.this);
            lastUpdateStr = dbh.GetAppPersianDate(App.getAppKey(), App.EnableBookUpdate);
            dbh.close();
        }
        catch(Exception e) {
            e.printStackTrace();
            lastUpdateStr = "";
        }
    }
    /**
     * Runs on the background thread, which is why every list redraw here is posted with
     * runOnUiThread.
     */
    public void FillBookList()
    {
        FillAppDateStr();

        if (BookList != null)
            BookList.clear();
        BookList = App.GetBookList(MainPageActivity.this);

        if (App.AllUreads > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainLV.invalidateViews();
                }
            });
        }

        // An index of -1 means the menu has no app-list entry, so its unread info is not loaded.
        if (MyMenuItems.AppListIdx != -1) {
            ApplistBookInfo = App.FromBookKey(MainPageActivity.this, "app");

            if (ApplistBookInfo.Unreads.HasUnread()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainLV.invalidateViews();
                    }
                });
            }
        }
        if (MyMenuItems.DIndexIdx != -1) {
            MenuItemInfo Info = MyMenuItems.GetItemInfo(MyMenuItems.DIndexIdx);

            BookInfoClass BookInfo = App.FromBookKey(MainPageActivity.this, Info.getKey());
            // The entry's value is parsed as a TOC id; text that is not a number throws here and
            // fails the background task.
            int TocID = Integer.parseInt(Info.getVal());
            DIndexTocID = BookInfo.GetTocByID(MainPageActivity.this, TocID);

            // The shared invisible TOC list is emptied and this one TOC added, so it holds only
            // this menu's entry after each fill.
            if (App.InvisibleTocList != null) {
                App.InvisibleTocList.clear();
            }
            App.InvisibleTocList.add(new TocData(AppKey, Info.getKey(), TocID));

            if ((DIndexTocID != null) && (DIndexTocID.Unreads.HasUnread())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainLV.invalidateViews();
                    }
                });
            }
        }
    }
    /**
     * The app update check runs first and shares one progress dialog with the data update check
     * that its listener may start next.
     */
    public void CheckUpdates()
    {
        String UpdateDlgMess = getResources().getString(R.string.checking) + "...";
        final ProgressDialog pDlg = new ProgressDialog(this);
        pDlg.setCancelable(false);
        pDlg.setMessage(UpdateDlgMess);
        pDlg.show();

        checkSelfApkUpdate = new CheckAppApkUpdate(MainPageActivity.this, AppKey);
        checkSelfApkUpdate.pDlg = pDlg;
        checkSelfApkUpdate.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {
            @Override
            public void Update(boolean isUpdated) {
                // With book updates disabled and no app-list entry, the data check is skipped and
                // the dialog is closed here.
                if (!App.EnableBookUpdate && MyMenuItems.AppListIdx == -1)
                    pDlg.dismiss();
                else {
                    checAppDataUpdate = new CheckAppDataUpdate(MainPageActivity.this);
                    checAppDataUpdate.pDlg = pDlg;
                    checAppDataUpdate.SetOnUpdateListener(new CheckUpdate.MyUpdateListener() {
                        @Override
                        public void Update(boolean isUpdated) {
                            // The list is redrawn only when the data check reports a change, on
                            // the UI thread.
                            if (isUpdated) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MainLV != null)
                                            MainLV.invalidateViews();
                                    }
                                });
                            }
                        }
                    });
                    checAppDataUpdate.execute();
                }
            }
        });
        checkSelfApkUpdate.execute();
    }
    /**
     * Posts a progress message before each book, then updates that book's page numbers on the
     * calling thread and advances the shared counter.
     */
    public void UpdatePageNos(final ProgressDialog pDlg, ArrayList<BookInfoClass> TheList, final int NoAllBooks) {
        final Resources Res = getResources();

        for (final BookInfoClass book : TheList) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pDlg != null)
                        pDlg.setMessage(Res.getString(R.string.preparing) + " (" + bookCounter + "/" + NoAllBooks + ")");
                }
            });

            App.UpdatePageNos(MainPageActivity.this, book.BookID);
            bookCounter++;
        }
    }
    /**
     * With 3 visible and 2 invisible books NoAllBooks is 5; the counter starts at 1, reaches 4
     * before the invisible pass and ends at 6.
     */
    public void UpdatePageNos(ProgressDialog pDlg) {
        bookCounter = 1;
        int NoAllBooks = BookList.size() + App.InvisibleBookList.size();

        UpdatePageNos(pDlg, BookList, NoAllBooks);
        UpdatePageNos(pDlg, App.InvisibleBookList, NoAllBooks);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityResult.FROM_APPLIST.value()) {
            // resultCode is used as the number of app unreads to subtract, and the new count is
            // then saved through UpdateUnread.
            ApplistBookInfo.Unreads.MinusUnreads(resultCode, MediaTypes.APP);
            ApplistBookInfo.UpdateUnread(this);
            if (MainLV != null)
                MainLV.invalidateViews();
        }
        else if (requestCode == ActivityResult.FROM_SETTINGS.value()) {
            // Settings may change the menu, so the view is rebuilt and the click listener attached
            // again, since Initview leaves it unset.
            Initview();
            MainLV.setOnItemClickListener(MyMenuItems.GetItemClick(MainPageActivity.this));
        }
        else if (requestCode == ActivityResult.FROM_MEDIA_SELECT.value()) {
            if (MainLV != null)
                MainLV.invalidateViews();
        }
        else if (requestCode == ActivityResult.FROM_MAIN_INDEX.value()) {
            if (MainLV != null)
                MainLV.invalidateViews();
        }
        else if (requestCode == ActivityResult.FROM_BOOK_INDEX.value()) {
            // resultCode is taken off the global unread total; the per-book count changes only
            // when a TocMediaType extra comes back, and it is applied to the first book in
            // BookList.
            App.AllUreads -= resultCode;
            if ((data != null) && (data.getSerializableExtra("TocMediaType") != null)) {
                MediaTypes TocMediaType = (MediaTypes) data.getSerializableExtra("TocMediaType");

                BookInfoClass CurBook = BookList.get(0);
                CurBook.Unreads.MinusUnreads(resultCode, TocMediaType);
                CurBook.UpdateUnread(this);
            }
            if (MainLV != null)
                MainLV.invalidateViews();
        }
        else if (requestCode == ActivityResult.FROM_MEDIADOWNLOADEDLIST.value()) {
            // Passes the child's result code on to whoever started this activity.
            setResult(resultCode);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Both update tasks are cancelled with interruption so their listeners do not keep working
        // on a destroyed activity.
        if (checkSelfApkUpdate != null)
            checkSelfApkUpdate.cancel(true);
        if (checAppDataUpdate != null)
            checAppDataUpdate.cancel(true);
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Submenus go back at once; the double press applies only to the main page.
        if (MenuItemsID != R.array.MainPageItems)
            super.onBackPressed();
        else {
            // On the main page, a second back press within two seconds exits
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.back_again), Toast.LENGTH_SHORT).show();

            // After 2000 ms the flag clears, so a later press starts the two-step exit over.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
    @Override
    public boolean onSearchRequested() {

        boolean bResult = false;
        // Search starts only when exactly one book is loaded; in any other case the method returns
        // false and no search starts.
        if (BookList != null && BookList.size() == 1) {
            Bundle appData = new Bundle();
            ArrayList<BookInfoClass> IA = new ArrayList<BookInfoClass>();
            IA.add(BookList.get(0));
            appData.putSerializable("BookInfoArray", IA);

            // The last query is read from preferences named by AppKey, with an empty string when
            // none is saved.
            SharedPreferences prefs = getSharedPreferences(AppKey, MODE_PRIVATE);
            String LastQuery = prefs.getString("SearchQuery", "");
            // The saved query is prefilled and selected, the single book goes along in appData,
            // and global search is off.
            startSearch(LastQuery, true, appData, false);
            bResult = true;
        }
        return bResult;
    }
}
