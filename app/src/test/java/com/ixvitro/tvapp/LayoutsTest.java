/*
 * Resolves each XML file in the module's layout folder to a layout id by its name, then inflates
 * it against a context themed with AppTheme, so a layout that breaks under the theme names itself
 * in the failure.
 */
package com.ixvitro.tvapp;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout of the app inflates under the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The relative path resolves against the working directory, so the test must run from the
        // app module's root; otherwise list() returns null.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            // getIdentifier returns 0 for a name with no layout resource, so a non-layout file in
            // the folder makes the inflate below fail.
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            try {
                // A parent with attachToRoot false lets the root's layout params resolve without
                // adding the view anywhere.
                assertNotNull(inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                // Wrapping the exception puts the failing layout's name in the report.
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}
