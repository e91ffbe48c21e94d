// Stand-in for ryanharter's viewpager PagerAdapter (not served): the support PagerAdapter contract.
package com.ryanharter.viewpager;

public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
