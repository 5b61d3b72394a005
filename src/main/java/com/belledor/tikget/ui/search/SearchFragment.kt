/*
 * Hosts three search tabs in a pager that share one search box, and keeps the last keyword
 * searched on each tab in listSearch. When the user switches tabs, the box is refilled with that
 * tab's saved keyword and given a hint for that tab. Pressing Done runs the search on the current
 * tab's child fragment and saves the keyword. searchUser lets other code jump straight to tab 1
 * and search there. Every view lookup goes through requireView(), so these paths only work while
 * the fragment's view exists.
 */
package com.belledor.tikget.ui.search

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.belledor.tikget.R
import com.belledor.tikget.ui.view.LockedViewPager

class SearchFragment : Fragment() {

    private lateinit var adapter: SearchAdapter

    /**
     * Holds one saved keyword per pager position, indexed by currentItem. An entry stays empty
     * until a search runs on that tab, so switching to that tab clears the box.
     */
    private val listSearch = arrayOf("", "", "")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is created here, so searchUser must not be called before onViewCreated has
        // run.
        adapter = SearchAdapter(requireContext(), childFragmentManager)
        requireView().findViewById<LockedViewPager>(R.id.viewPager)?.adapter = adapter
        // Keeps all three pages alive, so switching tabs does not recreate the child fragments.
        requireView().findViewById<LockedViewPager>(R.id.viewPager)?.offscreenPageLimit = 3
        requireView().findViewById<TabLayout>(R.id.tabLayout)?.setupWithViewPager(requireView().findViewById(R.id.viewPager))
        requireView().findViewById<LockedViewPager>(R.id.viewPager)?.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) = Unit

                override fun onPageSelected(position: Int) {
                    requireView().findViewById<AppCompatEditText>(R.id.edtSearch)?.setText(
                        listSearch[position]
                    )
                    requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                        ?.setSelection(listSearch[position].length)
                    // Position 0 gets the challenge hint and 2 gets the music hint. Position 1, or
                    // any other value, gets the user hint.
                    when (position) {
                        0 -> requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                            .setHint(R.string.hint_search_challenge)

                        2 -> requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                            .setHint(R.string.hint_search_music)

                        else -> requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                            .setHint(R.string.hint_search_user)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) = Unit

            }
        )
        requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
            ?.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val keyword =
                        requireView().findViewById<AppCompatEditText>(R.id.edtSearch).text.toString()
                            .trim()
                    // Blank or whitespace-only input runs no search and leaves the saved keyword
                    // unchanged.
                    if (keyword.isNotEmpty()) {
                        val position =
                            requireView().findViewById<LockedViewPager>(R.id.viewPager).currentItem

                        val fragment = adapter.getItem(position) as? SearchChildFragment
                        if (fragment != null) {
                            fragment.search(keyword, false)
                        }

                        // The keyword is saved only after a non-empty search, so coming back to
                        // this tab shows the last keyword that was actually searched.
                        listSearch[position] = keyword
                    }
                }
                // Returning false leaves the Done action unconsumed, so the edit text's default
                // handling still runs.
                false
            }

    }

    fun searchUser(uniqueId: String) {
        // The keyword is stored before switching pages, because setting currentItem can fire
        // onPageSelected, which copies listSearch[1] into the box.
        listSearch[1] = uniqueId
        requireView().findViewById<LockedViewPager>(R.id.viewPager)?.currentItem = 1
        requireView().findViewById<AppCompatEditText>(R.id.edtSearch)?.setText(listSearch[1])
        requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
            ?.setSelection(listSearch[1].length)

        val fragment = adapter.getItem(1) as? SearchChildFragment
        if (fragment != null) {
            fragment.search(uniqueId, false)
        }
    }
}
