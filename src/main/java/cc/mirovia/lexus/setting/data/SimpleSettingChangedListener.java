/*
 * Gives every OnSettingChangedListener callback an empty body, so screens override only the
 * callbacks they need, such as onVersionChanged or onWiFiChanged.
 */
package cc.mirovia.lexus.setting.data;

public class SimpleSettingChangedListener implements SettingCenter.OnSettingChangedListener {

    /**
     * Subclasses that call super, as the shown screens do, therefore run nothing extra.
     */
    @Override
    public void onResolutionChanged(int resolution) {

    }

    @Override
    public void onDurationChanged(int duration) {

    }

    @Override
    public void onGSensorChanged(int gsensor) {

    }

    @Override
    public void onAudioChanged(int audio) {

    }

    @Override
    public void onWiFiChanged(String ssid, String password) {

    }

    @Override
    public void onVersionChanged(String deviceCode, String deviceDate,
                                 String softCode, String softDate) {

    }

    @Override
    public void onSDChanged(int sd) {

    }
}
