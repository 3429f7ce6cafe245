package cc.mirovia.lexus;

import android.app.Application;

public class LApplication extends Application {

    private static LApplication instance;

    public static LApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // OwlEye needs the context before MainActivity and BaseActivity call its onResume.
        OwlEye.getInstance().setContext(this);
    }
}
