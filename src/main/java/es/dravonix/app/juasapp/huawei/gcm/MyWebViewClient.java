/*
 * Maps action keywords in URLs clicked inside a notification web view to in-app navigation. Each
 * keyword is found case-insensitively in the lowercased URL, and gorecommend is also recognised.
 * Each go… method dismisses the inherited notifDialog and then starts an activity, opens an
 * external link, or stores a joke or audio in DataStore and switches the ViewPager page after 500
 * ms. goAudio also saves the device language and refreshes the ExamplesFragment and ListFragment
 * instances before switching. True marks the URL as handled; no match returns false.
 */
package es.dravonix.app.juasapp.huawei.gcm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.ComprasAndroidActivity;
import es.dravonix.app.juasapp.huawei.ConfigActivity;
import es.dravonix.app.juasapp.huawei.RecommendActivity;
import es.dravonix.app.juasapp.huawei.RegisterScreen;
import es.dravonix.app.juasapp.huawei.TermsActivity;
import es.dravonix.app.juasapp.huawei.fragments.ExamplesFragment;
import es.dravonix.app.juasapp.huawei.fragments.ListFragment;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.Locale;

/**
 * Web view client used by the notification dialog. Custom "go..." urls are
 * intercepted and mapped to in-app actions.
 */
public class MyWebViewClient extends RichNotificationWC {
	private Context mContext;
	/**
	 * May be null, in which case the delayed page switches do nothing.
	 */
	private ViewPager mViewPager;

	// URL opened externally by a goLink action
	private String mUrl = null;

	/**
	 * Creates the client with the context used to start activities and the
	 * view pager used to switch tabs.
	 */
	public MyWebViewClient(Context newContext, ViewPager viewPager) {
		super();

		mContext = newContext;
		mViewPager = viewPager;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// The tests run in this order and the first match wins. "GoMGM" matches here because the
		// URL is lowercased first. A URL containing both gomgm and golink runs goMgm.
		if (url.toLowerCase().contains("gomgm")) {
			return goMgm();
		}
		if(url.toLowerCase().contains("goconf")) {

			return goConf();
		}
		if(url.toLowerCase().contains("gopromo")) {

			return goPromo();
		}
		if(url.toLowerCase().contains("golink")) {

			// For the lower- and camel-case spellings the prefix is stripped, so "goLink:"
			// followed by a target leaves just the target.
			mUrl = url.replace("goLink:", "");
			mUrl = mUrl.replace("golink:", "");

			return goLink();
		}
		if(url.toLowerCase().contains("goapp")) {

			return goApp();
		}
		if(url.toLowerCase().contains("goexit")) {

			return goExit();
		}
		if(url.toLowerCase().contains("gotyc")) {

			return goTyc();
		}
		if(url.toLowerCase().contains("goejemplos")) {

			return goExamples();
		}
		if(url.toLowerCase().contains("goaudio")) {

			return goAudio(url.toLowerCase().replace("goaudio:", ""));
		}
		if(url.toLowerCase().contains("gojoke")) {

			// The joke keeps its original case. Either prefix is stripped and every doubled single
			// quote removed, so "goJoke:abc''" gives "abc".
			return goJoke(url.replace("gojoke:", "").replace("goJoke:", "").replace("''", ""));
		}
		if(url.toLowerCase().contains("gorecommend")) {

			return goRecommend();
		}
		if(url.toLowerCase().contains("gologin")) {

			return goLogin();

		} else
        {
                // False lets the WebView load the URL itself.
                return false;
        }

	}

	protected boolean goTyc() {

		notifDialog.dismiss();

		Intent myIntent = new Intent().setClass(mContext, TermsActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets mContext start the activity even when it is not an Activity.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
		return true;
	}

	protected boolean goLogin() {

		notifDialog.dismiss();

		Intent myIntent = new Intent().setClass(mContext, RegisterScreen.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
		return true;
	}

	@Override
	protected boolean goPromo() {

		notifDialog.dismiss();

		// Same intent as goApp: ComprasAndroidActivity with three resource strings and position 0.
		Intent myIntent = new Intent().setClass(mContext, ComprasAndroidActivity.class);

		String titulo = mContext.getResources().getString(R.string.compra_exitosa);
		String textosup = mContext.getResources().getString(R.string.compra_realizada_con_exito);
		String textoinf = mContext.getResources().getString(R.string.accede_listado);

		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		myIntent.putExtra("titulo", titulo);
		myIntent.putExtra("textosup", textosup);
		myIntent.putExtra("textoinf", textoinf);
		myIntent.putExtra("position", 0);

		mContext.startActivity(myIntent);

		return true;

	}

	@Override
	protected boolean goMgm() {

		notifDialog.dismiss();
		// goRecommend starts RecommendActivity.
		goRecommend();
		return true;
	}

	@Override
	protected boolean goConf() {

		notifDialog.dismiss();
		goConfiguration();
		return true;
	}

	protected boolean goConfiguration() {

		notifDialog.dismiss();

		Intent myIntent = new Intent().setClass(mContext, ConfigActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
		return true;
	}

	protected boolean goRecommend() {

		notifDialog.dismiss();

		Intent myIntent = new Intent().setClass(mContext, RecommendActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
		return true;
	}

	protected boolean goExamples() {

		notifDialog.dismiss();

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> {
            if (mViewPager!=null){
                mViewPager.setCurrentItem(1, true);
            }
        }, 500);

		return true;
	}

	protected boolean goAudio(String audio_to_play) {

		notifDialog.dismiss();

		// Order matters here. The audio is stored and the language saved first, then both
		// fragments refresh at once, and only after 500 ms does page 1 get selected.
		DataStore.audio_to_play = audio_to_play;

		setLanguageToSystemDefault(mContext);

		if (ExamplesFragment.instance() != null) {
			ExamplesFragment.instance().onRefresh();
		}
		// A static field; the refresh is skipped when no ListFragment instance exists.
		if (ListFragment.instance != null) {
			ListFragment.instance.onRefresh();
		}

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> {
            if (mViewPager!=null){
                mViewPager.setCurrentItem(1, true);
            }
        }, 500);


		return true;
	}

	protected boolean goJoke(String joke_to_play) {

		notifDialog.dismiss();

		DataStore.joke_to_play = joke_to_play;

		Handler handler = new Handler(Looper.getMainLooper());
		// Runs on the main looper after 500 ms, selecting page 2 once the joke is stored. A null
		// pager skips it.
		handler.postDelayed(() -> {
            if (mViewPager!=null){
                mViewPager.setCurrentItem(2, true);
            }
        }, 500);

		return true;
	}

	@Override
	protected boolean goApp() {

		notifDialog.dismiss();

		Intent myIntent = new Intent().setClass(mContext, ComprasAndroidActivity.class);

		String titulo = mContext.getResources().getString(R.string.compra_exitosa);
		String textosup = mContext.getResources().getString(R.string.compra_realizada_con_exito);
		String textoinf = mContext.getResources().getString(R.string.accede_listado);

		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		myIntent.putExtra("titulo", titulo);
		myIntent.putExtra("textosup", textosup);
		myIntent.putExtra("textoinf", textoinf);
		myIntent.putExtra("position", 0);

		mContext.startActivity(myIntent);
		return true;

	}

	@Override
	protected boolean goLink() {

		notifDialog.dismiss();

		// mUrl is set by shouldOverrideUrlLoading just before the call. While it is null, only the
		// dismissal happens.
		if (mUrl != null) {

			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(mUrl));
			// A link whose scheme no installed app opens is only logged.
			try {
				mContext.startActivity(i);
			} catch (ActivityNotFoundException e) {
				Log.e("goLink", "No app opens " + mUrl, e);
			}
		}

		return true;
	}

	@Override
	protected boolean goExit() {
		notifDialog.dismiss();
		// True in every case, so an exit URL is never loaded.
		return true;
	}

	/**
	 * Called only from goAudio, before the fragments refresh. It saves the device's language code
	 * through Utils.saveLanguage.
	 */
	private void setLanguageToSystemDefault(Context ctxt) {

		// The device's language code: es_ES gives "es", en_US gives "en".
		String langISO = Locale.getDefault().getLanguage().toLowerCase();

		Utils.saveLanguage(ctxt, langISO);
	}

}
