package com.brivalor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Parent widget that manages pages using a viewpager instance.
 */
public abstract class WidgetPagerWidget extends Widget
{
	// Resources
	private ViewPager mWidgetPager;
	private WidgetPagerAdapter mWidgetPagerAdapter;

	// Nested widget manager
	private WidgetManager mNestedWidgetManager;


	//region Widget lifecycle
	//-----------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Prepare UI
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		// The pager must use the android.R.id.widget_frame ID in the layout. Without it, the
		// manager still works but nothing is paged.
		mWidgetPager = (ViewPager)view.findViewById(android.R.id.widget_frame);

		if (mWidgetPager != null)
		{
			// Event handlers
			mWidgetPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				public void onPageScrollStateChanged(int state)
				{
				}


				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}


				// Idx = index of the page that has been displayed.
				public void onPageSelected(int idx)
				{
					// Notify the widget manager of the view pager event (so it can update the pager layout)
					if (mNestedWidgetManager != null)
						mNestedWidgetManager.selectWidgetByIdx(idx);
				}
			});
		}

		return view;
	}


	/**
	 * The nested manager exists only from here on. Before this, setNestedWidgetArgsList() does
	 * nothing and the page getters report 0 or null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Create the nested widget manager instance
		mNestedWidgetManager = new WidgetManager(getActivity(), savedInstanceState);
		mNestedWidgetManager.addOnWidgetListChangedListener(new WidgetManager.OnWidgetListChangedListener()
		{
			@Override
			public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList)
			{
				// Pager layout will be updated automatically because the adapter knows the nested widget manager.
				if (mWidgetPagerAdapter != null)
					mWidgetPagerAdapter.notifyDataSetChanged();

				// Notify the derived class
				onNestedWidgetListChanged(widgetManager, widgetArgsList);
			}
		});
		mNestedWidgetManager.addOnWidgetSelectedListener(new WidgetManager.OnWidgetSelectedListener()
		{
			@Override
			public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx)
			{
				// After a swipe, the manager already holds idx, so this setCurrentItem() targets
				// the current page and the manager ignores the echoed onPageSelected().
				if (mWidgetPager != null)
					mWidgetPager.setCurrentItem(idx, true);

				// Notify the derived class
				onNestedWidgetSelected(widgetManager, widgetArgs, idx);
			}
		});

		// Pager setup
		if (mWidgetPager != null)
		{
			// The parent tag is used as a prefix for nested fragment tags, which keeps pages of
			// different pager widgets apart in the child FragmentManager.
			mWidgetPagerAdapter = new WidgetPagerAdapter(getActivity(), getChildFragmentManager(), mNestedWidgetManager, getTag());
			mWidgetPager.setAdapter(mWidgetPagerAdapter);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save nested widget manager state
		if (mNestedWidgetManager != null)
			mNestedWidgetManager.onSaveInstanceState(outState);
	}


	@Override
	public void onDestroyView()
	{
		// Release the nested widget manager so it release its resources and resource listeners.
		if (mNestedWidgetManager != null)
		{
			// Releasing drops the manager's listeners, so no callback can reach the pager after
			// the view is gone.
			mNestedWidgetManager.release();
			mNestedWidgetManager = null;
		}

		// Clear the pager
		if (mWidgetPager != null)
		{
			mWidgetPager.setAdapter(null);
			mWidgetPager.setOnPageChangeListener(null);
			mWidgetPager = null;
		}

		// Clear the pager adapter
		mWidgetPagerAdapter = null;

		super.onDestroyView();
	}


	@Override
	protected int getDefaultLayoutId()
	{
		return R.layout.tritonapp_widgetpager;
	}


	@Override
	protected int getLabelId()
	{
		return R.string.tritonApp_widgetPager_label;
	}
	//-----------------------------------------
	//endregion


	//region Nested widget manager
	//-----------------------------------------
	public WidgetManager getNestedWidgetManager()
	{
		return mNestedWidgetManager;
	}

	/**
	 * Set the nested widget list.
	 * @param widgetArgsList List of widget arguments (Bundle).
	 */
	public void setNestedWidgetArgsList(ArrayList<Bundle> widgetArgsList)
	{
		if (mNestedWidgetManager != null)
		{
			mNestedWidgetManager.setWidgetList(widgetArgsList);
			// This always moves to the first page, overriding any selection that setWidgetList()
			// restored by ID. With an empty list, index 0 is stored with no widget behind it.
			mNestedWidgetManager.selectWidgetByIdx(0);
		}
	}

	/**
	 * Find a nested pager page (widget) instance.
	 * @param widgetArgs Widget argument structure (Bundle).
	 * @return Widget instance
	 */
	public Widget findNestedWidget(Bundle widgetArgs)
	{
		if (widgetArgs == null)
			return null;

		final String tag = makeNestedWidgetTag(widgetArgs);
		return (Widget)getChildFragmentManager().findFragmentByTag(tag);
	}
	//-----------------------------------------
	//endregion


	//region Helper functions
	//-----------------------------------------
	public Bundle getSelectedPageWidgetArgs()
	{
		return (mNestedWidgetManager == null ? null : mNestedWidgetManager.getSelectedWidget());
	}


	public int getSelectedPageIdx()
	{
		// This returns 0 without a manager, while the manager itself uses -1 for no selection.
		// With no selection, goToNextPage() therefore goes to page 0.
		return (mNestedWidgetManager == null ? 0 : mNestedWidgetManager.getWidgetIdx());
	}


	public int getPageCount()
	{
		return (mNestedWidgetManager == null ? 0 : mNestedWidgetManager.getWidgetCount());
	}


	public void goToPage(int idx)
	{
		if (mNestedWidgetManager != null)
		{
			// Unlike selectWidgetByIdx(), out-of-range indexes are ignored here. This keeps next
			// and previous from running past either end.
			if ((idx >= 0) && (idx < mNestedWidgetManager.getWidgetCount()))
			{
				mNestedWidgetManager.selectWidgetByIdx(idx);
			}
		}
	}


	public void goToNextPage()
	{
		goToPage(getSelectedPageIdx() + 1);
	}


	public void goToPreviousPage()
	{
		goToPage(getSelectedPageIdx() - 1);
	}


	protected abstract void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList);
	protected abstract void onNestedWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx);
	//-----------------------------------------
	//endregion


	//-----------------------------------------
	// Private classes
	//
	//-----------------------------------------
	private static class WidgetPagerAdapter extends PagerAdapter
	{
		// Resources
		private final Context mContext;
		private final FragmentManager mFragmentManager;
		private final WidgetManager mWidgetManager;

		private final String mParentWidgetTag;

		private FragmentTransaction mCurTransaction;


		public WidgetPagerAdapter(Context context, FragmentManager fm, WidgetManager nestedWidgetManager, String parentWidgetTag)
		{
			mContext = context;
			mFragmentManager = fm;
			mWidgetManager = nestedWidgetManager;
			mParentWidgetTag = parentWidgetTag;
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// One transaction collects every attach, add and detach of a pager update and is
			// committed in finishUpdate().
			if (mCurTransaction == null)
				mCurTransaction = mFragmentManager.beginTransaction();


			// Make the fragment tag
			Bundle widgetArgs = mWidgetManager.getWidgetAtIdx(position);
			String tag = Widget.makeNestedWidgetTag(mParentWidgetTag, widgetArgs);

			// Check if the fragment is already in memory
			Fragment fragment = mFragmentManager.findFragmentByTag(tag);

			// A fragment that was detached earlier is still held by the FragmentManager with its
			// state, so it is reattached instead of recreated.
			if (fragment != null)
			{
				// If already in memory, attach() it to finalize its creation
				mCurTransaction.attach(fragment);
			}
			else
			{
				// If new, create it
				fragment = Widget.instantiateFromBundle(mContext, widgetArgs);

				// Add the page to the container
				mCurTransaction.add(container.getId(), fragment, tag);
			}

			return fragment;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			if (mCurTransaction == null)
				mCurTransaction = mFragmentManager.beginTransaction();

			Fragment fragment = (Fragment)object;
			// The fragment is detached rather than removed, so it stays findable by tag and keeps
			// its state while its view is destroyed.
			mCurTransaction.detach(fragment);
		}


		@Override
		public void finishUpdate(ViewGroup container)
		{
			if (mCurTransaction != null)
			{
				// Allowing state loss lets the pager update pages after the state has been saved.
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				// Running the transaction now creates the page views before the ViewPager calls
				// isViewFromObject().
				mFragmentManager.executePendingTransactions();
			}
		}


		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return ((Fragment)object).getView() == view;
		}


		@Override
		public int getCount()
		{
			return mWidgetManager.getWidgetCount();
		}


		@Override
		public int getItemPosition(Object object)
		{
			// A page keeps the position of the widget with its ID, the ID its tag is made from.
			// POSITION_NONE makes the pager destroy the page.
			final int idx = mWidgetManager.getWidgetIdxWithId(((Fragment)object).getArguments().getString("Id"));
			return (idx >= 0 ? idx : POSITION_NONE);
		}
	}
}
