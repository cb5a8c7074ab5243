package jp.co.cyberagent.android.gpuimage;

public final class R {
    /** containing string value for name app_name */
    public static final class string {
        public static final int app_name = 2131755172;
    }
}
