/*
 * Feeds Search's pager three SearchChildFragments, built once with type_search set to 0, 1 and 2
 * in the tab order challenge, user, music.
 */
package com.belledor.tikget.ui.search

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.belledor.tikget.R

/** The challenge, user and music pages; getItem returns the page that is held, so callers reach the live one. */
class SearchAdapter(private val context: Context, fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val titles = intArrayOf(R.string.tab_challenge, R.string.tab_user, R.string.tab_music)
    private val fragments = titles.indices.map { type ->
        SearchChildFragment().apply { arguments = Bundle().apply { putInt("type_search", type) } }
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount() = fragments.size

    /**
     * titles and fragments share indices, so a position picks the matching label.
     */
    override fun getPageTitle(position: Int): CharSequence = context.getString(titles[position])
}
