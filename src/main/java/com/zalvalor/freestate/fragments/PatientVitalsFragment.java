/*
 * Shows a patient's vitals screen as a two-page swipeable pager with a tab strip, a back button
 * and pull-to-refresh. The user id and name come in through the arguments bundle, are restored in
 * onCreate and are handed to each page fragment. onCreateView inflates the layout and caches the
 * host activity and refresh widget. onStart and the refresh gesture both call setupViews, which
 * rebuilds the pager, returns to the last selected page and clears the refresh spinner after one
 * second.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

public class PatientVitalsFragment extends Fragment {

    String _userName, _userId;

    /**
     * Used when the framework recreates the fragment; the id and name are then read back from the
     * arguments bundle in onCreate.
     */
    public PatientVitalsFragment()
    {
    }

    /**
     * The values go into the arguments bundle as well as the fields, because after recreation only
     * the bundle copy is read back in onCreate.
     */
    public PatientVitalsFragment(String userId, String userName)
    {
        this._userId = userId;
        this._userName = userName;
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("userName", userName);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the no-arg constructor was used and no bundle was set; the
        // fields then stay null and the pages get null ids.
        if (getArguments() != null)
        {
            this._userId = getArguments().getString("userId");
            this._userName = getArguments().getString("userName");
        }
    }

    View view;

    FragmentPagerAdapter adapterViewPager;
    MainActivity parent;
    SwipeRefreshLayout swipeRefresh;

    @Override
    public void onStart() {
        super.onStart();

        setupViews();
    }

    /**
     * Relies on view and parent set in onCreateView, which the lifecycle runs before onStart. Each
     * call builds a fresh adapter over the child fragment manager.
     */
    void setupViews()
    {
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewPager vpPager = (ViewPager) view.findViewById(R.id.vpPager);
                TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
                // The tabs are linked before the adapter is attached; with TabLayout's default
                // auto-refresh they are rebuilt once setAdapter runs.
                tabLayout.setupWithViewPager(vpPager);

                adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
                vpPager.setAdapter(adapterViewPager);
                vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Remembers the page so that a rebuild from a refresh lands on it again.
                        currentIndex = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // The no-arg Handler binds to the current thread's looper, which is the UI thread
                // inside runOnUiThread. The spinner is cleared 1000 ms after the rebuild, whether
                // or not the pages have loaded.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Stop the refresh indicator after a short delay
                        if (swipeRefresh != null)
                        {
                            if (swipeRefresh.isRefreshing())
                            {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }, 1000);

                // A newly attached adapter starts on page 0, so the saved index is applied last.
                vpPager.setCurrentItem(currentIndex);
            }
        });

    }
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private int NUM_ITEMS = 2;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 are requested, because getCount returns 2.
            switch (position) {
                case 0:
                    return new VitalsFragment(_userId, _userName);
                case 1:
                    return new ThreshholdsFragment(_userId, _userName);
                default:
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Every position other than 0 gets the "Alerts" title.
            return position == 0 ? "Patient's Vitals" : "Alerts";
        }

    }

    /**
     * Kept only in memory for as long as this fragment instance lives; it is not written to a
     * bundle.
     */
    int currentIndex = 0;

    boolean loading = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_patient_vitals, container, false);


        // The host must be a MainActivity, otherwise this cast throws ClassCastException.
        parent = (MainActivity)getActivity();


        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(
                R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3
        );

        // A pull only rebuilds the pager; the spinner is stopped by the delayed runnable in
        // setupViews.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                setupViews();
            }
        });


        return view;
    }

}
