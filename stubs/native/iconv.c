/*
 * Stand-in for the native libiconv that ZBarScanner loads with System.loadLibrary("iconv"): the zbar
 * stand-in decodes in Java, so the library only has to load. The build makes target/native/libiconv.so.
 */
