package com.ryanharter.viewpager;

public final class R {
    public static final class attr {
        public static final int pageorientation = 2130771968;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837574;
    }

    public static final class id {
        public static final int horizontal = 2131034112;
        public static final int vertical = 2131034113;
    }

    public static final class styleable {
        public static final int[] ViewPager = {2130771968};

        public static final int ViewPager_pageorientation = 0;
    }
}
