/*
 * Shows one prank item from DataStore.mDialplanItems (title, description, image and an audio
 * preview) and lets the user schedule it for a phone number and date, then registers it with the
 * server. The create button checks credit and phone number on the UI thread, builds a JSON request
 * on a worker thread, and sends it through CreateTaskDao.createTaskJoin or createTask depending on
 * Utils.getJoin(). In join mode a successful reply opens DialerActivity, once RECORD_AUDIO is
 * granted; otherwise the reply opens CreateTaskResultActivity. onCreate sets up the views and then
 * calls init, which creates the first MediaPlayer; onPause releases the player and onResume makes
 * a new one. Billing setup also re-registers and consumes any packs the store still lists as
 * owned.
 */
package es.dravonix.app.juasapp.huawei;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import es.zalridex.modumapi.models.dao.UserDAO;
import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.BromaUILApplication.TrackerName;
import es.dravonix.app.juasapp.huawei.dao.CreateTaskDao;
import es.dravonix.app.juasapp.huawei.dao.CreditDao;
import es.dravonix.app.juasapp.huawei.dao.MyPurchaseDAO;
import es.dravonix.app.juasapp.huawei.user.MyUserEntity;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.IabHelper;
import es.dravonix.app.juasapp.huawei.utils.IabResult;
import es.dravonix.app.juasapp.huawei.utils.Inventory;
import es.dravonix.app.juasapp.huawei.utils.Purchase;
import es.dravonix.app.juasapp.huawei.utils.SkuDetails;
import es.dravonix.app.juasapp.huawei.utils.Utils;
import es.dravonix.app.juasapp.huawei.widgets.DateTimePicker;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class CreateTaskActivityJoin extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

	/**
	 * Static handle set in onCreate; background threads and billing listeners use it to reach the
	 * application's tracker and as the activity passed to CreateTaskDao.
	 */
	public static CreateTaskActivityJoin theThis;
	private ImageButton btnSpeaker;

	/**
	 * Ids understood by onCreateDialog; any other id makes it return null.
	 */
	static final int DATE_DIALOG_ID = 100;
	static final int TIME_DIALOG_ID = 999;

	/**
	 * Date and time fields shared by the pickers and setCurrentDate; month is kept as 1–12, so
	 * each writer adds 1 to Calendar.MONTH or to the picker's zero-based month.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	/**
	 * True from the tap that starts a preview until it is stopped, finishes or fails to prepare,
	 * so it is already true while Player is still buffering.
	 */
	private boolean playPause;

	Button buttonBuy;
	ImageView promoLabel;
	private MediaPlayer mediaPlayer;

	Context mContext = null;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	/**
	 * Created in onCreate; AddPurchaseTask later uses it to consume a purchase once the server has
	 * accepted it.
	 */
	IabHelper mHelper;

	LinearLayout checkboxLayout;
	CheckBox chkEsFijo;

	/**
	 * Index into DataStore.mDialplanItems for the item on screen; it is static, so the last value
	 * survives into the next instance until init or onResume reads the intent extras again.
	 */
	private static int mPosition = 0;
	/**
	 * When the intent's "bromas" flag is true, the "title" extra overrides the "position" extra by
	 * matching item titles.
	 */
	private static boolean fromEjemplos = false;

	private Button buttonFecha;

	private Button buttontime;

	/**
	 * Holds the machine form of the chosen moment (day-month-yearThour:minute:00); the create
	 * button reads buttonFecha's text instead.
	 */
	private TextView text_date;
	/**
	 * Only executeHttpGetWithRetry dismisses this field; the create button uses its own local
	 * dialog with the same name.
	 */
	ProgressDialog progressDialog = null;

	private EditText mEditTextPhoneNumber;

	//Perms Request codes
	private static final int permsRequestCode = 1112;
	public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 2222;
	/**
	 * Request code of the app-settings dialog; onActivityResult routes it back to contactsTask so
	 * the permission check runs again on return.
	 */
	private static final int RC_SETTINGS_SCREEN = 125;

	/**
	 * SKU to price-in-micros string, filled by mGotInventoryListener and read by AddPurchaseTask;
	 * a SKU whose details failed to load has no entry here.
	 */
	Map<String, String> pricesMap = new HashMap<>();

	/**
	 * numeroJoin, task_id and prefix come from a join-mode server reply and are kept in fields so
	 * onRequestPermissionsResult can start the dialer later with the same values.
	 */
	private String numeroJoin = "";
	private String task_id = "";
	private Integer prefix = 0;

	Button checkGrabar;

	/**
	 * Toggled by checkGrabar; sent as "rec" in join requests and passed to DialerActivity as
	 * "isRec".
	 */
	private boolean isRec = true;
	/**
	 * Set from the "_id" key of the join request object after createTaskJoin returns.
	 */
	private String idLlamada = "";

	/**
	 * When Utils reports the join or rec setting as null, the screen goes back at once; the views,
	 * billing and init are then never set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_task_activity_join);

		if (Utils.isJoinNull() || Utils.isRecNull()) {
			onBackPressed();
		}else {

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.setTitleTextColor(Color.WHITE);
				setSupportActionBar(toolbar);
				Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
				Objects.requireNonNull(getSupportActionBar()).setDisplayUseLogoEnabled(true);
			}

			mContext = this;
			theThis = this;


			// Analytics errors are caught here so that tracking can never stop the rest of the
			// screen setup.
			try {

				Tracker t = ((BromaUILApplication) getApplication()).getTracker(
						BromaUILApplication.TrackerName.APP_TRACKER);
				// Set screen name.
				t.setScreenName("Generar Broma");

				Utils.logfb(mContext, "Generar Broma");

			} catch (Exception e) {
				e.printStackTrace();
			}

			imageLoader = ImageLoader.getInstance();
			checkboxLayout = (LinearLayout) findViewById(R.id.checkboxLayout);
			chkEsFijo = (CheckBox) findViewById(R.id.chkFijo);

			promoLabel =  (ImageView) findViewById(R.id.promoLabel);

			//button estilo checkbox en "solo grabación"
			checkGrabar = (Button) findViewById(R.id.checkGrabar);
			// Starts in the "on" look because isRec starts as true.
			checkGrabar.setBackgroundResource(R.drawable.checkgrabaron);
			checkGrabar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the flag and the drawable together, so the image always matches the
					// value that will be sent as "rec".
					if(isRec) {
						isRec = false;
						checkGrabar.setBackgroundResource(R.drawable.checkgrabaroff);
					}else{
						isRec = true;
						checkGrabar.setBackgroundResource(R.drawable.checkgrabaron);
					}
				}
			});

			// The promo image shows only while DataStore.has_promo is set.
			if (DataStore.has_promo) {
				promoLabel.setVisibility(View.VISIBLE);
			} else {
				promoLabel.setVisibility(View.GONE);
			}

			creditText = (TextView) findViewById(R.id.txtCreditJoin);
			creditText.setTypeface(Utils.getLatoFontRegular(mContext));

			tv_link = (TextView) findViewById(R.id.tv_link);
			tv_link.setTypeface(Utils.getLatoFontRegular(mContext));

			tv_link.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent().setClass(mContext, TermsActivity.class);
					mContext.startActivity(i);
				}
			});

			Log.v("Country saved", "Country saved is: " + Utils.getCountrySaved(mContext));
			// The landline checkbox row is shown only when the saved country is "mx" (any case);
			// elsewhere it is hidden, but the non-join request still sends chkEsFijo.isChecked(),
			// which is then the checkbox's layout default.
			if (!Utils.getCountrySaved(mContext).equalsIgnoreCase("mx")) {
				checkboxLayout.setVisibility(View.GONE);
			}

			// This local shadows the field of the same name declared at the end of the class; it
			// is handed straight to IabHelper.
			String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApnr4iMuHIM1T0YzU2jaDqyquJ6ejZUV65eXyfN1ydk3PcsnDIvCI6W9H/E+m++3+L7741U9+dvfT1xac0wfo1lt9/DDC9RSl/aMXV6hAJnfl9dY+ubNmPS1JI85x9ksRVP0uxCMuVcr1oOdMtYiRG6w1RZod5oSRt+dO7MPR9IWRVnu5LtdCqs6TBpyfp7mC/FA85iStGHM3oE4EUk6xlSV3ri2DKASOox7oFA+vuKSM5/uznjiy+OmJtaOogfVr917R+Ie28b2RsxSlTv3hReL3kWD3VysIhtgDlnjs+J41XmJBKSJeLVGLW4SRKnob1t9jvHheKhffxfT2v21t1wIDAQAB";

			mHelper = new IabHelper(this, base64EncodedPublicKey);
			// Setup is asynchronous; on success it queries the inventory together with details for
			// each id in bromasPacks, and the result arrives in mGotInventoryListener.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						Log.d("Billing", "Problem setting up In-app Billing: " + result);
					} else {
						List<String> moreSkus = new ArrayList<>();
						for (int i = 0; i < bromasPacks.length; i++) {
							moreSkus.add(bromasPacks[i]);
						}
						mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
					}
				}
			});

			// Hides any soft keyboard at start, so the phone field does not open it on entry.
			if (getWindow() != null && getWindow().getDecorView() != null) {
				InputMethodManager imm = (InputMethodManager) getApplicationContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}

			// Shows placeholders for an empty URI or a failed load, caches on disc, and decodes as
			// RGB_565, which uses 2 bytes per pixel instead of ARGB_8888's 4, then fades the image
			// in over 300 ms.
			options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();

			buttonBuy = (Button) findViewById(R.id.buttonBuy);
			// The work runs on a new thread; only when user data is loaded does it log the
			// checkout events and open ComprasAndroidActivity, with REORDER_TO_FRONT bringing an
			// existing instance forward instead of stacking a new one.
			buttonBuy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Thread t = new Thread() {
						public void run() {

							if (DataStore.myUserData != null) {

								AppEventsLogger
										.newLogger(CreateTaskActivityJoin.this.mContext).logEvent("Initiated Checkout - Play joke");
								((BromaUILApplication) theThis.getApplication())
										.getTracker(TrackerName.APP_TRACKER)
										.setScreenName("Initiated Checkout - Play joke");

								Intent i = new Intent().setClass(mContext, ComprasAndroidActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

								mContext.startActivity(i);

							} else {
								try {
									Runnable returnRes = new Runnable() {
										@Override
										public void run() {

										}
									};
									((Activity) mContext).runOnUiThread(returnRes);

								} catch (Exception e) {
								}
							}
						}
					};
					t.start();
				}
			});

			// Runs last because init uses imageLoader and options, which are set above.
			init();
		}
	}


	/**
	 * Refreshes state each time the screen returns; when DataStore.fromCreateTask is set, it
	 * closes the screen instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (DataStore.fromCreateTask) {
			finish();

		} else {

			Log.v("CreateTaskActivity", "onResume");
			DataStore.active = 4;

			// onPause released the player; init made the first one.
			if (mediaPlayer == null && btnSpeaker != null) {
				// A fresh player is idle, so intialStage and playPause go back to their start
				// values and the speaker icon to "play"; the next tap then goes through Player to
				// set the source and prepare.
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				intialStage = true;
				playPause = false;
				btnSpeaker.setImageResource(R.drawable.speaker);
			}

			try {
				// Each resume sets the date button back to the current moment.
				setCurrentDate();
				Bundle extras = getIntent().getExtras();
				if (extras != null) {
					mPosition = extras.getInt("position");
					fromEjemplos = extras.getBoolean("bromas");

					if (fromEjemplos) {
						String titulo = extras.getString("title");
						// The loop does not stop at the first match, so the last item with that
						// title wins; with equal titles at indices 2 and 5, mPosition ends as 5.
						for (int i = 0; i < DataStore.mDialplanItems.size(); i++) {
							if (DataStore.mDialplanItems.get(i).titulo.equals(titulo)) {
								mPosition = i;
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			getPreICSButtonBackground();

			try {
				// Shows the cached DataStore.lastCredit right away; RefreshCreditTask then
				// replaces it with the server value.
				int credit = DataStore.lastCredit;
				Log.v("CreateTaskActivity", "Credit: " + credit);

				String creditosText = String.format(getResources().getString(R.string.creditos), credit);

				Log.v("CreateTaskActivity", creditosText);
				creditText.setText(creditosText);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// creditText is null only if onCreate left early, and then no refresh is started.
			if (creditText != null) {
				Log.v("", "Refresh credit on resume");
				new RefreshCreditTask().execute();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume makes a new player in place of this one.
		if (mediaPlayer != null) {
			// reset before release returns the player to idle first; the field is cleared so
			// onResume knows to build a new one.
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Handles the contact picker (code 1, the value of PICK_CONTACT) and the return from the
	 * app-settings screen; other codes are ignored.
	 */
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		String phoneNumber = null;
		switch (reqCode) {
			case (1):
				//a contact was selected
				if (resultCode == RESULT_OK) {
					// The same picked URI is queried twice: c only checks that the pick has a row,
					// while cursor walks the rows to read each name and contact id.
					Uri contactData = data.getData();
					Cursor c = getContentResolver().query(contactData, null, null, null, null);
					if (c.moveToFirst()) {

						Uri contentUri = data.getData();
						Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
						while (cursor.moveToNext()) {
							// The picker is limited to Phone.CONTENT_TYPE, so the row carries the
							// Phone columns used here.
							String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

							Log.d("HELLO : ", " " + contactId);

							// Defaults to "1", so a row without the HAS_PHONE_NUMBER column is
							// still treated as having numbers.
							String hasNumber = "1";

							try {
								hasNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
							} catch (Exception e) {
							}

							Log.d("HELLO : ", " " + hasNumber);

							if (Integer.parseInt(hasNumber) == 1) {
								Log.d("HELLO : ", " IN if");
								// Queries every phone row that belongs to the picked contact id.
								Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);

								Log.d("HELLO : ", "phones count: " + numbers.getCount());
								// With several numbers, spaces are removed from each one ("+34 600
								// 11 22 33" becomes "+34600112233") and the list is shown in a
								// chooser; the tapped entry fills the number and the contact's
								// name.
								if (numbers.getCount() > 1) {
									ArrayList<String> phones = new ArrayList<String>();
									while (numbers.moveToNext()) {
										phoneNumber = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
										if (phoneNumber != null) {
											phoneNumber = phoneNumber.replace(" ", "");
											phones.add(phoneNumber);
										}
									}

									// arraylist to array
									final CharSequence[] items = phones.toArray(new CharSequence[phones.size()]);

									AlertDialog.Builder alt_bld;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										alt_bld = new AlertDialog.Builder(this, 5);
									} else {
										alt_bld = new AlertDialog.Builder(this);
									}

									alt_bld.setTitle(getResources().getString(R.string.choosePhone));
									alt_bld.setItems(items, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int item) {
											String num = items[item].toString();
											// The null check covers init having failed before the
											// phone field was looked up.
											if (mEditTextPhoneNumber != null && num != null) {
												mEditTextPhoneNumber.setText(num);
											}

											EditText editTextPhoneName = (EditText) findViewById(R.id.editTextPhoneName);
											if (editTextPhoneName != null) {
												if (name != null) {
													editTextPhoneName.setText(name);
												}
											}
										}
									});
									AlertDialog alert = alt_bld.show();

								} else {
									// With exactly one number, the fields are filled directly,
									// without a chooser; with zero rows, nothing is filled.
									Log.d("HELLO : ", "only one");
									if (numbers.moveToNext()) {
										phoneNumber = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
										Log.d("HELLO : ", "name " + name);
										Log.d("HELLO : ", "number " + phoneNumber);
										phoneNumber = phoneNumber.replace(" ", "");

										mEditTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
										if (mEditTextPhoneNumber != null && phoneNumber != null) {
											mEditTextPhoneNumber.setText(phoneNumber);
										}

										EditText editTextPhoneName = (EditText) findViewById(R.id.editTextPhoneName);
										if (editTextPhoneName != null && name != null) {
											editTextPhoneName.setText(name);
										}
									}
								}
								// Closes the per-contact phone cursor before the next picked row
								// is read.
								numbers.close();
							}
							Log.d("HELLO : ", " " + name);
							Log.d("HELLO : ", " " + phoneNumber);
						}
						cursor.close();
					}
					c.close();
				}
				break;

			// Coming back from app settings, contactsTask either opens the picker or asks for the
			// permission again.
			case (RC_SETTINGS_SCREEN):
				// Force rerun onPermissionResult
				contactsTask();
				break;
		}
	}

	/**
	 * Reads the item position from the extras, fills the title, description and image, wires the
	 * date, create, contacts and speaker buttons, and creates the first MediaPlayer.
	 */
	private void init() {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPosition = extras.getInt("position");
			fromEjemplos = extras.getBoolean("bromas");

			if (fromEjemplos) {
				String titulo = extras.getString("title");
				for (int i = 0; i < DataStore.mDialplanItems.size(); i++) {
					if (DataStore.mDialplanItems.get(i).titulo.equals(titulo)) {
						mPosition = i;
					}
				}
			}
		}
		try {

			// All of the setup below is in one try, so an exception here, for example an mPosition
			// past the end of the list, leaves the later buttons without listeners.
			getSupportActionBar().setTitle("JuasApp");

			((TextView) findViewById(R.id.titleJoin)).setText(DataStore.mDialplanItems.get(mPosition).titulo);
			((TextView) findViewById(R.id.description)).setText(DataStore.mDialplanItems.get(mPosition).description);

			final ImageView image = (ImageView) findViewById(R.id.image);

			final ProgressBar spinner = (ProgressBar) findViewById(R.id.loading);

			// The spinner is shown when loading starts and hidden when it completes or fails.
			imageLoader.displayImage(DataStore.mDialplanItems.get(mPosition).image_url, image, options,

					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// Every failure type falls into the same branch and only hides the
							// spinner.
							switch (failReason.getType()) {
								case UNKNOWN:
								default:
									spinner.setVisibility(View.GONE);
									break;
							}

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}


					});

			buttontime = (Button) findViewById(R.id.buttonTime);
			// This button resets the chosen moment to now through setCurrentDate; it does not open
			// the time picker.
			buttontime.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {

					setCurrentDate();
				}
			});


			buttonFecha = (Button) findViewById(R.id.buttonFecha);
			// Opens the custom date-and-time dialog built in showDateTimeDialog.
			buttonFecha.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showDateTimeDialog();
				}
			});


			setCurrentDate();

			mEditTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
			mEditTextPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});

			((EditText) findViewById(R.id.editTextPhoneName)).setText("");

			((Button) findViewById(R.id.buttonCreateTask)).setOnClickListener(new Button.OnClickListener() {

				// Credit is checked before the number, so with no credit the noCredit message
				// shows even if the number is empty. Only digits count: "+34 (600)" becomes
				// "34600", and input is refused only when no digit remains.
				public void onClick(View v) {
					boolean ret = true;

					String message = "";
					boolean creditodisponible = true;

					try {

						String phone = mEditTextPhoneNumber.getText().toString();

						int credit = DataStore.lastCredit;
						String telefono = phone.replaceAll("\\D+", "");

						if (credit < 1) {
							message = mContext.getResources().getString(R.string.noCredit);
							creditodisponible = false;
							ret = false;
						}

						else if (telefono.equals("")) {

							message = mContext.getResources().getString(R.string.invalidPhone);
							ret = false;
						}
					} catch (Exception e) {
						// On an unexpected error the tap does nothing and no dialog is shown.
						e.printStackTrace();
						return;
					}

					if (!ret) {
						// Copied to a final local so the dialog's click listener can read it.
						final boolean conCredito = creditodisponible;
						AlertDialog.Builder alt_bld;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							alt_bld = new AlertDialog.Builder(CreateTaskActivityJoin.this, 5);
						} else {
							alt_bld = new AlertDialog.Builder(CreateTaskActivityJoin.this);
						}

						alt_bld.setTitle("");
						alt_bld.setMessage(message).setCancelable(false)
								.setNegativeButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();

										// Only the no-credit case sends the user to the purchase
										// screen, carrying the item title and position; closing
										// the invalid-phone message does nothing further.
										if (!conCredito) {

											AppEventsLogger
													.newLogger(
															CreateTaskActivityJoin.this.mContext)
													.logEvent("Initiated Checkout - Play joke");
											((BromaUILApplication) theThis
													.getApplication())
													.getTracker(TrackerName.APP_TRACKER)
													.setScreenName(
															"Initiated Checkout - Play joke");
											// comprar bromas
											Intent i = new Intent().setClass(CreateTaskActivityJoin.this, ComprasAndroidActivity.class);

											String textosup = getResources().getString(R.string.compra_realizada_con_exito);
											String textoinf = getResources().getString(R.string.accede_listado);

											if (DataStore.mDialplanItems.get(mPosition) != null) {
												i.putExtra("titulo", DataStore.mDialplanItems.get(mPosition).titulo);
											}
											i.putExtra("textosup", textosup);
											i.putExtra("textoinf", textoinf);
											i.putExtra("position", mPosition);
											startActivityForResult(i, WALLET_ACTIVITY);
										}
									}
								});

						AlertDialog alert = alt_bld.create();
						alert.show();

					} else {
						// This dialog stays up until the worker thread dismisses it after the
						// server call.
						final ProgressDialog progressDialog = ProgressDialog.show(CreateTaskActivityJoin.this, "", CreateTaskActivityJoin.this.getString(R.string.loading));

						Thread t = new Thread() {
							public void run() {

								JSONObject res = null;

								try {
									// generar broma!
									final String fechahumana = buttonFecha.getText().toString();
									String todo = buttonFecha.getText().toString().trim();
									System.out.println("date is " + todo);

									String phone = mEditTextPhoneNumber.getText().toString();
									String nombre = ((EditText) findViewById(R.id.editTextPhoneName)).getText().toString();

									// With no name typed, the number is looked up in the contacts;
									// if none matches, the number itself is sent as the name.
									if(nombre.isEmpty()){
										nombre = contactExists(CreateTaskActivityJoin.this, phone);

										if(nombre == null){
											nombre = phone;
										}
									}

									DateFormat df = new SimpleDateFormat("d-M-yyyy HH:m", Locale.ENGLISH);
									df.setTimeZone(TimeZone.getDefault());

									Date date = df.parse(todo);
									df.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
									String f = df.format(date).replace(" ", "T") + ":00";

									//real_f, uid, dst, f, dial

									DateFormat dfgood = new SimpleDateFormat("d-M-yyyy HH:mm", Locale.ENGLISH);
									// Round-trips the button text through the padded pattern, so
									// real_f keeps the device's local time ("… 09:07"); ":00" is
									// added when it is put into the request.
									String real_f = dfgood.format(dfgood.parse(fechahumana));

									try {
										// A leading "+" becomes "00" and spaces are removed, so
										// "+34 600" becomes "0034600" before Utils.getISOString
										// sees it.
										phone = phone.replaceAll("\\+", "00");
										phone = phone.replaceAll(" ", "");
									} catch (Exception e) {
										e.printStackTrace();
									}

									// Join requests carry "rec", "lpd" and "hide"; non-join
									// requests instead carry credit, timezone, selected country
									// and the landline flag.
									if(Utils.getJoin()) {

										JSONObject call = new JSONObject();
										call.put("real_f", real_f + ":00");
										call.put("uid", Utils.getDID(CreateTaskActivityJoin.this));
										call.put("dst", Utils.getISOString(phone));
										call.put("f", f);
										call.put("dial", DataStore.mDialplanItems.get(mPosition).itemId);
										call.put("titulo", DataStore.mDialplanItems.get(mPosition).titulo);
										call.put("nombre", nombre);
										call.put("c", Utils.getCountrySaved(CreateTaskActivityJoin.this.mContext));
										call.put("lpd", true);
										call.put("hide", false);
										call.put("rec", isRec);

										// The id is read back from the request object, not from
										// res; if it has no "_id" key, JSONObject.get throws, and
										// the catch below sets res to null, which leads to the
										// failure screen.
										res = CreateTaskDao.createTaskJoin(theThis, call, mContext);

										idLlamada = (String) call.get("_id");

										// Actualizar datos
										JSONObject jsongetusr = new JSONObject();
										JSONObject id = new JSONObject();
										id.put("dtype", "adr");
										id.put("did", Utils.getDID(CreateTaskActivityJoin.this));
										jsongetusr.put("id", id);
										jsongetusr.put("uv", "bromapp");
										JSONObject myData = UserDAO.getUser(jsongetusr);
										if (myData != null) {
											DataStore.myUserData = myData.getJSONObject("usr");
										}

									}else{



									JSONObject call = new JSONObject();
									call.put("real_f", real_f + ":00");
									call.put("uid", Utils.getDID(CreateTaskActivityJoin.this));
									call.put("dst", Utils.getISOString(phone));
									call.put("f", f);
									call.put("dial", DataStore.mDialplanItems.get(mPosition).itemId);
									call.put("titulo", DataStore.mDialplanItems.get(mPosition).titulo);
									call.put("nombre", nombre);
									call.put("credit", DataStore.lastCredit);
									call.put("smscredit", 0);
									call.put("tz", TimeZone.getDefault().getID());
									call.put("c", Utils.getCountrySaved(CreateTaskActivityJoin.this.mContext));
									call.put("sc", Utils.getCountrySelectedSaved(CreateTaskActivityJoin.this.mContext));
									call.put("landline", chkEsFijo.isChecked());

                                        // Same flow as the join branch, but without "_id" and with
                                        // the non-join endpoint.
                                        res = CreateTaskDao.createTask(theThis, call, mContext);

										// Actualizar datos
										JSONObject jsongetusr = new JSONObject();
										JSONObject id = new JSONObject();
										id.put("dtype", "adr");
										id.put("did", Utils.getDID(CreateTaskActivityJoin.this));
										jsongetusr.put("id", id);
										jsongetusr.put("uv", "bromapp");
										JSONObject myData = UserDAO.getUser(jsongetusr);
										if (myData != null) {
											DataStore.myUserData = myData.getJSONObject("usr");
										}

								}
								} catch (Exception e) {
									e.printStackTrace();
									// Any error while building or sending the request is reported
									// to Analytics with the exception message as the action, and
									// is then treated like a missing reply.
									Tracker t2 = ((BromaUILApplication) getApplication()).getTracker(
											BromaUILApplication.TrackerName.APP_TRACKER);
									t2.send(new HitBuilders.EventBuilder()
											.setCategory("CreateTaskActivity Exception")
											.setAction(e.getMessage())
											.setLabel("CreateTaskActivity Exception")
											.build());
									res = null;
								}

								// Read before the fields are cleared on the UI thread, so the
								// logged number is the one that was sent.
								final String phoneSent = mEditTextPhoneNumber.getText().toString();
								// Reset values
								try {
									Runnable returnRes = new Runnable() {
										@Override
										public void run() {
											((EditText) findViewById(R.id.editTextPhoneName)).setText("");
											mEditTextPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
											mEditTextPhoneNumber.setText("");
										}
									};
									runOnUiThread(returnRes);

									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}

								} catch (Exception e) {
									e.printStackTrace();
									return;
								}

								// A missing reply logs "Numero_Erroneo" as true and opens the
								// result screen with the generic retry text; any reply logs it as
								// false.
								if (res == null) {
									try {
										Utils.loggwithparams(CreateTaskActivityJoin.this, "Numero_Erroneo", true, phoneSent, Utils.getCountrySaved(CreateTaskActivityJoin.this.mContext));
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {

										Log.v("Create Task Result", "res null");

										Intent i = new Intent().setClass(CreateTaskActivityJoin.this, CreateTaskResultActivity.class);
										String textosup = getResources().getString(R.string.compra_realizada_sin_exito);
										String textoinf = getResources().getString(R.string.vuelve_a_intentarlo);
										i.putExtra("titulo", DataStore.mDialplanItems.get(mPosition).titulo);
										i.putExtra("textosup", textosup);
										i.putExtra("textoinf", textoinf);
										startActivity(i);

									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									if (res != null) {
										try {
											Utils.loggwithparams(CreateTaskActivityJoin.this, "Numero_Erroneo", false, phoneSent, Utils.getCountrySaved(CreateTaskActivityJoin.this.mContext));
										} catch (Exception e) {
											e.printStackTrace();
										}
										try {

											Log.v("Create Task Result", "res not null");

											// A "KO" in "res" opens the failure screen with the
											// server's "content" text as the lower message.
											if (res.optString("res").equalsIgnoreCase("KO")) {
												Log.v("Create Task Result", "ret KO");
												String wait = res.optString("content");

												Intent i = new Intent().setClass(CreateTaskActivityJoin.this, CreateTaskResultActivity.class);
												String textosup = getResources().getString(R.string.compra_realizada_sin_exito);
												i.putExtra("titulo", DataStore.mDialplanItems.get(mPosition).titulo);
												i.putExtra("textosup", textosup);
												i.putExtra("textoinf", wait);
												startActivity(i);

											} else {

												Log.v("Create Task Result", "ret not KO");

                                                if(Utils.getJoin()) {

                                                    JSONObject content = res.optJSONObject("content");

                                                    // content must hold task_id, phone and prefix;
                                                    // numeroJoin is the prefix digits followed by
                                                    // task_id, so prefix 34 and task_id "5678" give
                                                    // "345678".
                                                    task_id = content.getString("task_id");
                                                    String dominio = content.getString("phone");
                                                    prefix = content.getInt("prefix");

                                                    numeroJoin = Integer.toString(prefix) + task_id;

                                                    Log.d("JuasApp", String.format("DOMINIO=%s", "698" + task_id + "@" + dominio));

                                                    String[] perms = {Manifest.permission.RECORD_AUDIO};
                                                    // onRequestPermissionsResult handles the same
                                                    // permsRequestCode and starts DialerActivity with
                                                    // these same extras once the permission is granted.
                                                    if (Utils.hasPermissions(mContext, perms, permsRequestCode)) {

                                                        Intent launched = new Intent(CreateTaskActivityJoin.this, DialerActivity.class);
                                                        launched.putExtra("Numero", numeroJoin);
                                                        launched.putExtra("prefijo", prefix);
                                                        launched.putExtra("task_id", task_id);
                                                        launched.putExtra("idLlamada", idLlamada);
                                                        launched.putExtra("isRec", isRec);

                                                        startActivity(launched);
                                                    }
                                                }else{

													// Outside join mode, success only shows the
													// confirmation screen.
													Intent i = new Intent().setClass(CreateTaskActivityJoin.this, CreateTaskResultActivity.class);
													String textosup = getResources().getString(R.string.compra_realizada_con_exito);
													String textoinf = getResources().getString(R.string.accede_listado);
													i.putExtra("titulo", DataStore.mDialplanItems.get(mPosition).titulo);
													i.putExtra("textosup", textosup);
													i.putExtra("textoinf", textoinf);
													startActivity(i);
												}
											}

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						};
						t.start();

					}
				}

			});


			// buscar contactos
			((ImageButton) findViewById(R.id.buttonContactos)).setOnClickListener(new Button.OnClickListener() {

				// Goes through the permission check before opening the contact picker.
				public void onClick(View v) {
					contactsTask();
				}
			});


			// This first player serves until the first onPause; onResume creates the ones after
			// it.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			btnSpeaker = (ImageButton) findViewById(R.id.imageButtonSpeaker);
			btnSpeaker.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A tap while stopped plays the item's audiofile; an empty URL does nothing.
					// While the player is idle (intialStage), Player sets the source and prepares
					// it off the UI thread; otherwise it is started directly.
					if (!playPause) {

						String audio_url = DataStore.mDialplanItems.get(mPosition).audiofile;

						final String url = audio_url;

						if (!url.isEmpty()) {

							btnSpeaker.setImageResource(R.drawable.speaker_off);

							if (intialStage) {
									new Player().execute(url);
							} else {
								if (!mediaPlayer.isPlaying())
									mediaPlayer.start();
							}
							playPause = true;
						}
					} else {
						// A tap while playing stops the audio and returns the icon to "play".
						btnSpeaker.setImageResource(R.drawable.speaker);

						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						// Back to idle, as on completion, so the next tap prepares again.
						mediaPlayer.reset();
						intialStage = true;
						playPause = false;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		getPreICSButtonBackground();

	}

	/**
	 * Above API 10, gives the phone field and contacts button, and the two date buttons, matching
	 * left and right rounded backgrounds so each pair looks like one control.
	 */
	private void getPreICSButtonBackground() {
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {

				ImageButton buttonContacts = (ImageButton) findViewById(R.id.buttonContactos);
				Button buttontime = (Button) findViewById(R.id.buttonFecha);
				Button buttonfecha = (Button) findViewById(R.id.buttonTime);

				mEditTextPhoneNumber.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_left));
				buttonContacts.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_right));

				buttontime.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_left));
				buttonfecha.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_right));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the dialog for the given id from the current fields; it is used by the legacy
	 * showDialog mechanism.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TIME_DIALOG_ID:
				// set time picker as current time
				return new TimePickerDialog(this,
						timePickerListener, hour, minute, false);

			case DATE_DIALOG_ID:
				// set date picker as current date
				return new DatePickerDialog(this, datePickerListener,
						year, month, day);
		}
		return null;
	}

	/**
	 * Stores the chosen time and writes it zero-padded on buttontime, for example 9 and 5 become
	 * "09:05".
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener =
			new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int selectedHour,
									  int selectedMinute) {
					hour = selectedHour;
					minute = selectedMinute;

					// set current time into textview
					buttontime.setText(new StringBuilder().append(padding_str(hour))
							.append(":").append(padding_str(minute)));
				}
			};

	/**
	 * Pads single digits: 7 gives "07" and 12 gives "12"; a negative value also gets a "0" prefix,
	 * so -3 gives "0-3".
	 */
	private static String padding_str(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Stores the date with a 1-based month and writes "d-MM-yyyy " with a trailing space to both
	 * text_date and buttonFecha.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener
			= new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
							  int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth + 1;
			day = selectedDay;

			// set selected date into textview
			text_date.setText(new StringBuilder().append(day)
					.append("-").append((month < 10) ? "0" + month : month).append("-").append(year)
					.append(" "));

			// set selected date into buttonFecha
			buttonFecha.setText(new StringBuilder().append(day)
					.append("-").append((month < 10) ? "0" + month : month).append("-").append(year)
					.append(" "));

		}
	};

	/**
	 * Looks the number up through PhoneLookup's filter URI and returns the display name of the
	 * first match; no match or any error gives null, and the cursor is closed in every case.
	 */
	public String contactExists(Context context, String number) {

		String name = null;
		/// number is the phone number
		Cursor cursor = null;

		try {
			Uri lookupUri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			String[] projection = new String[]{
					PhoneLookup._ID,
					PhoneLookup.NUMBER,
					PhoneLookup.DISPLAY_NAME,
					PhoneLookup.HAS_PHONE_NUMBER,
			};
			cursor =
					context.getContentResolver().query(lookupUri, projection, null, null, null);

			if (cursor.moveToFirst()) {
				name =
						cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return name;
	}

	/**
	 * Sets hour and minute to now and shows them zero-padded on buttontime.
	 */
	public void setCurrentTimeOnView() {

		final Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		buttontime.setText(new StringBuilder().append(padding_str(hour))
				.append(":").append(padding_str(minute)));

	}

	/**
	 * Sets the date fields to now and writes two forms: buttonFecha gets "d-MM-yyyy HH:mm" and
	 * text_date gets "d-MM-yyyyTH:m:00". At 9:05 on the 4th of March these read "4-03-yyyy 09:05"
	 * and "4-03-yyyyT9:5:00".
	 */
	public void setCurrentDate() {

		boolean is24h = false;

		String isAmPm = android.provider.Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);

		// A missing setting counts as 12-hour; any value other than "12" counts as 24-hour.
		if (isAmPm != null && !isAmPm.equals("12"))
			is24h = true;

		text_date = (TextView) findViewById(R.id.txtFecha);

		// set current date into textview
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);

		// set current date into textview5
		StringBuilder fecha_text = new StringBuilder().append(day)
				.append("-").append((month < 10) ? "0" + month : month).append("-").append(year).append(" ");

		StringBuilder real_f = new StringBuilder().append(day)
				.append("-").append((month < 10) ? "0" + month : month).append("-").append(year).append("T");

		// Both branches append the 24-hour HOUR_OF_DAY value, so the text is the same in either
		// mode.
		if (is24h) {

			fecha_text.append(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
			real_f.append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE)).append(":00");
		} else {

			fecha_text.append(String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
			real_f.append(c.get(Calendar.HOUR_OF_DAY)).append(":").append(c.get(Calendar.MINUTE)).append(":00");
		}

		text_date.setText(real_f);
		buttonFecha.setText(fecha_text);
	}

	/**
	 * A new dialog is built on each call. OK copies the picker's date and time into the fields and
	 * text views and closes the dialog, Reset calls the picker's reset, and Cancel closes it
	 * without changes.
	 */
	private void showDateTimeDialog() {


		// Create the dialog
		final Dialog mDateTimeDialog = new Dialog(this);
		// Inflate the root layout
		final LinearLayout mDateTimeDialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.date_time_dialog, null);
		// Grab widget instance
		final DateTimePicker mDateTimePicker = (DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);
		// Check is system is set to use 24h time
		final String timeS = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);
		// As in setCurrentDate, a missing setting counts as 12-hour.
		final boolean is24h = !(timeS == null || timeS.equals("12"));

		// Update the date views when the "OK" button is clicked
		((Button) mDateTimeDialogView.findViewById(R.id.SetDateTime)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDateTimePicker.clearFocus();
				// Switching to 24-hour view right before reading means the is24HourView check
				// below takes its first branch.
				mDateTimePicker.setIs24HourView(true);

				year = mDateTimePicker.get(Calendar.YEAR);
				month = mDateTimePicker.get(Calendar.MONTH) + 1;
				day = mDateTimePicker.get(Calendar.DAY_OF_MONTH);

				// set current date into textview5
				StringBuilder fecha_text = new StringBuilder().append(day)
						.append("-").append((month < 10) ? "0" + month : month).append("-").append(year).append(" ");

				StringBuilder real_f = new StringBuilder().append(day)
						.append("-").append((month < 10) ? "0" + month : month).append("-").append(year).append("T");

				if (mDateTimePicker.is24HourView()) {
					fecha_text.append(String.format("%02d:%02d", mDateTimePicker.get(Calendar.HOUR_OF_DAY), mDateTimePicker.get(Calendar.MINUTE)));
					real_f.append(mDateTimePicker.get(Calendar.HOUR_OF_DAY)).append(":").append(mDateTimePicker.get(Calendar.MINUTE)).append(":00");
				} else {
					fecha_text.append(String.format("%02d:%02d", mDateTimePicker.get(Calendar.HOUR_OF_DAY), mDateTimePicker.get(Calendar.MINUTE)));
					real_f.append(mDateTimePicker.get(Calendar.HOUR_OF_DAY)).append(":").append(mDateTimePicker.get(Calendar.MINUTE)).append(":00");
				}

				buttonFecha.setText(fecha_text);
				text_date.setText(real_f);

				if(mDateTimeDialog != null) {
					if (mDateTimeDialog.isShowing()) mDateTimeDialog.dismiss();
				}
			}
		});
		// Cancel the dialog when the "Cancel" button is clicked
		((Button) mDateTimeDialogView.findViewById(R.id.CancelDialog)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDateTimeDialog.cancel();
			}
		});

		// Reset Time
		((Button) mDateTimeDialogView.findViewById(R.id.ResetDateTime)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDateTimePicker.reset();
			}
		});

		// Settheview of the dialog to your custom layout and show it
		mDateTimePicker.setIs24HourView(is24h);

		mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDateTimeDialog.setContentView(mDateTimeDialogView);
		mDateTimeDialog.show();
	}

	/**
	 * Formats the zone's current UTC offset as "±HH:MM": 7200000 ms gives "+02:00", and -16200000
	 * ms gives hours -4 and minutes -30, which are made positive to print "-04:30".
	 */
	public static String getServerTimezoneOffset() {
		String id = "CEST";
		TimeZone tz = TimeZone.getTimeZone(id);
		GregorianCalendar cal = new GregorianCalendar(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset;
	}

	/**
	 * Same formatting as getServerTimezoneOffset, using the device's default zone.
	 */
	public static String getCurrentTimezoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		GregorianCalendar cal = new GregorianCalendar(tz);
		int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
		String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset;
	}

	/**
	 * Shows a title and message whose OK button opens MainActivity.
	 */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {

		AlertDialog alertDialog;
		AlertDialog.Builder alt_bld;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			alt_bld = new AlertDialog.Builder(context, 5);
		} else {
			alt_bld = new AlertDialog.Builder(context);
		}
		alertDialog = alt_bld.create();

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		// Setting OK Button
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent().setClass(CreateTaskActivityJoin.this, MainActivity.class);
				startActivity(i);
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}


	/**
	 * Calls executeHttpGet up to three times; only exceptions cause a retry, with a "retry" toast
	 * after each of the first two failures. A returned value, even null, ends the loop at once and
	 * dismisses progressDialog; after the third failure an "unable to connect" toast is shown and
	 * the exception is rethrown.
	 */
	public String executeHttpGetWithRetry() throws Exception {

		int retries = 3;
		int atempt = 0;

		while (atempt < retries) {

			try {

				atempt++;
				String ret = executeHttpGet();
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				return ret;

			} catch (Exception e) {

				if (atempt >= retries) {
					System.out.println("could not succeed with retry...");
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(CreateTaskActivityJoin.this, getString(R.string.unableConnect), Toast.LENGTH_SHORT).show();
						}
					});
					throw e;
				} else {
					System.out.println(e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(CreateTaskActivityJoin.this, getString(R.string.retryConnect), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		return null;
	}


	/**
	 * "OK" once DataStore.myUserData is loaded, even if that data came from an earlier load. A
	 * fetch that gives nothing returns null, and one that throws reaches the caller's retry.
	 */
	public String executeHttpGet() throws Exception {

		// actualizar la info del usuario
		try {
			JSONObject jsongetusr = new JSONObject();
			JSONObject id = new JSONObject();
			id.put("dtype", "adr");
			id.put("did", Utils.getDID(this));
			jsongetusr.put("id", id);
			jsongetusr.put("uv", "bromapp");
			// Asks for the user with dtype "adr", the device id and uv "bromapp"; only the reply's
			// "usr" object is stored.
			JSONObject myData = UserDAO.getUser(jsongetusr);

			if (myData == null) {
				return null;
			} else {
				DataStore.myUserData = myData.getJSONObject("usr");
			}

			try {
				// A missing "extra" object is only logged and does not change the result.
				JSONObject InfoExtra = DataStore.myUserData.getJSONObject("extra");
				int credit = InfoExtra.optInt("credit");
				runOnUiThread(new Runnable() {
					public void run() {

					}
				});

			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// with user data available the call counts as successful
		if (DataStore.myUserData != null) {
			return "OK";
		}
		return null;
	}


	/**
	 * Clears both input fields, then opens the contact picker limited to phone entries, with
	 * request code 1 handled in onActivityResult.
	 */
	public void checkContacts() {

		try {
			mEditTextPhoneNumber.setText("");
			((EditText) findViewById(R.id.editTextPhoneName)).setText("");

			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(intent, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With READ_CONTACTS granted, opens the picker; otherwise asks through EasyPermissions, which
	 * calls this method again after a grant because of the annotation.
	 */
	@AfterPermissionGranted(MY_PERMISSIONS_REQUEST_READ_CONTACTS)
	public void contactsTask() {
		if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
			// Have permission, do the thing!
			checkContacts();

		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(this, getString(R.string.permissions_required),
					MY_PERMISSIONS_REQUEST_READ_CONTACTS, Manifest.permission.READ_CONTACTS);
		}
	}

	/**
	 * Handles only the RECORD_AUDIO request made after a join-mode task. On grant it starts
	 * DialerActivity with the saved number, prefix, task and call ids; on denial it offers the
	 * app-settings screen, which returns under RC_SETTINGS_SCREEN.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case permsRequestCode: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission granted
					Intent launched = new Intent(CreateTaskActivityJoin.this, DialerActivity.class);
					launched.putExtra("Numero", numeroJoin);
					launched.putExtra("isRec", isRec);
					launched.putExtra("prefijo", prefix);
					launched.putExtra("task_id",task_id);
					launched.putExtra("idLlamada",idLlamada);

					startActivity(launched);
				} else {
					// permission denied
					new AppSettingsDialog.Builder(this, getString(R.string.permissions_required))
							.setTitle(getString(R.string.aviso))
							.setPositiveButton(getString(android.R.string.ok))
							.setNegativeButton(getString(R.string.rechazar), null)
							.setRequestCode(RC_SETTINGS_SCREEN)
							.build()
							.show();
				}
				return;
			}
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d("CreateTask", "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d("CreateTask", "onPermissionsDenied:" + requestCode + ":" + perms.size());

		// (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
		// This will display a dialog directing them to enable the permission in app settings
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this, getString(R.string.permissions_required))
					.setTitle(getString(R.string.aviso))
					.setPositiveButton(getString(android.R.string.ok))
					.setNegativeButton(getString(R.string.rechazar), null)
					.setRequestCode(RC_SETTINGS_SCREEN)
					.build()
					.show();
		}
	}

	/**
	 * Sets the data source and prepares the shared player in the background behind a buffering
	 * dialog, then starts playback on the UI thread. It needs the player in the idle state, which
	 * is what intialStage being true marks; completion, stop and failure all reset the player back
	 * to idle.
	 */
	class Player extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog progress = new ProgressDialog(
				CreateTaskActivityJoin.this);

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean prepared;
			try {

				// params[0] is the item's audiofile URL passed by the speaker button.
				mediaPlayer.setDataSource(params[0]);

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer arg0) {
								// When playback ends, the player returns to idle and the icon to
								// "play", so the next tap prepares it again.
								intialStage = true;
								playPause = false;
								btnSpeaker.setImageResource(R.drawable.speaker);
								mediaPlayer.stop();
								mediaPlayer.reset();
							}
						});

				// prepare blocks until enough audio is buffered, which is why this runs in
				// doInBackground.
				mediaPlayer.prepare();
				prepared = true;
			} catch (IllegalArgumentException e) {
				prepared = false;
				e.printStackTrace();
			} catch (SecurityException e) {
				prepared = false;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				prepared = false;
				e.printStackTrace();
			} catch (IOException e) {
				prepared = false;
				e.printStackTrace();
			}

			return prepared;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progress.isShowing()) {
				progress.cancel();
			}
			Log.d("Prepared", "//" + result);
			// On success the player starts and intialStage is cleared, so later taps start or stop
			// it without preparing again.
			if (result) {
				mediaPlayer.start();
				intialStage = false;
			} else {
				// Back to idle, so the next tap sets the data source and prepares again.
				mediaPlayer.reset();
				// A failed prepare leaves the speaker ready for another try.
				playPause = false;
				btnSpeaker.setImageResource(R.drawable.speaker);
			}
		}

		public Player() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			this.progress.setMessage(getResources().getString(R.string.buffering));
			this.progress.show();

		}

	}

	/**
	 * Same value as the literal request code used by checkContacts and matched in
	 * onActivityResult.
	 */
	private final int PICK_CONTACT = 1;
	/**
	 * Request code for the purchase screen; onActivityResult has no case for it, so that result is
	 * not acted on.
	 */
	private final int WALLET_ACTIVITY = 200;
	/**
	 * True while the player is idle and must be given a source and prepared before it can play.
	 */
	private boolean intialStage = true;
	TextView creditText;
	TextView tv_link;

	private final String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApnr4iMuHIM1T0YzU2jaDqyquJ6ejZUV65eXyfN1ydk3PcsnDIvCI6W9H/E+m++3+L7741U9+dvfT1xac0wfo1lt9/DDC9RSl/aMXV6hAJnfl9dY+ubNmPS1JI85x9ksRVP0uxCMuVcr1oOdMtYiRG6w1RZod5oSRt+dO7MPR9IWRVnu5LtdCqs6TBpyfp7mC/FA85iStGHM3oE4EUk6xlSV3ri2DKASOox7oFA+vuKSM5/uznjiy+OmJtaOogfVr917R+Ie28b2RsxSlTv3hReL3kWD3VysIhtgDlnjs+J41XmJBKSJeLVGLW4SRKnob1t9jvHheKhffxfT2v21t1wIDAQAB";
	/**
	 * The six product ids whose details and ownership are queried at billing setup.
	 */
	String[] bromasPacks = {"bromas_1", "bromas_3", "bromas_7", "bromas_15", "bromas_30", "bromas_60"};


	/**
	 * Shows the cached credit, then, only when the network is up, reloads the user record and
	 * fetches the credit in the background. onPostExecute updates the text and
	 * DataStore.lastCredit only if a fetch took place.
	 */
	class RefreshCreditTask extends AsyncTask<Void, Void, String[]> {


		/**
		 * -99 marks "not fetched", so when offline the displayed credit and lastCredit are left as
		 * they were.
		 */
		int credit = -99;
		boolean success = false;

		@Override
		protected void onPreExecute() {
			Log.v("ViewPager", "Refresh credit");

			try {

				int credit = DataStore.lastCredit;
				String creditosText = String.format(mContext.getResources().getString(R.string.creditos), credit);
				creditText.setText(creditosText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String[] doInBackground(Void... params) {
			if (Utils.isNetworkAvailable(mContext)) {
				try {

					MyUserEntity userEntity = new MyUserEntity(mContext);
					userEntity.did = Utils.getDID(mContext);

					JSONObject userRet = UserDAO.getUserNoUvInfo(userEntity.jsonize());
					if (userRet != null) {
						try {
							// Stores the reply itself as myUserData, while executeHttpGet and the
							// create flow store the reply's "usr" member.
							DataStore.myUserData = userRet;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				credit = CreditDao.getUserCredit(Utils.getDID(mContext), mContext);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {

			if (credit != -99) {

				String creditosText = String.format(mContext.getResources().getString(R.string.creditos), credit);
				creditText.setText(creditosText);

				DataStore.lastCredit = credit;
			}
		}
	}

	// Listener que se llama cuando se finaliza el proceso de obtención de los SKUs del inventario.
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// For each SKU the store still lists as owned, records its price and, when online, sends
		// the purchase receipt to the server through AddPurchaseTask; a failed query does nothing.
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {
			if (result.isFailure()) {
			} else {

				Log.d("Billing", "QueryInventoryFinishedListener " + result);

				for (int i = 0; i < inventory.getAllOwnedSkus().size(); i++) {


					Purchase purchasex = inventory.getPurchase(inventory.getAllOwnedSkus().get(i));
					SkuDetails detail = inventory.getSkuDetails(inventory.getAllOwnedSkus().get(i));

					try {
						// Missing SKU details throw here; the error goes to Crashlytics, and the
						// purchase is still sent, just without a price entry.
						pricesMap.put(inventory.getAllOwnedSkus().get(i), detail.getPriceMicros());
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}

					if (Utils.isNetworkAvailable(mContext)) {


						final JSONObject receipt = MyPurchaseDAO.getGPlayReceipt(purchasex.getOriginalJson(), purchasex.getSignature());
						new AddPurchaseTask(purchasex.getSku(), receipt, purchasex, 0.0f, purchasex.getSku(), purchasex.getOrderId()).execute();

					}
				}
			}
		}
	};

	/**
	 * Registers one owned purchase with the server as a "gplay" receipt, and only after the server
	 * accepts it consumes the purchase through mHelper, so an unregistered purchase stays owned
	 * and is tried again on a later inventory query.
	 */
	private class AddPurchaseTask extends AsyncTask<Void, Void, Void> {

		private JSONObject receipt = null;
		private boolean mResult = false;
		private String product_id;
		private Purchase mPurchase;
		private String sku, orderID;

		public AddPurchaseTask(String product_id, JSONObject receipt, Purchase purchase, float price, String sku, String orderID) {
			this.product_id = product_id;
			this.receipt = receipt;
			this.mPurchase = purchase;
			this.sku = sku;
			this.orderID = orderID;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// The price comes from pricesMap and is null when that SKU's details could not be
				// read.
				mResult = MyPurchaseDAO.addPurchase(Utils.getDID(mContext), "gplay", receipt, product_id, pricesMap.get(sku), DataStore.CURRENCY);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (mResult) {
				try {
					// flagEndAsync clears the helper's record of a running operation, so
					// consumeAsync is not turned away while the inventory query is still marked as
					// running.
					if (mHelper != null) mHelper.flagEndAsync();

					mHelper.consumeAsync(mPurchase, mConsumeFinishedListener);

					// After a registered purchase, DataStore.admob is set to false.
					DataStore.admob = false;
				} catch (Exception e) {

				}
			}
		}
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				// Only a successful consume is reported to Analytics as a successful retry from
				// this screen; failures are not acted on.
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					if (result.isSuccess()) {
						Tracker t = ((BromaUILApplication) theThis.getApplication()).getTracker(
								BromaUILApplication.TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder()
								.setCategory("Compras")
								.setAction("Reintento exitoso desde la pantalla CreateTask")
								.setLabel("Reintento compra")
								.build());
					}
				}
			};

}
