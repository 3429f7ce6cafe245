package cc.mirovia.lexus.help;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cc.mirovia.lexus.BaseFragment;
import cc.mirovia.lexus.R;
import cc.mirovia.lexus.util.UtilView;

public class HelpFragment extends BaseFragment {



    @Override
    protected View getView(LayoutInflater inflater, Bundle savedInstanceState) {
        View mainView = View.inflate(getActivity(), R.layout.fragment_help, null);
        WebView webView = UtilView.findViewById(mainView, R.id.webView);


        // Each check calls loadUrl on its own, so a later match replaces an earlier one. English
        // with country HK or TW ends on help_t.html, and a locale matching none of the other
        // checks gets the English page.
        Configuration config = getResources().getConfiguration();
        if(config.locale.getLanguage().contains("en") || !config.locale.getCountry().matches("HK|TW|CN")){
            webView.loadUrl("file:///android_asset/help_en.html");
        }
        if(config.locale.getCountry().equals("HK")){
            webView.loadUrl("file:///android_asset/help_t.html");
        }
        if(config.locale.getCountry().equals("TW")){
            webView.loadUrl("file:///android_asset/help_t.html");
        }
        Log.i("TAG","--"+config.locale.getLanguage()+config.locale.getCountry());
        if(config.locale.getCountry().equals("CN")){
            webView.loadUrl("file:///android_asset/help.html");
        }
        webView.setWebChromeClient(new WebChromeClient() {});
        return mainView;
    }




}
