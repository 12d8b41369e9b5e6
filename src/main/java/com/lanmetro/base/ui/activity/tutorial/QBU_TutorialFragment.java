/*
 * Shows tutorial pages in a ViewPager, from this fragment or from QBU_Tutorial through the
 * package-level bindPages. One Next button advances the pages, reads Start on the last one, and
 * there runs the caller's finish action.
 */
package com.lanmetro.base.ui.activity.tutorial;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetro.base.ui.R;

/**
 * The tutorial as a fragment: pages from getTutorialPageInfo(0, 1, ...) until it returns null.
 * After the last page it leaves the back stack and opens the start page.
 */
public abstract class QBU_TutorialFragment extends Fragment {

    /**
     * Resource ids of one page; the fields are package-private so the adapter in bindPages reads
     * them directly.
     */
    public static class TutorialPageInfo {
        final int titleResId;
        final int drawableResId;
        final int tipsResId;

        public TutorialPageInfo(int titleResId, int drawableResId, int tipsResId) {
            this.titleResId = titleResId;
            this.drawableResId = drawableResId;
            this.tipsResId = tipsResId;
        }
    }

    protected abstract Class<?> getStartPageClass();

    protected abstract TutorialPageInfo getTutorialPageInfo(int pageId);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.qbu_activity_tutorial, container, false);
        List<TutorialPageInfo> pages = new ArrayList<TutorialPageInfo>();
        // The next index is always the count collected so far, so the subclass is asked for 0, 1,
        // 2, ... until the first null; if page 0 is null the list is empty.
        for (TutorialPageInfo page = getTutorialPageInfo(0); page != null; page = getTutorialPageInfo(pages.size()))
            pages.add(page);
        bindPages(root, pages, new Runnable() {
            @Override
            public void run() {
                // Pops the top back-stack entry, which is this fragment only if it was added to
                // the back stack; the start page then opens as a new activity without finishing
                // the host.
                getFragmentManager().popBackStack();
                startActivity(new Intent(getActivity(), getStartPageClass()));
            }
        });
        return root;
    }

    /**
     * Shows the pages in the root's pager; its Next button turns the page, and on the last page
     * runs onFinish.
     */
    static void bindPages(View root, final List<TutorialPageInfo> pages, final Runnable onFinish) {
        final ViewPager pager = (ViewPager) root.findViewById(R.id.qbu_tutorial_pager);
        final Button next = (Button) root.findViewById(R.id.qbu_tutorial_next);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity comparison
                // matches them.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page is added to the container explicitly below, as PagerAdapter requires of
                // instantiateItem.
                View page = LayoutInflater.from(container.getContext()).inflate(R.layout.qbu_tutorial_page, container, false);
                TutorialPageInfo info = pages.get(position);
                ((ImageView) page.findViewById(R.id.qbu_tutorial_image)).setImageResource(info.drawableResId);
                ((TextView) page.findViewById(R.id.qbu_tutorial_title)).setText(info.titleResId);
                ((TextView) page.findViewById(R.id.qbu_tutorial_tips)).setText(info.tipsResId);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With 3 pages, positions 0 and 1 show Next and position 2 shows Start.
                next.setText(position == pages.size() - 1 ? R.string.qbu_tutorial_start : R.string.qbu_tutorial_next);
            }
        });
        // Labels the first page, since onPageSelected is not called for the initial position; with
        // 0 or 1 page it reads Start at once.
        next.setText(pages.size() <= 1 ? R.string.qbu_tutorial_start : R.string.qbu_tutorial_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = pager.getCurrentItem();
                // With 3 pages, clicks at 0 and 1 move on, and a click at 2 runs onFinish; with no
                // pages, 0 is not less than -1, so the first click finishes.
                if (position < pages.size() - 1)
                    pager.setCurrentItem(position + 1);
                else
                    onFinish.run();
            }
        });
    }
}
