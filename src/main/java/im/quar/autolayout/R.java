package im.quar.autolayout;

public final class R {

    private R() {}

    public static final class attr {

        public static final int auto_aspectRatio = 0x7f040049;

        private attr() {}
    }

    public static final class mipmap {

        public static final int ic_launcher = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {

        public static final int app_name = 0x7f110028;

        private string() {}
    }

    public static final class styleable {

        public static final int[] AutoLayout_Layout = { 0x7f040049 };

        public static final int AutoLayout_Layout_auto_aspectRatio = 0;

        private styleable() {}
    }
}
