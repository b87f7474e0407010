package com.cyvolin.flashlight;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int aeon_bg_color=0x7f040000;
    }
    public static final class drawable {
        public static final int bgoff=0x7f020000;
        public static final int bgon=0x7f020001;
        public static final int bgwhite=0x7f020002;
        public static final int button=0x7f020003;
        public static final int icon=0x7f020004;
    }
    public static final class id {
        public static final int bgView=0x7f070002;
        public static final int lcdbutton=0x7f070004;
        public static final int ledbutton=0x7f070003;
        public static final int mybutton=0x7f070001;
        public static final int relativelayout=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int no_power=0x7f050001;
        public static final int lcd=0x7f050002;
        public static final int led=0x7f050003;
        public static final int initializing=0x7f050004;
    }
    public static final class style {
        public static final int flashlight=0x7f060000;
    }
}
