package com.ixlaza.rush.resources;

public final class R {

    public static final class drawable {
        public static final int app_icon = 0x7f070056;
        public static final int default_icon = 0x7f070089;

        private drawable() {}
    }

    private R() {}
}
