package com.galrara.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.galrara.app.R;
import com.galrara.fragments.ContactsFragment;
import com.galrara.fragments.DialerFragment;
import com.galrara.fragments.RecentCallsFragment;

/**
 * Provides the ability to scroll between contacts, recent call, and dial pad fragments */
public class ContactsPagerAdapter extends FragmentPagerAdapter{

		/**
		 * Titles and fragments share one order: contacts, recent, dialer. getCount() counts titles, so
		 * both arrays must keep the same length.
		 */
		private final Integer[] titleIds = {
				R.string.contacts,
				R.string.recent,
				R.string.dialer };

		/**
		 * Created once per adapter, so getItem and getDialerFragment always hand out the same
		 * instances, until instantiateItem finds a page that the fragment manager restored.
		 */
		private ContactsFragment contactsFragment = new ContactsFragment();
		private RecentCallsFragment recentFragment = new RecentCallsFragment();
		private DialerFragment dialerFragment = new DialerFragment();
		
		private Fragment[] fragments              = new Fragment[]{ contactsFragment, recentFragment, dialerFragment};
		private Context                            context;
	
	
		/**
		 * Creates a new instance of a Contacts Pager Adapter
		 *
		 * @param manager
		 *			will be passed from an active activity that allows
		 *			the user to travel between Contact Fragments that contain contact
		 *			information
		 * @param context
		 *			will be passed from an active activity and describe
		 *			application specific information
		 */
		public ContactsPagerAdapter(FragmentManager manager, Context context) {
			super(manager);
			this.context = context;
		}
	
	
		/** Retrieves the fragment that corresponds with that position */
		@Override
		public Fragment getItem(int position) {
			// Out-of-range positions give null rather than throwing.
			return (position < 0 || position >= fragments.length ? null : fragments[position]);
		}
	
	
		/** Keeps the page that is shown, which may be one the fragment manager restored */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments[position] = fragment;
			if (fragment instanceof DialerFragment) {
				dialerFragment = (DialerFragment) fragment;
			}
			return fragment;
		}

		/** Returns the number of fragments  */
		@Override
		public int getCount() {
			return titleIds.length;
		}
	
		/** Display's the title of the fragment */
		@Override
		public CharSequence getPageTitle(int position) {
		    // No range check here: a position outside 0..2 throws ArrayIndexOutOfBoundsException.
		    return this.context.getString(titleIds[position]);
		}

		/** returns DialerFragment
		 *
		 */
		public DialerFragment getDialerFragment(){

			return dialerFragment;

		}

	}
