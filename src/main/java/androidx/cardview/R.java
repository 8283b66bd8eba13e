package androidx.cardview;

public final class R {

    public static final class attr {

        public static final int cardBackgroundColor = 0x7f030046;

        public static final int cardCornerRadius = 0x7f030047;

        public static final int cardElevation = 0x7f030048;

        public static final int cardMaxElevation = 0x7f030049;

        public static final int cardPreventCornerOverlap = 0x7f03004a;

        public static final int cardUseCompatPadding = 0x7f03004b;

        public static final int cardViewStyle = 0x7f03004c;

        public static final int contentPadding = 0x7f030076;

        public static final int contentPaddingBottom = 0x7f030077;

        public static final int contentPaddingLeft = 0x7f030078;

        public static final int contentPaddingRight = 0x7f030079;

        public static final int contentPaddingTop = 0x7f03007a;

        private attr() {}
    }


    public static final class color {

        public static final int cardview_dark_background = 0x7f05002c;

        public static final int cardview_light_background = 0x7f05002d;

        public static final int cardview_shadow_end_color = 0x7f05002e;

        public static final int cardview_shadow_start_color = 0x7f05002f;

        private color() {}
    }


    public static final class dimen {

        public static final int cardview_compat_inset_shadow = 0x7f060050;

        public static final int cardview_default_elevation = 0x7f060051;

        public static final int cardview_default_radius = 0x7f060052;

        private dimen() {}
    }


    public static final class styleable {

        public static final int CardView_android_minHeight = 1;

        public static final int CardView_android_minWidth = 0;

        public static final int CardView_cardBackgroundColor = 2;

        public static final int CardView_cardCornerRadius = 3;

        public static final int CardView_cardElevation = 4;

        public static final int CardView_cardMaxElevation = 5;

        public static final int CardView_cardPreventCornerOverlap = 6;

        public static final int CardView_cardUseCompatPadding = 7;

        public static final int CardView_contentPadding = 8;

        public static final int CardView_contentPaddingBottom = 9;

        public static final int CardView_contentPaddingLeft = 10;

        public static final int CardView_contentPaddingRight = 11;

        public static final int CardView_contentPaddingTop = 12;

        public static final int[] CardView = {
            0x0101013f, 0x01010140, 0x7f030046, 0x7f030047, 0x7f030048,
            0x7f030049, 0x7f03004a, 0x7f03004b, 0x7f030076, 0x7f030077,
            0x7f030078, 0x7f030079, 0x7f03007a
        };

        private styleable() {}
    }


    public static final class style {

        public static final int Base_CardView = 0x7f0e000c;

        public static final int CardView = 0x7f0e00a5;

        public static final int CardView_Dark = 0x7f0e00a6;

        public static final int CardView_Light = 0x7f0e00a7;

        private style() {}
    }


    private R() {}
}
