package com.solbetec;

public final class R {
    public static final class id {
        public static final int loPageTurningPoint = 2131034241;
        public static final int pageturningScrollViewPager = 2131034240;
    }

    public static final class layout {
        public static final int include_viewpager = 2130903082;
    }
}
