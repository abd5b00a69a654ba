/*
 * Hosts the unpaid and paid invoice lists as two tabs over a ViewPager. The pager adapter creates
 * a new page fragment for each position it is asked for, and the TabLayout takes its tab labels
 * from getPageTitle. A static flag on HomeActivity forces the unpaid tab once and is then cleared.
 */
package com.ralmenex.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmenex.R;
import com.ralmenex.activity.HomeActivity;
import com.ralmenex.invoices.PaidInvoicesFragment;
import com.ralmenex.invoices.UnpaidInvoicesFragment;

public class InvoicesFragment extends Fragment {

    /**
     * Index order must match getItem: 0 is Unpaid and 1 is Paid. getCount and the tab labels both
     * come from this array.
     */
    private static final String[] TITLES = {"Unpaid", "Paid"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoices, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the paid page.
                return position == 0 ? new UnpaidInvoicesFragment() : new PaidInvoicesFragment();
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // the overdue banner asks for the unpaid invoices
        if (HomeActivity.billingRequested) {
            viewPager.setCurrentItem(0);
            // Reset so that later openings of this fragment do not force the tab again.
            HomeActivity.billingRequested = false;
        }
        return view;
    }
}
