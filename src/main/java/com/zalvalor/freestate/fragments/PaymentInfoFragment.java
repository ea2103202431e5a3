/*
 * Shows a payment screen with two swipeable tabs, payment details and billing info, and an account
 * icon that opens the account screen. onCreateView inflates the layout and wires pull-to-refresh.
 * onStart and every refresh call setupViews, which rebuilds the tabbed pager and clears the
 * refresh spinner a second later. The fields parent and view come from MenuFragment, and view must
 * be set in onCreateView before setupViews runs.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.freestate.R;
import com.google.android.material.tabs.TabLayout;

public class PaymentInfoFragment extends MenuFragment {

    boolean loading = false;
    SwipeRefreshLayout swipeRefresh;

    PaymentInfoFragment paymentFragment;
    BillingInfoFragment billingInfoFragment;

    FragmentPagerAdapter adapterViewPager;

    @Override
    public void onStart() {
        super.onStart();
        setupViews();
    }

    void setupViews() {
        // Posting to the UI thread keeps the view lookups and adapter changes on the main thread;
        // a call made from onStart is already there, so it runs at once.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewPager vpPager = (ViewPager) view.findViewById(R.id.vpPager);
                ImageView imStatus = (ImageView) view.findViewById(R.id.account);
                imStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFragmentNow(new MyAccountFragment());
                    }
                });
                loadImage(imStatus);
                TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
                // The tabs are linked to the pager before the adapter is set, and they take their
                // labels from the adapter's getPageTitle.
                tabLayout.setupWithViewPager(vpPager);
                // A fresh adapter is built on each call; the child fragment manager nests the
                // pages inside this fragment.
                adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
                vpPager.setAdapter(adapterViewPager);
                // The spinner stops after a fixed 1000 ms, whether or not anything has finished
                // loading.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Stop the refresh animation
                        if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 1000); // Delay in millis

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_payment_info, container, false);

        billingInfoFragment = new BillingInfoFragment();
        paymentFragment = new PaymentInfoFragment();

        baseInit("", MenuFragment.CURRENT_SECTION.PAYMENT);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);

        // A pull-to-refresh only reruns setupViews, which rebuilds the tabs.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setupViews();
            }
        });
        return view;
    }

    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * This count must match the cases handled in getItem, so the pager asks only for positions
         * 0 and 1.
         */
        private static int NUM_ITEMS = 2;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: // Payment details page
                    return new PaymentDetailsFragment();
                case 1: // Billing info page
                    return new BillingInfoFragment();
                default:
                    // Only reached for a position of 2 or more, which getCount keeps the pager
                    // from requesting.
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0, such as 1, gets the billing title.
            return position == 0? "Payment Info": "Billing Info" ;
        }
    }

}
