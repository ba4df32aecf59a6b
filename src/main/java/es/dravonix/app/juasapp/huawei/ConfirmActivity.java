/*
 * Shows a legal notice screen and, on a background thread, asks the server for the app's status
 * before letting the user continue to MainActivity. getInfoApplication posts the country and
 * device id through getUVStatus, then branches. A missing network or response shows an error
 * dialog, a non-OK status a maintenance notice, a required version above the installed versionCode
 * the store dialog, and a banned flag an account-recovery dialog. Otherwise the user either goes
 * straight on or is shown the notice texts. Every path to MainActivity forwards the incoming
 * intent extras and finishes this activity.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.dao.CancelUserDAO;
import es.dravonix.app.juasapp.huawei.network.Request;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.Locale;

import org.json.JSONObject;

public class ConfirmActivity extends AppCompatActivity {

	TextView mainText;
	TextView thirdText;
	TextView secondText;
	TextView fourthText;
	ProgressBar progressBar;
	Button confirmButton;
	LinearLayout buttonLayout;
	LinearLayout scrollLayout;
	/**
	 * The same preferences and editor are used from the UI thread and from the status worker
	 * thread.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_confirm);

		settings = getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);

		editor = settings.edit();

		Utils.sendEventAnalytics(this, "MKT_Pantalla_Continuar");

		fourthText = (TextView) findViewById(R.id.fourthText);

		thirdText = (TextView) findViewById(R.id.thirdText);

		thirdText.setText(Utils.fromHtml(getResources().getString(R.string.noticeThirdText)));

		mainText = (TextView) findViewById(R.id.mainText);

		secondText = (TextView) findViewById(R.id.secondText);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

		scrollLayout = (LinearLayout) findViewById(R.id.scroll_text_tyc);

		// The status check starts before the confirm button is wired, and it may finish the
		// activity on its own.
		getInfoApplication();

		confirmButton = (Button) findViewById(R.id.confirmButton);

		confirmButton.setOnClickListener(v -> {

			// Storing firstConfirm before leaving makes later status checks take the skip branch
			// instead of showing the notice again.
			editor.putBoolean("firstConfirm",true);

			editor.commit();
			Utils.sendEventAnalytics(this, "MKT_Continuar");
			// With no country known, the device ISO code is stored and no locale is applied. With
			// a known country, setCountrySelected may switch the locale before MainActivity
			// starts.
			if(Utils.getCountry().isEmpty()) {
				Utils.setCountry(Utils.getCountryIsoCode(getBaseContext()));
				if (editor != null){
					editor.putString("countryConfig", Utils.getCountry());
					editor.commit();
				}
				goToMainActivity();
			} else {
				setCountrySelected();
				Intent intent = new Intent().setClass(this,MainActivity.class);

				Bundle extras = getIntent().getExtras();

				if (extras != null) {
					intent.putExtras(extras);
				}
				startActivity(intent);
				finish();
			}
		});

		thirdText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void getInfoApplication() {

		Thread myThread = new Thread(){

			@Override
			public void run() {
				try {
					// Without a network no request is sent, and the dialog's only button finishes
					// the activity.
					if (!Utils.isNetworkAvailable(ConfirmActivity.this)) {

						showAlertDialog(ConfirmActivity.this, getResources().getString(R.string.cantGetMaintenacenData));

					} else {

						JSONObject uvStatus = null;

						String status = "";

						int seconds = -1;

						boolean uvShowLegal = true;

						boolean banned = false;

						try {

							uvStatus = getUVStatus();

							// If getUVStatus returned null or "res" is absent, this throws, and
							// the catch below turns it into the error dialog.
							status = uvStatus.getString("res");

							// optInt yields 0 when "version" is absent, so no installed
							// versionCode falls below it and no update is forced.
							seconds = uvStatus.optInt("version");

							banned = uvStatus.optBoolean("banned");

							// optBoolean would give false for an absent key, so the has check
							// keeps the default of showing the notice.
							if (uvStatus.has("showlegal")) uvShowLegal = uvStatus.optBoolean("showlegal");

							// The progress bar is hidden only after a successful parse; on failure
							// it stays visible behind the dialog.
							runOnUiThread(() -> {
								if(!isFinishing()) {
									progressBar.setVisibility(View.INVISIBLE);
								}
							});

						} catch (Exception e) {

							uvStatus = null;

							FirebaseCrashlytics.getInstance().recordException(e);
						}

						if (uvStatus == null) {

							showAlertDialog(ConfirmActivity.this, getResources().getString(R.string.cantGetMaintenacenData));

						} else {

							// Any "res" other than OK, compared case-insensitively, is treated as
							// maintenance.
							if(!status.equalsIgnoreCase("OK")) {

								if (!isFinishing()) {
									showAlertDialog(ConfirmActivity.this, getResources().getString(R.string.maintenaceNotice));

								}

							} else {

								PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

								int currentVersion = pinfo.versionCode;

								// Example: installed versionCode 40 with server version 42 opens
								// the update dialog, while 42 against 42 continues.
								if(currentVersion < seconds) {

									if (!isFinishing()) {
										showVersionDialog(ConfirmActivity.this, getResources().getString(R.string.versionNotice));
									}
								} else if(banned) {

									if (!isFinishing()) {

										runOnUiThread(() -> {

											QustomDialogBuilderOKCancel builderCancel = new QustomDialogBuilderOKCancel(ConfirmActivity.this)
													.setTitle(getString(R.string.cancelled))
													.setMessage(getString(R.string.banned))
													.setCustomView(R.layout.qustom_dialog_layout, ConfirmActivity.this);

											builderCancel.setPositiveButton(getString(R.string.recoveraccount), (dialog, which) -> {

												Thread threadReactivateAccount = new Thread() {
													@Override
													public void run() {

														// On success the whole status check runs again from
														// a fresh thread; on failure the dialog is already
														// gone and nothing else happens.
														if (CancelUserDAO.ReactivateAccount(Utils.getDID(ConfirmActivity.this), ConfirmActivity.this)) {

															Utils.sendEventAnalytics(ConfirmActivity.this, "ReactivateAccountOK");

															getInfoApplication();

														} else {

															Utils.sendEventAnalytics(ConfirmActivity.this, "ReactivateAccountKO");

															FirebaseCrashlytics.getInstance().recordException(new Exception("ReactivateAccountKO_" + Utils.getDID(ConfirmActivity.this)));
														}
													}
												};

												threadReactivateAccount.start();

											});

											builderCancel.setNegativeButton(getString(R.string.aceptar), (dialog, which) -> {

												dialog.dismiss();

												// Ends the whole process rather than only this
												// activity.
												System.exit(0);

											});

											if(!isFinishing()) {

												builderCancel.show();

											}

										});

									}

								} else if(settings.getBoolean("firstConfirm",false) || !uvShowLegal){

									// Legal notice already accepted or not required: go straight on
									if(Utils.getCountry().equalsIgnoreCase("")){

										Utils.setCountry(Utils.getCountryIsoCode(getBaseContext()));

										if (editor != null) {

											editor.putString("countryConfig",Utils.getCountry());
											editor.commit();
										}

										goToMainActivity();

									} else {

										// A known country is saved again and its locale applied
										// before MainActivity starts.
										editor.putString("countryConfig",Utils.getCountry());
										editor.commit();

										setCountrySelected();

										Intent intent = new Intent().setClass(ConfirmActivity.this,MainActivity.class);

										Bundle extras = getIntent().getExtras();

										if (extras != null) {
											intent.putExtras(extras);
										}
										startActivity(intent);
										finish();
									}

								} else {

									// Only the notice is shown here; the user must press the
									// confirm button to continue.
									runOnUiThread(() -> {

										mainText.setVisibility(View.VISIBLE);
										secondText.setVisibility(View.VISIBLE);
										thirdText.setVisibility(View.VISIBLE);
										fourthText.setVisibility(View.VISIBLE);
										scrollLayout.setVisibility(View.VISIBLE);
									});

								}

							}

						}
					}
				} catch (Exception e) {

					// Any other failure, such as the package lookup, falls back to the generic
					// error dialog when the activity is still alive.
					FirebaseCrashlytics.getInstance().recordException(e);

					if(!ConfirmActivity.this.isFinishing()){

						showAlertDialog(ConfirmActivity.this, getResources().getString(R.string.cantGetMaintenacenData));

					}
				}
			}
		};

		myThread.start();

	}

	/**
	 * Posts to the UI thread so worker threads can call it. The dialog cannot be cancelled, and
	 * its button closes the activity. Show errors, such as a window that is already gone, are only
	 * recorded.
	 */
	public void showAlertDialog(Context context, String mensaje) {

		runOnUiThread(() -> {

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

			builder.setMessage(mensaje).setCancelable(false);

			builder.setPositiveButton(context.getString(R.string.close), (dialog, id) -> {

				dialog.cancel();
				finish();

			});

			AlertDialog alertDialog = builder.create();

			try{
				alertDialog.show();
			} catch (Exception e) {

				FirebaseCrashlytics.getInstance().recordException(e);

			}
		});
	}

	/**
	 * Posts to the UI thread. The button opens the store app's page for this package, falls back
	 * to the web page if no app handles that URI, then finishes.
	 */
	public void showVersionDialog(Context context, String mensaje) {

		runOnUiThread(() -> {

			AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

			builder.setMessage(mensaje).setCancelable(false);

			builder.setPositiveButton(context.getString(R.string.close), (dialog, id) -> {

				dialog.cancel();

				final String appPackageName = getPackageName();

				Intent in;

				try {

					in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

					startActivity(in);

				} catch (ActivityNotFoundException anfe) {

					in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));

					startActivity(in);
				}

				finish();
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		});

	}

	/**
	 * Blocking network call, so it must run off the UI thread. It fills in the country first if
	 * empty, and returns null on any failure, including a response that is not a JSON object.
	 */
	public JSONObject getUVStatus() {

		JSONObject statusJson = null;

		String url = "/lua/bromapp/get_status.lua";

		try {

			JSONObject jsonToSend = new JSONObject();

			if(Utils.getCountry().isEmpty()) Utils.setCountry(Utils.getCountryIsoCode(this));

			jsonToSend.put("c", Utils.getCountry());
			jsonToSend.put("uid", Utils.getDID(this));

			Log.v("Status json", jsonToSend.toString());

			statusJson = (JSONObject) Request.postRequestCrypt(url, jsonToSend, this);

		} catch (Exception e) {

			FirebaseCrashlytics.getInstance().recordException(new Exception("Error_GetStatus_Confirm"));
		}

		return statusJson;
	}

	public void goToMainActivity() {
		Intent intent = new Intent().setClass(this,MainActivity.class);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Changes the process default locale and the base context's resources, then persists the code
	 * under countrySelectedConfig.
	 */
	private void setLocaleSelected(String lang) {

		Locale myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		editor.putString("countrySelectedConfig",lang);
		editor.commit();

	}

	/**
	 * Country us maps a saved empty or "us" choice to "us" and "es" to "es". Country ca maps empty
	 * or "ca" to "ca" and "fr" to "fr". Any other country or saved value leaves the locale
	 * untouched.
	 */
	private void setCountrySelected(){

		String langSelected = Utils.getCountrySelectedSaved(this);

		if(Utils.getCountry().equalsIgnoreCase("us"))	{
			if(langSelected.equalsIgnoreCase("") || langSelected.equalsIgnoreCase("us")) setLocaleSelected("us");
			else if(langSelected.equalsIgnoreCase("es")) setLocaleSelected("es");
		} else if(Utils.getCountry().equalsIgnoreCase("ca"))	{
			if(langSelected.equalsIgnoreCase("") || langSelected.equalsIgnoreCase("ca")) setLocaleSelected("ca");
			else if(langSelected.equalsIgnoreCase("fr")) setLocaleSelected("fr");
		}

	}
}
