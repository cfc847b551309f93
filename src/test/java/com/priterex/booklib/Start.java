/*
 * Runs the main page under Robolectric and prints its title, then each of its texts.
 */
package com.priterex.booklib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start in its host (see README): prints what the main page shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainPageActivity page = Pages.start(null);
        System.out.println(page.getTitle());
        // Line breaks become " | " so each text prints as one indented line.
        for (String text : Pages.texts(page))
            System.out.println("  " + text.replace("\n", " | "));
    }
}
