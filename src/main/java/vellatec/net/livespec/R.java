package vellatec.net.livespec;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int scroll=0x7f040002;
        public static final int scrollvalue=0x7f040003;
        public static final int type=0x7f040000;
        public static final int typevalue=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050000;
    }
    public static final class drawable {
        public static final int livespec=0x7f020000;
        public static final int translucent_background=0x7f020003;
        public static final int translucent_bright=0x7f020001;
        public static final int translucent_dark=0x7f020002;
        public static final int transparent_background=0x7f020004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int apps=0x7f060011;
        public static final int buy=0x7f060010;
        public static final int colour=0x7f060005;
        public static final int coloursum=0x7f060006;
        public static final int desc=0x7f060002;
        public static final int dlgtitle=0x7f060012;
        public static final int gain=0x7f06000b;
        public static final int gainsum=0x7f06000c;
        public static final int msg_string=0x7f060013;
        public static final int ok=0x7f06000f;
        public static final int scroll=0x7f06000d;
        public static final int scrollsum=0x7f06000e;
        public static final int settings=0x7f060001;
        public static final int size=0x7f060007;
        public static final int sizesum=0x7f060008;
        public static final int type=0x7f060003;
        public static final int typesum=0x7f060004;
        public static final int uspeed=0x7f060009;
        public static final int uspeedsum=0x7f06000a;
    }
    public static final class style {
        public static final int Theme_Translucent=0x7f070000;
        public static final int Theme_TranslucentDark=0x7f070001;
    }
    public static final class xml {
        public static final int livespec=0x7f030000;
        public static final int settings=0x7f030001;
    }
}
