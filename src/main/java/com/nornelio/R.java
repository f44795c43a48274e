package com.nornelio;

public final class R {
    public static final class anim {
        /** interpolator from bottom of screen to center 
         */
        public static final int bottom_to_center=0x7f01000a;
        /** interpolator from center to bottom 
         */
        public static final int center_to_bottom=0x7f01000b;
        /** interpolator from center to left 
         */
        public static final int center_to_left=0x7f01000c;
        /** interpolator from center to right 
         */
        public static final int center_to_right=0x7f01000d;
        /** interpolator from center to top 
         */
        public static final int center_to_top=0x7f01000e;
        public static final int cycle_7=0x7f01000f;
        /** interpolator from left of screen to center
         */
        public static final int left_to_center=0x7f010015;
        /** interpolator from right of screen to center
         */
        public static final int right_to_center=0x7f010016;

        /** vibration animation 
         */
        public static final int shake=0x7f010017;
        /** interpolator from top of screen to center 
         */
        public static final int top_to_center=0x7f010018;
    }
}
