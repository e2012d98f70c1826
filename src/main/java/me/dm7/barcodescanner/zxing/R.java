package me.dm7.barcodescanner.zxing;

public final class R {

    private R() {}

    public static final class attr {

        public static final int shouldScaleToFill = 0x7f0403af;

        private attr() {}
    }

    public static final class color {

        public static final int viewfinder_border = 0x7f0602c4;

        public static final int viewfinder_laser = 0x7f0602c5;

        public static final int viewfinder_mask = 0x7f0602c6;

        private color() {}
    }

    public static final class integer {

        public static final int viewfinder_border_length = 0x7f0a003c;

        public static final int viewfinder_border_width = 0x7f0a003d;

        private integer() {}
    }

    public static final class styleable {

        public static final int[] BarcodeScannerView = { 0x7f0403af };

        public static final int BarcodeScannerView_shouldScaleToFill = 0;

        private styleable() {}
    }
}
