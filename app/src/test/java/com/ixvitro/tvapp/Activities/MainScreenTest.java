/*
 * Checks MainActivity under Robolectric for three things: its five-tab layout and which tab it
 * opens on, the actions in its toolbar options menu, and its storage-permission request. Two tests
 * log in through TestSupport.openMain. The permission test instead denies storage on the
 * application shadow and builds the activity directly. Results are read from the views, the action
 * bar title, the intents the activity starts, and the static Constant.right_granted flag.
 */
package com.ixvitro.tvapp.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.TestSupport;
import com.ixvitro.tvapp.Widget.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The main screen: its five tabs, the options menu and the storage permission request. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The Robolectric application, used to resolve expected string resources and, through its
     * shadow, to deny permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Dispatches a single touch at (10, 10) with equal down and event times and no meta state, and
     * returns whether the view consumed it.
     */
    private static boolean touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void fiveTabsOpenOnHistoryOnlineAndStayOnDownloadsOffline() {
        // user1 lands on index 4, whose action bar title is the history string, and selecting tab
        // 0 moves the pager and title to home.
        MainActivity main = TestSupport.openMain("user1", "pass1").get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.viewpager);
        assertEquals(5, tabs.getTabCount());
        // Every tab carries a custom view containing an imageView, so each of the five tabs must
        // have been given one.
        for (int i = 0; i < 5; i++) assertNotNull(tabs.getTabAt(i).getCustomView().findViewById(R.id.imageView));
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, tabs.getSelectedTabPosition());
        assertEquals(app.getString(R.string.history), main.getSupportActionBar().getTitle());
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(app.getString(R.string.home), main.getSupportActionBar().getTitle());

        // For user4 the screen opens on index 3 with the downloads title, and the rest of the test
        // checks that it cannot be moved from there.
        main = TestSupport.openMain("user4", "pass4").get();
        tabs = (TabLayout) main.findViewById(R.id.tabs);
        pager = (CustomViewPager) main.findViewById(R.id.viewpager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(app.getString(R.string.downloads), main.getSupportActionBar().getTitle());
        // The tab strip is the TabLayout's first child, so its fifth child is the tab view at
        // index 4.
        View historyTab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(4);
        assertTrue(touch(historyTab, MotionEvent.ACTION_DOWN));
        assertTrue(touch(historyTab, MotionEvent.ACTION_UP));
        // A down event handed straight to the pager is not consumed, so swiping the pager does not
        // page; the pager still shows index 3 afterwards.
        assertEquals(false, pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void optionsMenuOpensSearchAndTheSettingsScreens() {
        MainActivity main = TestSupport.openMain("user1", "pass1").get();
        // Runs the pending main-looper tasks before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();

        assertNotNull(menu.findItem(R.id.action_search));
        menu.performIdentifierAction(R.id.action_search, 0);
        // With tab 4 selected, search starts SearchingActivity marked as a normal invocation.
        Intent search = TestSupport.nextStarted(main, 5000);
        assertEquals(SearchingActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(SearchingActivity.INVOKER_NORMAL, search.getIntExtra(SearchingActivity.INVOKER, 0));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        // After tab 3 is selected, the same menu item passes INVOKER_DOWNLOADS instead.
        menu.performIdentifierAction(R.id.action_search, 0);
        assertEquals(SearchingActivity.INVOKER_DOWNLOADS, TestSupport.nextStarted(main, 5000).getIntExtra(SearchingActivity.INVOKER, 0));

        // Parallel arrays: the menu item at index i must start the activity class at the same
        // index, so both need the same length and order.
        int[] items = {R.id.action_app_settings, R.id.action_terminal_settings, R.id.action_user_settings};
        Class<?>[] screens = {AppConfigActivity.class, TerminalConfigActivity.class, UserConfigActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertNotNull(menu.findItem(items[i]));
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), TestSupport.nextStarted(main, 5000).getComponent().getClassName());
        }
    }

    @Test
    public void asksForStorageWhenNotGrantedAndRecordsTheGrant() {
        // After a normal login the activity requests no permission, so the last requested
        // permission is null.
        MainActivity granted = TestSupport.openMain("user1", "pass1").get();
        assertNull(shadowOf(granted).getLastRequestedPermission());

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying both storage permissions and clearing the flag makes the next activity request
        // them and lets the grant be observed.
        shadowOf(app).denyPermissions(storage);
        Constant.right_granted = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);

        // The request code is taken from the recorded request, so the activity receives a result
        // for the request it issued itself; two grants set right_granted.
        main.onRequestPermissionsResult(request.requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(Constant.right_granted);
    }
}
