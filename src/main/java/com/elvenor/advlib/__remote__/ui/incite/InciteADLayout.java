/*
 * Lays out a head view that a subclass supplies and, only when a host Fragment is given, a tab
 * strip over a ViewPager placed below it. The pager's adapter reads the fragments list, so the
 * store page at index 0 and the done-task page at index 1 line up with the tab titles and with the
 * indices TabLayout.showDot takes. The constructor builds every view before calling loadData. The
 * layout listens to EventBus only between attach and detach, and the done-task page rereads
 * TaskModel's stored list each time its view is created.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * A head over a tab page: a tab strip and its pages (the app store, then the done tasks). The
 * pages need the host's Fragment; without it only the head is shown. While attached, the layout
 * observes the EventBus.
 */
public abstract class InciteADLayout extends RelativeLayout implements Observer {

    /**
     * The page is placed with a BELOW rule on this id, so the head must carry it before the page
     * is added.
     */
    private static final int HEAD_ID = 40001;
    /**
     * FragmentPagerAdapter puts its fragments into the pager by the pager's id, so the pager needs
     * one before the adapter is set.
     */
    private static final int PAGER_ID = 40002;

    /**
     * The pages in tab order; the adapter serves them by position, and the list stays empty when
     * there is no host Fragment.
     */
    protected List<Fragment> fragments = new ArrayList<Fragment>();
    /** The tab strip and pager, laid out below the head; null without a host Fragment. */
    protected View tabPage;
    /**
     * Null without a host Fragment, so code that calls showDot must check it first.
     */
    protected TabLayout tabLayout;
    protected Bundle args;
    /** The head's height, known once laid out. */
    protected int bannerHeight;

    private View head;

    /**
     * Builds only the head: with no host Fragment there are no pages, tab strip or pager.
     */
    public InciteADLayout(Context context) {
        this(context, null, null);
    }

    public InciteADLayout(Context context, Bundle args, Fragment hostFragment) {
        super(context);
        this.args = args;
        // getHead and loadData run inside this constructor, before a subclass's own field
        // initialisers have run.
        head = getHead(context);
        head.setId(HEAD_ID);
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (hostFragment != null) {
            fragments.add(AppStoreFragment.newInstance(args));
            fragments.add(new DoneTaskFragment());
            ViewPager pager = new ViewPager(context);
            pager.setId(PAGER_ID);
            // The pages are added through the host Fragment's manager; getItem returns the same
            // instances each time rather than new ones.
            pager.setAdapter(new FragmentPagerAdapter(hostFragment.getFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return fragments.get(position);
                }

                @Override
                public int getCount() {
                    return fragments.size();
                }
            });
            tabLayout = new TabLayout(context, pager, new String[]{"应用商店", "已完成任务"});
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.addView(tabLayout);
            // Zero height with weight 1 lets the pager fill whatever height the tab strip leaves.
            page.addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(BELOW, HEAD_ID);
            addView(page, params);
            tabPage = page;
        }
        loadData(context);
    }

    /** Loads the layout's data; called once the views are built. */
    public abstract void loadData(Context context);

    /** The view shown above the tab page. */
    protected abstract View getHead(Context context);

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        bannerHeight = head.getHeight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.get().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before super's detach stops events reaching a layout that is leaving the
        // window.
        EventBus.get().unRegister(this);
        super.onDetachedFromWindow();
    }

    /**
     * One tab per page; a tap shows its page and clears its dot.
     */
    public static class TabLayout extends LinearLayout {
        private final List<View> dots = new ArrayList<View>();

        public TabLayout(Context context, final ViewPager pager, String[] titles) {
            super(context);
            int pad = ICliUtils.PixelUtils.dp2px(context, 10);
            for (int i = 0; i < titles.length; i++) {
                final int index = i;
                LinearLayout tab = new LinearLayout(context);
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(pad, pad, pad, pad);
                TextView title = new TextView(context);
                title.setText(titles[i]);
                tab.addView(title);
                View dot = new View(context);
                GradientDrawable red = new GradientDrawable();
                red.setShape(GradientDrawable.OVAL);
                red.setColor(Color.RED);
                dot.setBackground(red);
                dot.setVisibility(GONE);
                // Each dot is a square of half the tab padding, a red oval that stays hidden until
                // showDot.
                tab.addView(dot, new LayoutParams(pad / 2, pad / 2));
                dots.add(dot);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pager.setCurrentItem(index);
                        // Selecting a tab also clears its dot, so a dot marks news not yet looked
                        // at.
                        dots.get(index).setVisibility(GONE);
                    }
                });
                addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }

        /** Marks the tab at index as having news. */
        public void showDot(int index) {
            // An index at or past the number of tabs is ignored.
            if (index < dots.size()) {
                dots.get(index).setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The done tasks, newest first, with the coins each earned.
     */
    public static class DoneTaskFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ScrollView scroll = new ScrollView(getActivity());
            LinearLayout list = new LinearLayout(getActivity());
            list.setOrientation(LinearLayout.VERTICAL);
            int pad = ICliUtils.PixelUtils.dp2px(getActivity(), 12);
            for (MyTask task : TaskModel.loadDoneTasksFromLocal()) {
                TextView row = new TextView(getActivity());
                row.setPadding(pad, pad, pad, pad);
                row.setText(DateFormat.format("yyyy-MM-dd HH:mm", task.getTime()) + "  +"
                        + AppStoreFragment.getCoin(task.getCoin()) + "金币");
                // Inserting each row at the top reverses the stored oldest-first order: stored A,
                // B, C show as C, B, A.
                list.addView(row, 0);
            }
            scroll.addView(list);
            return scroll;
        }
    }
}
