package com.ixlaza.omnishare;

public final class R {

    public static final class xml {

        public static final int omnishare = 0x7f100000;

        private xml() {}
    }


    private R() {}
}
