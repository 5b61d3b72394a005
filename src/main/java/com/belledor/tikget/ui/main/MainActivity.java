/*
 * onCreate sets the permission context and Remote Config defaults before the fragments are added.
 * It subscribes to the ad bus so that every event, after a download or not, shows the
 * interstitial, and stacks both screens in one container. The bottom bar then swaps visibility and
 * lifecycle caps through showFragment. The activity also opens videos in an outside player, jumps
 * to a user search, and holds the isDownloading flag that download code reads and sets.
 */
package com.belledor.tikget.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.belledor.tikget.R;
import com.belledor.tikget.bus.BusHelper;
import com.belledor.tikget.ui.search.SearchFragment;
import com.belledor.tikget.ui.trending.TrendingFragment;
import com.belledor.tikget.util.PermissionUtil;
import com.belledor.tikget.util.RemoteConfigHelper;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Holds the Trending and Search screens, both kept alive, and shows one at a time. The hidden one
 * is paused, so Trending's players stop while Search shows.
 */
public class MainActivity extends AppCompatActivity {
    private final TrendingFragment trendingFragment = new TrendingFragment();
    private final SearchFragment searchFragment = new SearchFragment();
    private BottomNavigationView bottomNavigation;
    InterstitialAd interstitialAd;
    /**
     * Held only in memory, so it starts false whenever the activity is created.
     */
    private boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two screens are created anew each time, so no saved fragment is restored beside them.
        super.onCreate(null);
        // Set before the fragments are added, since PermissionUtil.hasPermissions reads it.
        PermissionUtil.INSTANCE.setContext(getApplicationContext());
        RemoteConfigHelper.INSTANCE.init(this);
        setContentView(R.layout.activity_main);
        interstitialAd = new InterstitialAd(this);
        BusHelper.INSTANCE.subscribe(this, BusHelper.INSTANCE.getShowAdsEvents(), isAfterDownload -> interstitialAd.show());
        // Search starts capped at STARTED, so it never resumes before its tab is chosen.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, trendingFragment)
                .add(R.id.container, searchFragment)
                .hide(searchFragment)
                .setMaxLifecycle(searchFragment, Lifecycle.State.STARTED)
                .commit();
        bottomNavigation = findViewById(R.id.bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.navSearch) {
                trendingFragment.setDidInit();
                showFragment(searchFragment, trendingFragment);
            } else {
                showFragment(trendingFragment, searchFragment);
            }
            // Returning true lets the bar mark the tapped item selected.
            return true;
        });
    }

    @Override
    protected void onDestroy() {
        // Removes this activity's bus subscription, which the process-wide BusHelper map would
        // otherwise keep.
        BusHelper.INSTANCE.unsubscribe(this);
        super.onDestroy();
    }

    private void showFragment(Fragment show, Fragment hide) {
        getSupportFragmentManager().beginTransaction()
                .show(show).setMaxLifecycle(show, Lifecycle.State.RESUMED)
                .hide(hide).setMaxLifecycle(hide, Lifecycle.State.STARTED)
                .commitNow();
    }

    public void playVideo(Uri uri) {
        // startActivity throws ActivityNotFoundException when no app handles video.
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"));
    }

    // Search's tabs are created when it is first laid out, which a post waits for.
    public void navigateSearchUser(String uniqueId) {
        // Selecting the item runs the bar's listener, which switches to Search.
        bottomNavigation.setSelectedItemId(R.id.navSearch);
        searchFragment.requireView().post(() -> searchFragment.searchUser(uniqueId));
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }
}
