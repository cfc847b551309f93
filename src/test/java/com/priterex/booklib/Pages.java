package com.priterex.booklib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

/** Starts pages as the host does and waits for their background work. */
class Pages {
    static MainPageActivity start(Intent intent) throws InterruptedException {
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
        settle();
        return page;
    }

    /** Runs the main looper until no AsyncTask is left. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getTaskCount() == pool.getCompletedTaskCount() ? quiet + 1 : 0;
        }
    }

    /** The text of each row, as drawn now. */
    static List<String> texts(MainPageActivity page) {
        ListAdapter adapter = page.MainLV.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            texts.add(((TextView) adapter.getView(i, null, page.MainLV)).getText().toString());
        return texts;
    }
}
