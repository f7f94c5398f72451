/*
 * Supplies the two pages of a ViewPager2: position 1 shows the virtual keyboard and every other
 * position shows the summary. Both fragments are created once in the constructor and returned
 * again on each createFragment call, which also tells the keyboard fragment whether it is the page
 * being shown.
 */
package com.evvovex.pianotuner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class PageAdapterKeys extends FragmentStateAdapter {

	public static final int PAGE_BLANK = 0;
	public static final int PAGE_KEYS = 1;
	private final SummaryFragment summaryFragment;
	private final VirtualKeyboardFragment keyBoardFragment;
	
	public PageAdapterKeys(FragmentManager fragmentManager, Lifecycle lifecycle, boolean mute) {
		super(fragmentManager, lifecycle);
		summaryFragment = (SummaryFragment) fragmentManager.getFragmentFactory().instantiate(SummaryFragment.class.getClassLoader(), SummaryFragment.class.getName());
		keyBoardFragment = VirtualKeyboardFragment.newInstance(mute);
	}

	@Override
	public Fragment createFragment(int position) {
		switch (position) {
		case PAGE_KEYS:
			keyBoardFragment.toggleDisplayed(true);
			return keyBoardFragment;
		default:
			keyBoardFragment.toggleDisplayed(false);
			return summaryFragment;
		}
	}

	@Override
	public int getItemCount() {
		return 2;
	}

}
