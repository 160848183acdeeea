package com.meltavex.rmob.interstitial;

/**
 * 自动生成的帮助类，包含特定项目中的所有资源的索引: 这个类是自动生成的。不要修改包含在这里的代码。任何手动更改将在下一次构建
 * 时覆盖。这包含用于您的项目中所有资源源的资源索引。通常，它是更多地提供了一种方式来引用不必须手动确认真实值的名字
 * 资源。 
 */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f040000;
    }
    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
    }
    public static final class string {
        public static int app_name = 0x7f030000;
        public static int image_error = 0x7f030001;
        public static int network_unavailable = 0x7f030002;
    }
}
