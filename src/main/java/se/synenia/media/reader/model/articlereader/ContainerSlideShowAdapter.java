/*
 * Pages a list of document fragments in a ViewPager. Each page shows the view its fragment's
 * getView returns; the view is added to the container when the page is created and removed when it
 * is destroyed. The page's key object is that view itself, so isViewFromObject compares by
 * identity.
 */
package se.synenia.media.reader.model.articlereader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContainerSlideShowAdapter extends PagerAdapter {
    private final Context context;
    private final List<DocumentFragment> fragments;
    /**
     * Mirrors the pages now attached; an entry is added on instantiation and dropped on
     * destruction.
     */
    public List<View> views = new ArrayList<>();

    public ContainerSlideShowAdapter(Context context, List<DocumentFragment> list) {
        this.context = context;
        this.fragments = list;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        View view = (View) obj;
        viewGroup.removeView(view);
        this.views.remove(view);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        View view = this.fragments.get(i).getView(this.context);
        viewGroup.addView(view);
        this.views.add(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }
}
