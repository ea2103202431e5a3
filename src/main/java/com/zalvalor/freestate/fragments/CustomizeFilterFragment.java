/*
 * Shows a filter screen where the user picks a date range, one or more times of day, and, on one
 * of three pager tabs, weekdays per week number, specific dates or months. It then turns those
 * choices into a query string. onCreateView runs setupViews, which resets the time selection and
 * the default range, and then initViews, which wires the Day/Date/Month pager and records the
 * selected tab. Every click goes through onClick. Apply picks a builder by tab, and each builder
 * reads the range, the timezone from dataSingleton and timeList, hands the query and both dates to
 * the FilterDataInterface callback, and pops the back stack. The tab selections are read from
 * static lists: dayList here, and the lists on DateFilterFragment and MonthFilterFragmentFragment.
 */
package com.zalvalor.freestate.fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.android.material.tabs.TabLayout;
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.DatePickerDialog;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own View.OnClickListener, so every clickable view bound in setupViews is
 * routed by id through onClick.
 */
public class CustomizeFilterFragment extends Fragment implements View.OnClickListener {
    private View view;
    MainActivity parent;
    private ImageView head_back;
    /**
     * Because this list is static, it is shared by all instances and outlives the view. This class
     * only reads and clears it, and reads it as the Day tab's selection, in codes such as Mo1 or
     * Su5 that segregateDataAccordingtoWeek sorts.
     */
    public static ArrayList<String> dayList = new ArrayList<>();
    Button apply;
    Button cancel;
    LinearLayout llMorning;
    LinearLayout llAfternoon;
    LinearLayout llEvening;
    LinearLayout llNight;
    private TextView tvStart, tvEnd;
    MyPagerAdapter adapterViewPager;
    /**
     * Page index saved by onPageSelected. The field survives a detach and attach, so initViews
     * reopens the pager on the same page after refreshFragment.
     */
    int currentIndex = 0;
    /**
     * Only the tab listener sets this, and it starts at 0. Apply uses it to choose a builder: 0
     * for Day, 1 for Date, anything else for Month.
     */
    int selectedTabPosition = 0;
    private ViewPager vpPager;
    private TabLayout tabLayout;
    /**
     * Selected times of day. setupViews refills it with all four, and the toggles in onClick
     * remove and re-add entries.
     */
    private List<String> timeList;
    /**
     * Per-week buckets filled by segregateDataAccordingtoWeek, one for each week number from 1 to
     * 5, and reused on every Apply.
     */
    private ArrayList<String> week1 = new ArrayList<>();
    private ArrayList<String> week2 = new ArrayList<>();
    private ArrayList<String> week3 = new ArrayList<>();
    private ArrayList<String> week4 = new ArrayList<>();
    private ArrayList<String> week5 = new ArrayList<>();

    /**
     * Receives the finished filter: the query string plus the raw start and end dates.
     */
    public interface FilterDataInterface {
        void getCall(String s, Date start, Date end);
    }

    /**
     * Only the one-argument constructor sets this; each builder calls it when Apply succeeds.
     */
    FilterDataInterface dataInterface;

    public CustomizeFilterFragment() {
        // Required empty public constructor
    }

    public CustomizeFilterFragment(FilterDataInterface dataInterface) {
        this.dataInterface = dataInterface;
    }

    /**
     * Both start as the moment the fragment is created. setDefaultDate later moves startDate back
     * 30 days, while endDate keeps its value until the end picker changes it.
     */
    Date startDate = new Date();
    Date endDate = new Date();

    public static CustomizeFilterFragment newInstance() {
        return new CustomizeFilterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_customize_filter, container, false);
        // The cast to MainActivity is needed because onClick and the builders use its fragment
        // manager and simpleDialog.
        parent = (MainActivity) getActivity();
        // setupViews runs first because it assigns timeList and the date labels that onClick and
        // the builders rely on.
        setupViews(view);
        initViews(view);
        return view;
    }

    private void setupViews(View view) {
        // Clearing the shared static list here means each new view, including one rebuilt by
        // refreshFragment, starts with no Day selections.
        dayList.clear();
        String[] timeArray = {"morning", "afternoon", "evening", "night"};
        // A mutable copy is needed because onClick removes and adds names, which the fixed-size
        // list from Arrays.asList would reject; all four times start selected.
        timeList = new ArrayList<>(Arrays.asList(timeArray));
        parent = (MainActivity) getActivity();
        head_back = view.findViewById(R.id.head_back);
        head_back.setVisibility(View.VISIBLE);
        head_back.setOnClickListener(this);

        apply = view.findViewById(R.id.apply);
        apply.setOnClickListener(this);

        cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        llMorning = view.findViewById(R.id.llMorning);
        llMorning.setOnClickListener(this);

        llAfternoon = view.findViewById(R.id.llAfternoon);
        llAfternoon.setOnClickListener(this);

        llEvening = view.findViewById(R.id.llEvening);
        llEvening.setOnClickListener(this);

        llNight = view.findViewById(R.id.llNight);
        llNight.setOnClickListener(this);

        tvStart = view.findViewById(R.id.start);
        tvStart.setOnClickListener(this);

        tvEnd = view.findViewById(R.id.end);
        tvEnd.setOnClickListener(this);

        // The refresh icon is wired without a field because onClick only needs its id.
        view.findViewById(R.id.ivRefresh).setOnClickListener(this);
        // This call comes after tvStart and tvEnd are bound, since it writes into them.
        setDefaultDate();
    }

    private void initViews(View view) {
        // onCreateView runs on the main thread, so runOnUiThread runs this block at once, before
        // the view is returned.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vpPager = view.findViewById(R.id.vpPagerFilter);
                tabLayout = view.findViewById(R.id.tabsFilter);
                // Linking the tabs to the pager makes the tab titles come from
                // MyPagerAdapter.getPageTitle.
                tabLayout.setupWithViewPager(vpPager);
                adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
                vpPager.setAdapter(adapterViewPager);
                vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Because getItemPosition returns POSITION_NONE, this makes the pager
                        // treat every page as changed and re-instantiate its pages each time a
                        // page is selected.
                        adapterViewPager.notifyDataSetChanged();
                        currentIndex = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // Restores the page saved in currentIndex; on first creation that is 0, the Day
                // tab.
                vpPager.setCurrentItem(currentIndex);
                // This listener only records the tab position, which Apply reads later.
                tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        selectedTabPosition = tab.getPosition();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The back arrow and Cancel share one branch that pops the back
        // stack without applying anything.
        switch (v.getId()) {
            case R.id.end:
                endDatePicker();
                break;
            case R.id.start:
                startDatePicker();
                break;
            case R.id.ivRefresh:
                refreshFragment();
                break;
            case R.id.head_back:
            case R.id.cancel:
                parent.getSupportFragmentManager().popBackStack();
                break;
            // Each time-of-day block toggles its name in timeList and swaps its background and
            // icon to match. Re-adding puts the name at the end, so removing and then re-adding
            // morning gives afternoon, evening, night, morning, and the time parameter lists them
            // in that order.
            case R.id.llMorning:
                if (timeList.contains("morning")) {
                    timeList.remove("morning");
                    view.findViewById(R.id.llMorning).setBackgroundResource(R.drawable.bg_date_filter_deselect);
                    ((ImageView) view.findViewById(R.id.imgMorning)).setImageResource(R.drawable.ic_morning_grey);
                } else {
                    timeList.add("morning");
                    view.findViewById(R.id.llMorning).setBackgroundResource(R.drawable.ic_time_backgraound);
                    ((ImageView) view.findViewById(R.id.imgMorning)).setImageResource(R.drawable.ic_morning_orange);
                }
                break;
            case R.id.llAfternoon:
                if (timeList.contains("afternoon")) {
                    timeList.remove("afternoon");
                    view.findViewById(R.id.llAfternoon).setBackgroundResource(R.drawable.bg_date_filter_deselect);
                    ((ImageView) view.findViewById(R.id.imgAfternoon)).setImageResource(R.drawable.ic_afternoon_grey);
                } else {
                    timeList.add("afternoon");
                    view.findViewById(R.id.llAfternoon).setBackgroundResource(R.drawable.ic_time_backgraound);
                    ((ImageView) view.findViewById(R.id.imgAfternoon)).setImageResource(R.drawable.ic_afternoon_orange);
                }
                break;
            case R.id.llEvening:
                if (timeList.contains("evening")) {
                    timeList.remove("evening");
                    view.findViewById(R.id.llEvening).setBackgroundResource(R.drawable.bg_date_filter_deselect);
                    ((ImageView) view.findViewById(R.id.imgEvening)).setImageResource(R.drawable.ic_evening_grey);
                } else {
                    timeList.add("evening");
                    view.findViewById(R.id.llEvening).setBackgroundResource(R.drawable.ic_time_backgraound);
                    ((ImageView) view.findViewById(R.id.imgEvening)).setImageResource(R.drawable.ic_evening_orange);
                }
                break;
            case R.id.llNight:
                if (timeList.contains("night")) {
                    timeList.remove("night");
                    view.findViewById(R.id.llNight).setBackgroundResource(R.drawable.bg_date_filter_deselect);
                    ((ImageView) view.findViewById(R.id.imgNight)).setImageResource(R.drawable.ic_night_grey);
                } else {
                    timeList.add("night");
                    view.findViewById(R.id.llNight).setBackgroundResource(R.drawable.ic_time_backgraound);
                    ((ImageView) view.findViewById(R.id.imgNight)).setImageResource(R.drawable.ic_night_orange);
                }
                break;
            case R.id.apply:
                Log.d("CustomiseFilter", "Selected Tab Position -----> " + selectedTabPosition);
                // The choice follows the last tab reported by the listener, not the page currently
                // shown by the pager.
                if (selectedTabPosition == 0) {
                    Log.e("CustomiseFilter", "Size -----> " + dayList.size());
                    segregateDataAccordingtoWeek(dayList);
                } else if (selectedTabPosition == 1) {
                    Log.d("CustomiseFilter", "Size -----> " + DateFilterFragment.dateList.size());
                    segregateDataAccordingtoDate(DateFilterFragment.dateList);
                } else {
                    Log.d("CustomiseFilter", "Size -----> " + MonthFilterFragmentFragment.monthList.size());
                    segregateDataAccordingtoMonth(MonthFilterFragmentFragment.monthList);
                }
                break;
        }
    }

    /**
     * Clears the Day selection, then detaches and reattaches this fragment. That destroys and
     * rebuilds its view, so onCreateView runs again and setupViews resets the times and the start
     * date, while endDate and currentIndex keep their values.
     */
    private void refreshFragment() {
        Log.d("BEFORE", "--------dayList Element size" + dayList.size());
        dayList.clear();
        Log.d("AFTER", "--------dayList Element size" + dayList.size());
        // From API 24 on, the detach and the attach are committed as two separate transactions;
        // below that, a single transaction carries both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActivity().getSupportFragmentManager().beginTransaction().detach(this).commit();
            getActivity().getSupportFragmentManager().beginTransaction().attach(this).commit();
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
        }
    }

    /**
     * Calendar.add rolls the month and year as needed. For example, if today is day 20 of the
     * year, the start becomes day 355 or 356 of the previous year. Both labels use MM/dd/yyyy, and
     * the end label shows the current endDate.
     */
    private void setDefaultDate() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -30);// Subtracting 30 days
        startDate = c.getTime();
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        String from = mSimpleDateFormat.format(startDate);
        String to = mSimpleDateFormat.format(endDate);
        tvStart.setText(from);
        tvEnd.setText(to);
    }

    /**
     * Opens a spinner picker that starts at today and stops at today, so no future end date can be
     * chosen.
     */
    private void endDatePicker() {
        Calendar c = Calendar.getInstance();
        Calendar max = Calendar.getInstance();
        c.setTime(endDate);
        DatePickerDialog dialog = new SpinnerDatePickerDialogBuilder()
                .context(parent).callback(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Starting from the current time and overwriting only year, month and day
                        // keeps the current clock time in endDate; monthOfYear is zero-based, as
                        // Calendar.MONTH expects.
                        Calendar dateCal = Calendar.getInstance();
                        dateCal.set(Calendar.YEAR, year);
                        dateCal.set(Calendar.MONTH, monthOfYear);
                        dateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endDate = dateCal.getTime();
                        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                        tvEnd.setText(mSimpleDateFormat.format(endDate));
                    }
                })
                .dialogTheme(R.style.DatePickerSpinner)
                .spinnerTheme(R.style.DatePickerSpinner)
                .maxDate(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH))
                .defaultDate(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH))
                .build();
        dialog.show();
    }

    /**
     * Opens at the current startDate, with today as the latest date that can be picked.
     */
    private void startDatePicker() {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);
        Calendar max = Calendar.getInstance();
        DatePickerDialog dialog = new SpinnerDatePickerDialogBuilder()
                .context(parent).callback(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // As in the end picker, only the date fields are replaced, so startDate
                        // carries the current clock time.
                        Calendar dateCal = Calendar.getInstance();
                        dateCal.set(Calendar.YEAR, year);
                        dateCal.set(Calendar.MONTH, monthOfYear);
                        dateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        startDate = dateCal.getTime();
                        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                        tvStart.setText(mSimpleDateFormat.format(startDate));
                    }
                })
                .dialogTheme(R.style.DatePickerSpinner)
                .spinnerTheme(R.style.DatePickerSpinner)
                .maxDate(max.get(Calendar.YEAR), max.get(Calendar.MONTH), max.get(Calendar.DAY_OF_MONTH))
                .defaultDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                .build();
        dialog.show();
    }

    /**
     * Supplies the three tab pages, created by getItem when the pager first needs each position.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private int NUM_ITEMS = 3;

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
            switch (position) {
                case 0:
                    return new DayFilterFragment();
                case 1:
                    return new DateFilterFragment();
                case 2:
                    return new MonthFilterFragmentFragment();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return "Day";
            else if (position == 1)
                return "Date";
            else
                return "Month";
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    /**
     * Sorts Day codes into week buckets. A code is a two-letter weekday plus a week digit from 1
     * to 5, matched case-insensitively. For example, Tu3 lands in week3 as Tu, while entries
     * outside this set, such as Mo6, are dropped.
     */
    private void segregateDataAccordingtoWeek(ArrayList<String> dayList) {
        // Each apply sorts the present selection afresh, so an earlier apply leaves nothing behind.
        week1.clear();
        week2.clear();
        week3.clear();
        week4.clear();
        week5.clear();
        for (int i = 0; i < dayList.size(); i++) {
            if (dayList.get(i).equalsIgnoreCase("Mo1") ||
                    dayList.get(i).equalsIgnoreCase("Tu1") ||
                    dayList.get(i).equalsIgnoreCase("We1") ||
                    dayList.get(i).equalsIgnoreCase("Th1") ||
                    dayList.get(i).equalsIgnoreCase("Fr1") ||
                    dayList.get(i).equalsIgnoreCase("Sa1") ||
                    dayList.get(i).equalsIgnoreCase("Su1")) {
                // A matched code always contains this digit, so the replace only strips it and
                // keeps the letters' case.
                if (dayList.get(i).contains("1")) {
                    week1.add(dayList.get(i).replace("1", ""));
                }
            } else if (dayList.get(i).equalsIgnoreCase("Mo2") ||
                    dayList.get(i).equalsIgnoreCase("Tu2") ||
                    dayList.get(i).equalsIgnoreCase("We2") ||
                    dayList.get(i).equalsIgnoreCase("Th2") ||
                    dayList.get(i).equalsIgnoreCase("Fr2") ||
                    dayList.get(i).equalsIgnoreCase("Sa2") ||
                    dayList.get(i).equalsIgnoreCase("Su2")) {
                if (dayList.get(i).contains("2")) {
                    week2.add(dayList.get(i).replace("2", ""));
                }
            } else if (dayList.get(i).equalsIgnoreCase("Mo3") ||
                    dayList.get(i).equalsIgnoreCase("Tu3") ||
                    dayList.get(i).equalsIgnoreCase("We3") ||
                    dayList.get(i).equalsIgnoreCase("Th3") ||
                    dayList.get(i).equalsIgnoreCase("Fr3") ||
                    dayList.get(i).equalsIgnoreCase("Sa3") ||
                    dayList.get(i).equalsIgnoreCase("Su3")) {
                if (dayList.get(i).contains("3")) {
                    week3.add(dayList.get(i).replace("3", ""));
                }
            } else if (dayList.get(i).equalsIgnoreCase("Mo4") ||
                    dayList.get(i).equalsIgnoreCase("Tu4") ||
                    dayList.get(i).equalsIgnoreCase("We4") ||
                    dayList.get(i).equalsIgnoreCase("Th4") ||
                    dayList.get(i).equalsIgnoreCase("Fr4") ||
                    dayList.get(i).equalsIgnoreCase("Sa4") ||
                    dayList.get(i).equalsIgnoreCase("Su4")) {
                if (dayList.get(i).contains("4")) {
                    week4.add(dayList.get(i).replace("4", ""));
                }
            } else if (dayList.get(i).equalsIgnoreCase("Mo5") ||
                    dayList.get(i).equalsIgnoreCase("Tu5") ||
                    dayList.get(i).equalsIgnoreCase("We5") ||
                    dayList.get(i).equalsIgnoreCase("Th5") ||
                    dayList.get(i).equalsIgnoreCase("Fr5") ||
                    dayList.get(i).equalsIgnoreCase("Sa5") ||
                    dayList.get(i).equalsIgnoreCase("Su5")) {
                if (dayList.get(i).contains("5")) {
                    week5.add(dayList.get(i).replace("5", ""));
                }
            }
        }
        // All five buckets are passed even when empty; APICALL skips the empty ones.
        APICALL(week1, week2, week3, week4, week5);
    }

    /**
     * The Date and Month selections need no sorting; their lists go straight to their builders.
     */
    private void segregateDataAccordingtoDate(List<String> dayList) {
        APICALLDate(dayList);
    }

    private void segregateDataAccordingtoMonth(List<String> dayList) {
        APICALLMonth(dayList);
    }


    /**
     * Builds the Day-tab query by plain string joining. Dates are written as yyyy-MM-dd and the
     * timezone is taken from dataSingleton's currentHCP.
     */
    private void APICALL(ArrayList<String> week1,
                         ArrayList<String> week2,
                         ArrayList<String> week3,
                         ArrayList<String> week4,
                         ArrayList<String> week5) {
        Log.d("CustomiseFilter", "week1 Size -----> " + week1.size());
        Log.d("CustomiseFilter", "week2 Size -----> " + week2.size());
        Log.d("CustomiseFilter", "week3 Size -----> " + week3.size());
        Log.d("CustomiseFilter", "week4 Size -----> " + week4.size());
        Log.d("CustomiseFilter", "week5 Size -----> " + week5.size());
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String from = mSimpleDateFormat.format(startDate);

        // Passing through a Calendar yields the same instant as endDate, so toFormat is endDate in
        // yyyy-MM-dd.
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        Date to = c.getTime();
        String toFormat = mSimpleDateFormat.format(to);
        String query = "from=" + from + "&to=" + toFormat + "&timezone=" + dataSingleton.getInstance().currentHCP.timezone;

        // Each non-empty week becomes a day parameter with its index. For example, week1 holding
        // Mo and We prints as [Mo, We], loses its brackets and spaces, and is lowercased to give
        // &day[1]=mo,we.
        if (week1.size() > 0) {
            query += "&day[1]=" + week1.toString().replace("[", "").replace("]", "").replace(" ", "").toLowerCase();
        }
        if (week2.size() > 0) {
            query += "&day[2]=" + week2.toString().replace("[", "").replace("]", "").replace(" ", "").toLowerCase();
        }
        if (week3.size() > 0) {
            query += "&day[3]=" + week3.toString().replace("[", "").replace("]", "").replace(" ", "").toLowerCase();
        }
        if (week4.size() > 0) {
            query += "&day[4]=" + week4.toString().replace("[", "").replace("]", "").replace(" ", "").toLowerCase();
        }
        if (week5.size() > 0) {
            query += "&day[5]=" + week5.toString().replace("[", "").replace("]", "").replace(" ", "").toLowerCase();
        }
        // The time parameter is sent only for one to three choices, so selecting all four adds
        // nothing. Brackets are removed but spaces and case stay, so morning and night give
        // &time=morning, night.
        if (timeList.size() < 4 && timeList.size() > 0) {
            query += "&time=" + timeList.toString().replace("[", "").replace("]", "");
        }

        // With no time chosen, a dialog is shown and the fragment stays open. Otherwise the
        // callback gets the query and both dates, and the fragment closes.
        if (timeList.size() > 0) {
            dataInterface.getCall(query, startDate, endDate);
            Log.e("CustomiseFilter", "dayList Size -----> " + dayList.size());
            parent.getSupportFragmentManager().popBackStack();
        } else {
            parent.simpleDialog(getString(R.string.vital_filter_time_required));
        }
    }

    /**
     * Builds the Date-tab query with the same range, timezone and time rules as APICALL. The list
     * joins into one date parameter, so [a, b] becomes &date=a, b with its space kept, and an
     * empty list adds nothing.
     */
    private void APICALLDate(List<String> dateList) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String from = mSimpleDateFormat.format(startDate);

        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        Date to = c.getTime();
        String toFormat = mSimpleDateFormat.format(to);
        String query = "from=" + from + "&to=" + toFormat + "&timezone=" + dataSingleton.getInstance().currentHCP.timezone;

        if (dateList.size() > 0) {
            query += "&date=" + dateList.toString().replace("[", "").replace("]", "");
        }
        if (timeList.size() < 4 && timeList.size() > 0) {
            query += "&time=" + timeList.toString().replace("[", "").replace("]", "");
        }

        // The same rule as APICALL applies: at least one time of day is needed before the callback
        // runs.
        if (timeList.size() > 0) {
            dataInterface.getCall(query, startDate, endDate);
            Log.e("CustomiseFilter", "date Size -----> " + dateList.size());
            parent.getSupportFragmentManager().popBackStack();
        } else {
            parent.simpleDialog(getString(R.string.vital_filter_time_required));
        }
    }

    /**
     * Builds the Month-tab query: the month list is joined into a month parameter the same way and
     * left out when empty.
     */
    private void APICALLMonth(List<String> monthList) {
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String from = mSimpleDateFormat.format(startDate);

        Calendar c = Calendar.getInstance();
        c.setTime(endDate);
        Date to = c.getTime();
        String toFormat = mSimpleDateFormat.format(to);
        String query = "from=" + from + "&to=" + toFormat + "&timezone=" + dataSingleton.getInstance().currentHCP.timezone;
        if (monthList.size() > 0) {
            query += "&month=" + monthList.toString().replace("[", "").replace("]", "");
        }
        if (timeList.size() < 4 && timeList.size() > 0) {
            query += "&time=" + timeList.toString().replace("[", "").replace("]", "");
        }

        // As in the other builders, an empty timeList shows the dialog instead of calling back and
        // closing.
        if (timeList.size() > 0) {
            dataInterface.getCall(query, startDate, endDate);
            Log.e("CustomiseFilter", "month Size -----> " + monthList.size());
            parent.getSupportFragmentManager().popBackStack();
        } else {
            parent.simpleDialog(getString(R.string.vital_filter_time_required));
        }
    }
}
