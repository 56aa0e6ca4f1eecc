/*
 * Base of the tabbed screens: a view pager (R.id.pager in the tabs layout) with one page per
 * TabSpec, and a title row above it (tabwidget layout) whose titles select their page. The pager's
 * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<index>".
 */
package com.solvanor.android.access.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvanor.android.access.R;

public abstract class TabFragmentActivity extends FragmentActivity {

	public static class TabSpec {
		final int titleRes;
		final Class<? extends Fragment> fragmentClass;
		final Bundle args;

		public TabSpec(int titleRes, Class<? extends Fragment> fragmentClass, Bundle args) {
			this.titleRes = titleRes;
			this.fragmentClass = fragmentClass;
			this.args = args;
		}
	}

	protected static class TabsAdapter extends FragmentPagerAdapter {
		private final FragmentActivity activity;
		private final TabSpec[] tabs;

		TabsAdapter(FragmentActivity activity, TabSpec[] tabs) {
			super(activity.getSupportFragmentManager());
			this.activity = activity;
			this.tabs = tabs;
		}

		@Override
		public Fragment getItem(int position) {
			return Fragment.instantiate(activity, tabs[position].fragmentClass.getName(), tabs[position].args);
		}

		@Override
		public int getCount() {
			return tabs.length;
		}
	}

	protected TabsAdapter tabsAdapter;
	private ViewPager pager;
	/**
	 * The menu item order the screen asks for; no tab screen shows a menu yet.
	 */
	protected int[] menuItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
	}

	protected void setTabs(TabSpec... tabs) {
		tabsAdapter = new TabsAdapter(this, tabs);
		pager.setAdapter(tabsAdapter);

		ViewGroup titles = (ViewGroup) pager.getParent();
		for (int i = 0; i < tabs.length; i++) {
			View tab = getLayoutInflater().inflate(R.layout.tabwidget, titles, false);
			((TextView) tab.findViewById(R.id.tabwidgetTitle)).setText(tabs[i].titleRes);
			final int position = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			titles.addView(tab, i);
		}
	}

	protected void setMenuItems(int settings, int faq, int about) {
		menuItems = new int[] { settings, faq, about };
	}
}
