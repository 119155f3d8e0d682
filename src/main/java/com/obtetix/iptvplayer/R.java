package com.obtetix.iptvplayer;

/** Minimal R class (no layouts defined) */
public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        private mipmap() {}
    }
    public static final class style {
        public static int Theme_IPTV = 0x7f11012f;
        private style() {}
    }
}
