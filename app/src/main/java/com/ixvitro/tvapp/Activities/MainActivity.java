/*
 * Hosts a five-tab main screen: a view pager with an inner fragment adapter, linked to a tab
 * layout whose custom icon views switch between normal and selected drawables. The adapter records
 * each created or restored fragment in the shared pages array. That lets the two notification
 * requests started in onCreate push results to pages that already exist, while pages created later
 * take the stored results from the adapter. In offline or disconnected mode the downloads tab is
 * shown and tab touches are swallowed; otherwise history is the starting tab. The tab index kept
 * in currentSelectedPage decides which search mode the search item opens.
 */
package com.ixvitro.tvapp.Activities;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.Data.Results.NotificationResult;
import com.ixvitro.tvapp.Foreground;
import com.ixvitro.tvapp.Fragments.DownloadsFragment;
import com.ixvitro.tvapp.Fragments.FavoriteFragment;
import com.ixvitro.tvapp.Fragments.GenreFragment;
import com.ixvitro.tvapp.Fragments.HistoryFragment;
import com.ixvitro.tvapp.Fragments.HomeFragment;
import com.ixvitro.tvapp.Fragments.PageFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Widget.CustomViewPager;
import com.ixvitro.tvapp.utils.LOG;

public class MainActivity extends AppCompatActivity
        implements Foreground.Listener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Returned by addListener in onCreate and released in onDestroy, so the Foreground listener is
     * dropped once this activity is gone.
     */
    private Foreground.Binding listenerBinding;
    private String TAG = "MainActivity";


    private Toolbar mToolbar;
    /**
     * The first result is applied only to the home page at index 0, the second to indices 1 to 4;
     * each stays null until its request succeeds.
     */
    private NotificationResult notificationResult1, notificationResult2;
    /**
     * Indexed by tab position 0 to 4 and filled by getItem and instantiateItem; a slot is null
     * until that page has been built or restored.
     */
    private PageFragment[] pages;
    /**
     * Holds -1 until onCreate picks the starting page; onOptionsItemSelected reads it to choose
     * the search mode.
     */
    private int currentSelectedPage = -1;
    public void setCurrentPage(int page) {
        currentSelectedPage = page;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i(TAG, "onCreate()");
        // Allocated before getNotifications and before the adapter is set, because both the
        // callbacks and the adapter index into this array.
        pages = new PageFragment[5];
        this.listenerBinding = Foreground.get(getApplication()).addListener(this);

        setContentView(R.layout.activity_main);

        askWritePermission();

        getNotifications();

        IxvitroPagerAdapter pagerAdapter =
                new IxvitroPagerAdapter(getSupportFragmentManager(), this);


        CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Fills pages[3] with a downloads fragment right away; instantiateItem later overwrites
        // the slot with the fragment the fragment manager actually attaches.
        pagerAdapter.getItem(3);


        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager has made one tab per adapter page, so i indexes both the tabs and the
        // icon arrays.
        for (int i =0;i < tabLayout.getTabCount();i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getTabView(i));
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);


        // Connection types 3 and 4 only allow the downloads page; tab switching is locked
        if (ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_OFFLINE
                || ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_DISCONNECT) {
            viewPager.setCurrentItem(3);
            setCurrentPage(3);
            // The tab selection listener is added only further down, so onTabSelected does not run
            // for this starting tab; its icon and title are set here by hand.
            setTabImage(true, tabLayout.getTabAt(3));
            getSupportActionBar().setTitle(R.string.downloads);

            viewPager.setClickable(false);
            viewPager.setDynamic(false);
            // The tab layout's first child is the strip holding the tab views; a touch listener
            // that returns true consumes every event, so no tab can be tapped.
            LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
            for(int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        }
        else {

            viewPager.setCurrentItem(4);
            setCurrentPage(4);
            // As in the offline branch, the selected icon and title are set directly because no
            // selection listener exists yet.
            setTabImage(true, tabLayout.getTabAt(4));
            getSupportActionBar().setTitle(R.string.history);

        }

        // Forwards pager swipes to the tab layout so the tab selection follows; a swipe therefore
        // also reaches onTabSelected below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                LOG.i(TAG, "onCreate().onTabSelected() tab.getPosition():" + tab.getPosition());
                String title = getString(R.string.home);
                // Each position sets both the toolbar title and currentSelectedPage; for example,
                // position 2 gives the favorite title and makes search open in favorites mode.
                switch (tab.getPosition()) {
                    case 0:
                        title = getString(R.string.home);
                        setCurrentPage(0);
                        break;
                    case 1:
                        title = getString(R.string.genre);
                        setCurrentPage(1);
                        break;
                    case 2:
                        title = getString(R.string.favorite);
                        setCurrentPage(2);
                        break;
                    case 3:
                        title = getString(R.string.downloads);
                        setCurrentPage(3);
                        // pages[3] may be null or not a downloads fragment; any exception is
                        // swallowed so the title and icon below still update. The argument names
                        // this call site using the current stack frame's line number.
                        try {
                            ((DownloadsFragment) pages[3]).refreshProgramList("MainActivity onTabSelected() line:" + new Throwable().getStackTrace()[0].getLineNumber());
                        } catch (Exception e) {

                        }
                        break;
                    case 4:
                        title = getString(R.string.history);
                        setCurrentPage(4);
                        break;
                }
                getSupportActionBar().setTitle(title);

                // Only this tab's icon changes here; the previously selected tab gets its normal
                // icon through onTabUnselected.
                setTabImage(true, tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabImage(false, tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // getTag() may be null, and the caught exception makes a reselect skip the log
                // instead of crashing.
                try {
                    LOG.i(TAG, "onCreate().onTabReselected() tab:" + tab.getPosition() + " " + tab.getTag().toString());
                }catch(NullPointerException e) {
                }
            }
        });

    }

    /**
     * Needs a tab whose custom view comes from getTabView and holds R.id.imageView; the position
     * indexes both icon arrays, so only positions 0 to 4 are valid.
     */
    private void setTabImage(boolean select, TabLayout.Tab tab) {
        ImageView tabImage = (ImageView) tab.getCustomView().findViewById(R.id.imageView);
        if (select)
            tabImage.setImageResource(imageSelectResId[tab.getPosition()]);
        else
            tabImage.setImageResource(imageResId[tab.getPosition()]);
    }

    /**
     * Ordered by tab position: home, genre, favorite, downloads, then the calendar icon for
     * history.
     */
    private int[] imageResId = {
                    R.drawable.icon_home,
                        R.drawable.icon_genre,
                             R.drawable.icon_favorite,
                                 R.drawable.icon_downloads,
                                             R.drawable.icon_calendar
            };
    /**
     * Selected counterparts, in the same order as imageResId.
     */
    private int[] imageSelectResId = {
                        R.drawable.icon_home_sel,
                R.drawable.icon_genre_sel,
                    R.drawable.icon_favorite_sel,
                    R.drawable.icon_downloads_sel,
                    R.drawable.icon_calendar_sel
            };

    @Override
    public void onBackPressed() {
        // Back ends the whole process instead of returning to a previous screen.
        exitApp();
    }

    private void exitApp() {

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    /**
     * Ties the request made in askWritePermission to the matching branch of
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 500;
    /**
     * Asks only when write access is missing; either branch requests the same read and write pair
     * under REQUEST_EXTERNAL_STORAGE.
     */
    public void askWritePermission() {
        // Check if the storage write permission is already available.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Storage permission has not been granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        REQUEST_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        REQUEST_EXTERNAL_STORAGE);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // grantResults follows the requested order, index 0 for read and index 1 for write, and
        // both must be granted. An empty result, as when the request is cancelled, goes to the
        // denial branch.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                // Global flag that other code can read to learn whether storage access was
                // granted.
                Constant.right_granted = true;
            } else {
                Toast.makeText(this, "Permission is denied.", Toast.LENGTH_SHORT).show();
                Constant.right_granted = false;
                // The exit waits for the short toast, so the message is seen before the app ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, 2000);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Built once for the slide transition used by the settings screens; the search screen
        // starts without it.
        ActivityOptions options =
                ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        if (id == R.id.action_app_settings) {
            startActivity(AppConfigActivity.newInstance(getApplicationContext()), options.toBundle());
            return true;
        }

        if (id == R.id.action_search) {
            // Page 2 maps to favorites, page 3 to downloads, and every other value, including the
            // initial -1, maps to the normal mode.
            int type = SearchingActivity.INVOKER_NORMAL;
            if(currentSelectedPage == 2)
                type = SearchingActivity.INVOKER_FAVORITES;
            else if (currentSelectedPage == 3)
                type = SearchingActivity.INVOKER_DOWNLOADS;
            startActivity(SearchingActivity.newInstance(getApplicationContext(), type));
            return true;
        } else if (id == R.id.action_terminal_settings) {

            // Unlike the branches above, the terminal and user settings branches still fall
            // through to the superclass result.
            startActivity(TerminalConfigActivity.newInstance(getApplicationContext()), options.toBundle());
        } else if (id == R.id.action_user_settings) {

            startActivity(UserConfigActivity.newInstance(getApplicationContext()), options.toBundle());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts two requests: result "1" feeds the home page and result "2" feeds the other four.
     * Each result is kept in a field so getItem can apply it to pages built later. Failures are
     * ignored, leaving the field null, so those pages simply get no notification.
     */
    private void getNotifications() {
        ApiManager.getIxvitroApi().getNotifications("json", "1", new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                notificationResult1 = (NotificationResult)result.data.get("notification");
                if (pages[0] != null)
                    pages[0].setNotificationInfo(notificationResult1, 0);
            }

            @Override
            public void onFailure(int errorCode, String message) {

            }
        });

        ApiManager.getIxvitroApi().getNotifications("json", "2", new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                notificationResult2 = (NotificationResult)result.data.get("notification");
                // Starts at 1 because index 0 gets the other notification.
                for (int i=1;i < pages.length;i++) {
                    if (pages[i] != null)
                        pages[i].setNotificationInfo(notificationResult2, 0);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {

            }
        });
    }

    public  class IxvitroPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the length of pages and of both icon arrays, since the position indexes all
         * three.
         */
        final int PAGE_COUNT = 5;
        private Context context;
        private final ActionBar mActionBar;


        public IxvitroPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
            mActionBar = MainActivity.this.getSupportActionBar();
        }

        /**
         * Each call builds a new fragment, stores it in its pages slot and applies whichever
         * cached notification has already arrived. Positions outside 0 to 4 return null.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    pages[0] = HomeFragment.newInstance();
                    if (notificationResult1 != null)
                        pages[0].setNotificationInfo(notificationResult1, 0);
                    return pages[0];
                case 1:
                    pages[1] = GenreFragment.newInstance();
                    if (notificationResult2 != null)
                        pages[1].setNotificationInfo(notificationResult2, 0);
                    return pages[1];
                case 2:
                    pages[2] = FavoriteFragment.newInstance();
                    if (notificationResult2 != null)
                        pages[2].setNotificationInfo(notificationResult2, 0);
                    return pages[2];
                case 3:
                    pages[3] = DownloadsFragment.newInstance();
                    if (notificationResult2 != null)
                        pages[3].setNotificationInfo(notificationResult2, 0);
                    return pages[3];
                case 4:
                    pages[4] = HistoryFragment.newInstance();
                    if (notificationResult2 != null)
                        pages[4].setNotificationInfo(notificationResult2, 0);
                    return pages[4];
            }
            return null;
        }



        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment restored after the activity is recreated comes back here without getItem,
            // so its pages slot is set from what the fragment manager returns.
            pages[position] = (PageFragment) super.instantiateItem(container, position);
            // Returns the same object stored in the slot, so pages always refers to the fragment
            // the pager displays.
            return pages[position];
        }

        public View getTabView( int position) {
            // Inflated without a parent, starting with the unselected icon; setTabImage later
            // swaps it when the tab is selected.
            View v = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
            ImageView img = (ImageView) v.findViewById(R.id.imageView);
            img.setImageResource(imageResId[position]);
            return v;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Null titles leave each tab showing only its custom icon view.
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from the Foreground listeners added in onCreate.
        this.listenerBinding.unbind();

    }

    @Override
    public void onBecameForeground() {
        // Both Foreground callbacks only log the transition.
        LOG.i(TAG, "come foreground");
    }

    @Override
    public void onBecameBackground() {
        LOG.i(TAG, "onBecameBackground() went background");
    }
}
