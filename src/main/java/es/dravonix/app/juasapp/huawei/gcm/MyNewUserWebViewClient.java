/*
 * Handles clicks inside a notification's web view by finding action keywords in the URL and
 * turning them into in-app navigation. shouldOverrideUrlLoading tests the keywords in a fixed
 * order and calls the matching go… method. That method dismisses the inherited notifDialog and
 * then starts an activity, opens an external link, or stores a joke or audio in DataStore and
 * switches the ViewPager page after a delay. A true result tells the WebView the URL was handled;
 * an unmatched URL returns false and loads normally. mUrl carries the goLink target from the
 * dispatcher to goLink.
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
import es.dravonix.app.juasapp.huawei.utils.DataStore;

public class MyNewUserWebViewClient extends RichNotificationWC {
	/**
	 * Used to start every activity, always with FLAG_ACTIVITY_NEW_TASK, so it need not be an
	 * Activity.
	 */
	private final Context mContext;
	/**
	 * May be null, in which case the delayed page switches do nothing.
	 */
	private final ViewPager mViewPager;

	// URL opened externally by a goLink action
	private String mUrl = null;

	/**
	 * Creates the client with the context used to start activities and the
	 * view pager used to switch tabs.
	 */
	public MyNewUserWebViewClient(Context newContext, ViewPager viewPager) {
		super();

		mContext = newContext;
		mViewPager = viewPager;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		Log.v("shouldOverride","Url is:" + url);
		

		// Matching is a case-sensitive substring test on the listed spellings only, and the first
		// match wins. "GOMGM" matches nothing and returns false. A URL containing both goMgm and
		// goLink runs goMgm.
		if (url.contains("goMgm") || url.contains("gomgm")
				|| url.contains("goMgM")) {
			return goMgm();
          
		} else if (url.contains("goConf")
				|| url.contains("goconf")) {
			return goConf();
             
		} else if (url.contains("goPromo")
				|| url.contains("gopromo")) {
			  return goPromo();
           
		} else if (url.contains("goLink")
				|| url.contains("golink")) {
			// Strips the prefix, so "goLink:" followed by a target leaves just the target. Without
			// the colon nothing is removed, and the whole URL is kept.
			mUrl = url.replace("goLink:", "");
			mUrl = mUrl.replace("golink:", "");

			return goLink();
            
		} else if (url.contains("goApp")
				|| url.contains("goapp")) {
			 return goApp();
		} else if (url.contains("goTyc")
				|| url.contains("gotyc")
				|| url.contains("goTyC")) {
			return goTyc();
            
		} else if (url.contains("goEjemplos")
				|| url.contains("goejemplos")) {
			return goExamples();
             
		} else if (url.contains("goExit")
				|| url.contains("goexit")) {
			return goExit();
            
		} else if (url.contains("goJoke")
				|| url.contains("gojoke")) {
			// Strips either prefix and removes every doubled single quote, so "goJoke:abc''" gives
			// "abc".
			return goJoke(url.replace("gojoke:", "").replace("goJoke:", "").replace("''", ""));
		} else if (url.contains("goAudio")
				|| url.contains("goaudio")) {
			// The audio value keeps its original case; only the prefix is removed.
			return goAudio(url.replace("goAudio:", "").replace("goaudio:", ""));
		} else if (url.contains("goLogin")
				|| url.contains("gologin")) {
			return goLogin();
					
		} else
          {
			// False lets the WebView load the URL itself.
			return false;
		}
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

	protected boolean goJoke(String joke_to_play) {
		 
		
		notifDialog.dismiss();
		
		// The joke is stored before the delayed switch, so the value is already set when page 2 is
		// selected.
		DataStore.joke_to_play = joke_to_play;
		
		Handler handler = new Handler(Looper.getMainLooper());
		// Runs on the main looper 500 ms later. A null pager skips the switch.
		handler.postDelayed(() -> {
            if (mViewPager!=null){
                mViewPager.setCurrentItem(2, true);
            }
        }, 500);

		
		return true;
	}
	
	protected boolean goLogin() {
		
		notifDialog.dismiss();
		
		// FLAG_ACTIVITY_NEW_TASK is set, as in the other launchers here, so mContext can start the
		// activity from outside an Activity.
		Intent myIntent = new Intent().setClass(mContext, RegisterScreen.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
		return true;
	}

	protected boolean goTyc() {
		 
		notifDialog.dismiss();
		
		Intent myIntent = new Intent().setClass(mContext, TermsActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
		return true;
	}
	
	protected void goConfiguration() {
		 
		notifDialog.dismiss();
		
		Intent myIntent = new Intent().setClass(mContext, ConfigActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
	}

	protected void goRecommend() {
		 
		notifDialog.dismiss();
		
		Intent myIntent = new Intent().setClass(mContext, RecommendActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(myIntent);
	}

	@Override
	protected boolean goPromo() {
		 
		notifDialog.dismiss();
		
        // goPromo and goApp build the same intent: ComprasAndroidActivity with three resource
        // strings and position 0.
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
	
	protected boolean goAudio(String audio_to_play) {
		 
		notifDialog.dismiss();
		
		// Set before the delay, so the page switch and ExamplesFragment refresh that follow see
		// the new audio.
		DataStore.audio_to_play = audio_to_play;
		
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {

            if (mViewPager!=null){
                mViewPager.setCurrentItem(1, true);

                // The refresh runs only when a live ExamplesFragment instance exists; it happens
                // after the switch to page 1.
                if (ExamplesFragment.instance() != null) {
                    ExamplesFragment.instance().onRefresh();
                }
            }
        }, 500);
		return true;
	}

	@Override
	protected boolean goExit() {
		 
		// The dismissal happens only when the dialog exists and is showing. The result is true in
		// every case, so an exit URL is never loaded.
		if (notifDialog != null && notifDialog.isShowing()) {
			notifDialog.dismiss();
		}	
		return true;  
	}

}
