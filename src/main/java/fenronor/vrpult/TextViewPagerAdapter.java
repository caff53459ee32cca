/*
 * Builds each page on demand as a centred TextView holding the string at that index, adds it to
 * the container and returns the view itself as the page key. That is why isViewFromObject compares
 * by identity and destroyItem casts the key back to a View to remove it.
 */
package fenronor.vrpult;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Pages of the settings popup's ViewPager: one page of text for each string id it is given.
 */
public class TextViewPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * String resource ids; their count is the page count.
     */
    private int[] texts;

    TextViewPagerAdapter(Context context, int[] texts) {
        this.context = context;
        this.texts = texts;
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setText(texts[position]);
        page.setGravity(Gravity.CENTER);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
