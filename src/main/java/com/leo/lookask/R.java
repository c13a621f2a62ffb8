package com.leo.lookask;

/**
 * 资源 ID 常量类
 */
public final class R {

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int usb_camera = 0x7f040000;

        private xml() {
        }
    }

    private R() {
    }

}
