/*
 * Runs the screen where a user enters or picks a phone number and submits a task, in either a
 * "join" or a recording variant chosen by the "isJoin" extra. onCreate picks the layout and shows
 * or hides controls from the intent extras, then init reads the remaining extras and wires the
 * name field, the contacts button and the submit button. On submit, actionBtnCreateTask checks the
 * credits and the number, then builds a JSON payload on a worker thread and sends it through
 * CreateTaskDao. A success opens DialerActivity (join, once RECORD_AUDIO is held) or
 * CreateTaskResultActivity, and a failure goes through showNokResult. Fields such as isRec, join,
 * iaMode, idLlamada, task_id, prefix and numeroJoin are written by the UI and the worker and later
 * read by the permission callbacks.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.dao.CreateTaskDao;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that a permanent denial of contacts access can send
 * the user to the app settings screen.
 */
public class CreateTaskActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

	/**
	 * Request code for the contact picker started by checkContacts, matched in onActivityResult.
	 */
	private final int PICK_CONTACT = 1;
	/**
	 * Request code for the READ_CONTACTS request. It is used by contactsTask's annotation, by the
	 * request itself and by the case in onRequestPermissionsResult that opens the picker on grant.
	 */
	public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 2222;
	/**
	 * Request code given to AppSettingsDialog. Coming back from that screen lands in
	 * onActivityResult, which calls contactsTask again.
	 */
	private static final int RC_SETTINGS_SCREEN = 125;
	/**
	 * Static, so the value is shared by every instance and survives this one. It is filled from
	 * the "position" extra and passed to the purchase screen and to error analytics.
	 */
	private static int mPosition;
	private EditText mEditTextPhoneNumber;
	CheckBox chkEsFijo;

	LinearLayout checkboxLayout;

	private Button checkGrabar;

	/**
	 * Chooses the layout in onCreate and decides whether the worker calls createTaskJoin or
	 * createTask.
	 */
	private boolean  join;

	/**
	 * Set by setCurrentDate on each submit. month is stored 1-based (1 to 12), not in Calendar's
	 * 0-based form.
	 */
	private int day;
	private int month;
	private int year;

	/**
	 * Request code for the purchase screen opened from the no-credit popup. onActivityResult has
	 * no case for it, so its result is ignored.
	 */
	private final int WALLET_ACTIVITY = 200;

	/**
	 * When true, onCreate shows the recording toggle and its texts. The value is also forwarded to
	 * the result screen.
	 */
	private boolean  rec_local;

	private boolean  has_promo;

	/**
	 * Set after the DAO call from the request object's "_id" key. If that key is absent, the get
	 * throws and the worker turns the call into the failure path.
	 */
	private String idLlamada = "";

	/**
	 * Built on a join success as prefix followed by task_id, e.g. prefix 7 and task_id "123" give
	 * "7123". It is later handed to DialerActivity, possibly from onRequestPermissionsResult.
	 */
	private String numeroJoin = "";
	private String task_id = "";
	private Integer prefix = 0;
	/**
	 * Request code passed with the RECORD_AUDIO check. A grant under this code launches
	 * DialerActivity from onRequestPermissionsResult.
	 */
	private static final int permsRequestCode = 1112;

	/**
	 * Starts true and is flipped by the checkGrabar button. It is sent as "rec" in the payload and
	 * passed on to the dialer and result screens.
	 */
	private boolean isRec = true;

	private LinearLayout containerTTS;

	DisplayImageOptions options;

	ImageLoader imageLoader;

	Button buttonBuy;
	TextView creditText;
	ImageView promoLabel;
	TextView tv_link;

	/**
	 * An empty string means the name field for the AI mode is hidden and no "IA" keys are sent.
	 * init turns a null extra into "".
	 */
	private String iaMode = "";

	/**
	 * Template text in which each "@" is replaced by the entered name before it is sent as
	 * "IA_name".
	 */
	private String hint = "";

	/**
	 * Optional texts for the AI name panel. Each one replaces the layout's label, hint or tip only
	 * when it is non-empty.
	 */
	private String detailIAInfo = "";
	private String detailIAField = "";
	private String detailIATip = "";
	private EditText editTextName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From API 30 only the navigation bar colour is set. Older versions get a stable
		// fullscreen layout, so content draws under the system bars and depends on the insets
		// listener below for padding.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Window window = getWindow();
			window.setNavigationBarColor(getResources().getColor(R.color.actionbartabs));
		}
		else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// The extras are dereferenced without a null check, so callers must supply them. The flag
		// must be known before setContentView because it selects the layout.
		join=getIntent().getExtras().getBoolean("isJoin");
		if(join) {

			setContentView(R.layout.create_task_activity_join);

		}
		else {

			setContentView(R.layout.create_task_activity_rec);
		}

		View mainLayout = findViewById(R.id.rootLayout);
		// Replaces the top and bottom padding with the system bar sizes on each insets pass and
		// keeps the existing side padding, so the toolbar and the bottom controls stay clear of
		// the status and navigation bars.
		ViewCompat.setOnApplyWindowInsetsListener(mainLayout, (view, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(view.getPaddingLeft(), systemBars.top, view.getPaddingRight(), systemBars.bottom);
			return insets;
		});




		rec_local=getIntent().getExtras().getBoolean("rec_local");

		has_promo=getIntent().getExtras().getBoolean("has_promo");

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitleTextColor(Color.WHITE);
			setSupportActionBar(toolbar);
			// setSupportActionBar has just installed the toolbar, so the action bar is expected to
			// be present; requireNonNull turns a missing one into an immediate exception.
			ActionBar ab = Objects.requireNonNull(getSupportActionBar());
			ab.setDisplayHomeAsUpEnabled(true);
			ab = Objects.requireNonNull(getSupportActionBar());
			ab.setDisplayUseLogoEnabled(true);
		}

		// The same preferences file holds the "showPopupContacts" flag read by the contacts button
		// in init.
		SharedPreferences sharedPreferences = getSharedPreferences("bromapp_prefs", MODE_PRIVATE);

		if(sharedPreferences.getBoolean("showReview", false))
			Utils.showReview(this);

		// In the non-join layout the shared text view gets the recording-variant wording.
		if (!join)
		{
			TextView textGrabar2 = findViewById(R.id.textGrabarJoin);
			textGrabar2.setText(R.string.textoInfoGrabar2);
		}
		imageLoader = ImageLoader.getInstance();


		checkboxLayout= findViewById(R.id.checkboxLayout);
		chkEsFijo = findViewById(R.id.chkFijo);

		promoLabel = findViewById(R.id.promoLabel);

		if(has_promo)
			promoLabel.setVisibility(View.VISIBLE);
		else
			promoLabel.setVisibility(View.GONE);

		creditText = (TextView)findViewById(R.id.txtCreditRec);
		creditText.setTypeface(Utils.getLatoFontRegular(this));


		tv_link = (TextView)findViewById(R.id.tv_link);
		tv_link.setTypeface(Utils.getLatoFontRegular(this));
		tv_link.setOnClickListener(v -> {
			Intent newActivity = new Intent().setClass(CreateTaskActivity.this, TermsActivity.class);
			CreateTaskActivity.this.startActivity(newActivity);
		});
		//Oculta el checkbox esFijo si el país es diferente a México
		if(!Utils.getCountrySaved(CreateTaskActivity.this).equalsIgnoreCase("mx"))
			checkboxLayout.setVisibility(View.GONE);


		TextView textgrabar = (TextView) findViewById(R.id.textGrabar);



		TextView recuerde1 = (TextView) findViewById(R.id.recuerde_3);

		LinearLayout textgrabar2 = (LinearLayout) findViewById(R.id.textGrabar2);
		// The reminder text is shown only in the non-join variant.
		if(!join)
			recuerde1.setVisibility(View.VISIBLE);


		checkGrabar = (Button) findViewById(R.id.checkGrabar);
		// Only a true rec_local makes the recording text, its container and the toggle visible.
		// Otherwise they keep the visibility the layout gives them.
		if(rec_local){
			textgrabar.setVisibility(View.VISIBLE);
			checkGrabar.setVisibility(View.VISIBLE);

			textgrabar2.setVisibility(View.VISIBLE);

		}

		// Each tap flips isRec and swaps the drawable to match. The worker reads isRec when it
		// builds the payload, so the last state before submit wins.
		checkGrabar.setOnClickListener(view -> {
			if(isRec){
				isRec =false;
				checkGrabar.setBackgroundResource(R.drawable.checkgrabaroff);
			}
			else{
				isRec =true;
				checkGrabar.setBackgroundResource(R.drawable.checkgrabaron);
			}
		});

		//Oculta el teclado
		if(getWindow() != null && getWindow().getDecorView() != null){
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Image options: placeholders for an empty URI and for a failed load, disk caching, exact
		// scaling, RGB_565 bitmaps, EXIF orientation and a 300 ms fade-in.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		buttonBuy = (Button) findViewById(R.id.buttonBuy);
		// The click starts a short thread that opens the purchase screen only when
		// DataStore.myUserData is set. With no user data the tap does nothing. REORDER_TO_FRONT
		// brings an existing purchase screen forward instead of stacking a new one.
		buttonBuy.setOnClickListener(view -> new Thread() {

			public void run()
			{
				if (DataStore.myUserData != null) {
					Intent newActivity = new Intent().setClass(CreateTaskActivity.this, ComprasAndroidActivity.class);
					newActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					CreateTaskActivity.this.startActivity(newActivity);
				}

			}
		}.start());

		// Runs last, once every view looked up above is bound, because init reads more extras and
		// attaches listeners to views in the chosen layout.
		init();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// When the shared flag is set this screen closes itself on return. The return skips the
		// button styling and the credit refresh.
		if(DataStore.fromCreateTask)
		{
			finish();
			return;
		}
        
		
		getPreICSButtonBackground();

		try {
			// Shows the cached credit count at once. RefreshCreditTask below then updates the same
			// view with a fresh value.
			int credits = DataStore.lastCredit;

			String msg = String.format(getResources().getString(R.string.creditos), credits);
			creditText.setText(msg);
		}
		catch(Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		//Refreshing Credit
		if(creditText != null){
			Log.v("","Refresh credit on resume");
			new Utils.RefreshCreditTask(this,creditText).execute();
		}
		
	}

	/**
	 * Stores the current date in day, month and year and returns it as day-month-year and time.
	 * The day is unpadded and the month is padded to two digits; e.g. day 5, Calendar month 2 and
	 * 09:07 give "5-03-YYYY 09:07". The format must match the "d-M-yyyy HH:mm" pattern that
	 * setStrDate and setRealDate parse.
	 */
	public String setCurrentDate()
	{
		
		Calendar c = Calendar.getInstance(); 
		this.year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to get 1 to 12.
		this.month = c.get(Calendar.MONTH)+1;
		this.day = c.get(Calendar.DAY_OF_MONTH);		
		
		String time = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);		
		
		//fecha es el resultado
        final String dateTime = this.day+"-"+                
                ((this.month<10)?("0"+this.month):(this.month))+"-"+
                this.year+" "+
                time;
		
		return String.valueOf(dateTime);
	}

	private void init() {
		// Without extras nothing is wired, not even the submit and contacts buttons; only the
		// button styling at the end runs.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mPosition = extras.getInt("position");
			String title = extras.getString("title");
			String dial = extras.getString("dial");
			iaMode = extras.getString("iaMode");
			hint = extras.getString("hint");
			String itemId = extras.getString("itemId");
			detailIAInfo = extras.getString("detailIAInfo");
			detailIAField = extras.getString("detailIAField");
			detailIATip = extras.getString("detailIATip");

			// Reads the join flag again from the same extras, so it agrees with the layout chosen
			// in onCreate.
			join=extras.getBoolean("isJoin");

			if (iaMode == null) {
				iaMode = "";
			}

			// Sends a detail-view analytics event with the item id and dial. A JSON error is only
			// logged and does not stop setup.
			try {
				JSONObject objString2 = new
						JSONObject();
				objString2.put("MKT_idBroma",itemId);
				objString2.put("MKT_Dial",dial);
				Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "MKT_Detalle_Broma", objString2);
			}
			catch(JSONException e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			this.containerTTS = findViewById(R.id.containerTTS);

			// The AI name panel is used only in the non-join variant with a non-empty iaMode. Each
			// time it is shown, a non-fatal exception named DEV_ShowedIAJoke is recorded in
			// Crashlytics.
			if (!iaMode.isEmpty() && !join) {
				FirebaseCrashlytics.getInstance().recordException(new Exception("DEV_ShowedIAJoke"));

				TextView characterCountTextView = findViewById(R.id.characterCountTextView);
				this.containerTTS.setVisibility(View.VISIBLE);

				TextView textNameFriend = findViewById(R.id.textNameFriend);
				if (!detailIAInfo.isEmpty()) {
					textNameFriend.setText(detailIAInfo);
				}

				editTextName = findViewById(R.id.editTextName);

				if (!detailIAField.isEmpty()) {
					editTextName.setHint(detailIAField);
				}
				TextView tipview_text = findViewById(R.id.tipview_text);
				if(!detailIATip.isEmpty())
					tipview_text.setText(detailIATip);
				editTextName.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

					@Override
					public void afterTextChanged(Editable editable) {
						// Caps the name at 50 characters. setText fires this listener again, but
						// the second pass sees exactly 50 and stops. E.g. pasting 60 characters
						// keeps the first 50, moves the cursor to the end and shows "50/50".
						if (editable != null && editable.length() > 50) {
							editTextName.setText(editable.subSequence(0, 50));
							editTextName.setSelection(editTextName.getText().length()); // Ajusta el cursor al final
						}
						characterCountTextView.setText(editTextName.getText().length()+"/50");
					}
				});
				// The tip panel hides when it is tapped, when the name field is touched or when
				// the close button is pressed. Only the close button records it via setTipShowed,
				// so only that keeps it hidden on later visits.
				LinearLayout containerInfo = findViewById(R.id.containerInfoTTS);
				ImageView close_button = findViewById(R.id.tipview_close_button);
				containerInfo.setOnClickListener(v -> containerInfo.setVisibility(View.GONE));
				// Returning false lets the touch go on to the field, so focus and the keyboard
				// still work.
				editTextName.setOnTouchListener((v, event) -> {
					containerInfo.setVisibility(View.GONE);
					return false;
				});

				close_button.setOnClickListener(v -> {
					containerInfo.setVisibility(View.GONE);
					Utils.setTipShowed(this);
				});

				if (Utils.getTipShowed(this)) {
					containerInfo.setVisibility(View.GONE);
				} else {
					containerInfo.setVisibility(View.VISIBLE);
				}
			} else {
				this.containerTTS.setVisibility(View.GONE);
			}

			// Everything below is wrapped so that a missing view or a bad extra is reported as
			// "Error_DialplanItems_Null", with the position, instead of crashing the screen.
			try {
				if(getSupportActionBar() != null){
					getSupportActionBar().setTitle(title);
				}


				mEditTextPhoneNumber = (EditText)findViewById(R.id.editTextPhoneNumber );
				EditText numberName = findViewById(R.id.editTextPhoneName);

				numberName.setText("");
				Button buttonCreateTask = (Button)findViewById(R.id.buttonCreateTask);
				String finalTitle = title;
				String finalDial = dial;
				buttonCreateTask.setOnClickListener(view -> actionBtnCreateTask(finalTitle, finalDial));

				ImageButton buttonContactos = findViewById(R.id.buttonContactos);
				buttonContactos.setOnClickListener(view -> {
					SharedPreferences sharedPreferences = getSharedPreferences("bromapp_prefs", MODE_PRIVATE);

					// The privacy popup appears only while the preference is still empty.
					// Accepting with the switch ticked stores "false", so later taps go straight
					// to contactsTask. Accepting without ticking opens the picker this time only,
					// and the negative button does nothing.
					if(sharedPreferences.getString("showPopupContacts","") != null && sharedPreferences.getString("showPopupContacts", "").isEmpty())
					{
						try {

							QustomDialogBuilderCheckBox builder = new QustomDialogBuilderCheckBox(CreateTaskActivity.this);
							builder.setTitle(getString(R.string.cancelled))
									.setLink(Utils.fromHtml("<a href=\"" + "https://www.legal-terms.example/app" + "\">" + getString(R.string.link_legales) + "</a>"))
									.setMessage(getString(R.string.contact_privacy_announce))
									.setCustomView(R.layout.qustom_dialog_layout, CreateTaskActivity.this);

							builder.setPositiveButton(getString(R.string.aceptar), (dialog, which) -> {
								if(builder.isSwitchChecked()) {
									SharedPreferences shm  = getSharedPreferences("bromapp_prefs", MODE_PRIVATE);
									SharedPreferences.Editor editor = shm.edit();
									FirebaseCrashlytics.getInstance().setCustomKey("showPopupContacts", "false");
									editor.putString("showPopupContacts", "false");
									editor.apply();
								}
								contactsTask();
							});

							builder.setNegativeButton(getString(R.string.cancelarRegistro), (dialog, id) -> {
							});
							// Showing a dialog on a finishing activity would fail, so it is
							// skipped in that case.
							if(!isFinishing())
								builder.show();
						}
						catch(Exception e)
						{
							// A failure to build or show the popup is reported with the device id
							// and its message. The picker is not opened in this case.
							FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Contacts: "+Utils.getDID(this)));
							try {
								JSONObject objString = new JSONObject();
								objString.put("Error_Message", e.getLocalizedMessage());
								Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "Error_Contacts", objString);
							}
							catch(JSONException ex)
							{
								FirebaseCrashlytics.getInstance().recordException(ex);
							}
						}

					}
					else
					{
						contactsTask();
					}



				});

			}
			catch(Exception ex){
				FirebaseCrashlytics.getInstance().recordException(new Exception("Error_DialplanItems_Null: "+Utils.getDID(this)));
				try {
					JSONObject objString = new JSONObject();
					objString.put("Error_Message", ex.getLocalizedMessage());
					objString.put("Position", mPosition+"");
					Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "Error_Dialplan_Null", objString);
				}
				catch(JSONException e)
				{
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		
		getPreICSButtonBackground();
	}

	/**
	 * Checks the credits first and the number second. With fewer than 1 credit, isOk becomes false
	 * and the popup leads to the purchase screen. A number with no digits gets the invalid-phone
	 * message. Only when both pass is the task sent from a worker thread.
	 */
	private void actionBtnCreateTask(String title, String dial) {


		boolean isOk = true;
		boolean isValid = false;
        int credits;
        String callSuper = "";

        try {
			credits = DataStore.lastCredit;
			String num = mEditTextPhoneNumber.getText().toString();
			// Drops every non-digit only for this emptiness check, e.g. "+12 34-56" becomes
			// "123456". The payload later uses the raw field text.
			num = num.replaceAll("\\D+", "");
			if (credits < 1) {
				isOk = false;
				callSuper = getResources().getString(R.string.noCredit);
			}
			else if (num.isEmpty()) {
				callSuper = getResources().getString(R.string.invalidPhone);
			}
			else {
				isValid = true;
			}
		}
		catch(Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
			// If reading the credits or the field fails, the exception is logged and the tap ends
			// with no message.
			return;
		}


		if(!isValid)
		{
			showPopupCallNotValid(isOk, callSuper, title);
		}
		else 
		{
			// Shown on the UI thread before the worker starts. resetFromCall dismisses it whatever
			// the outcome.
			final ProgressDialog dialog = ProgressDialog.show(CreateTaskActivity.this, "", "Loading...");

			new Thread()
			{
				public void run()
				{
					JSONObject result;
					try
					{

						
						// One timestamp feeds two fields. setStrDate turns it into Madrid time
						// with a "T" and seconds for "f", and setRealDate keeps device time for
						// "real_f", which gets ":00" appended.
						String currentDate = setCurrentDate();

						String fechaStr = currentDate.trim();
						fechaStr=setStrDate(fechaStr);

						String f = setRealDate(currentDate);
												
						String dialPlanId = dial;
						
						String phoneNumber = mEditTextPhoneNumber.getText().toString();

						EditText numberName = findViewById(R.id.editTextPhoneName);

						String phoneName = numberName.getText().toString();
						// Name fallback order: the typed name, then the contact whose number
						// matches, then the number itself.
						if(phoneName.isEmpty())
						{
							String existingName = contactExists(CreateTaskActivity.this, phoneNumber);
							if(existingName != null)
							{
								phoneName = existingName;
							}
							else
								phoneName = phoneNumber;
						}



						try{
							// A leading "+" becomes "00" and spaces are removed, e.g. "+12 345"
							// becomes "0012345", before Utils.getISOString builds "dst".
							String phoneModded = phoneNumber.replaceAll("\\+","00");
							phoneModded = phoneModded.replaceAll(" ","");

							phoneNumber = phoneModded;
						}
						catch(Exception e)
						{
							FirebaseCrashlytics.getInstance().recordException(e);
						}


						String tz = TimeZone.getDefault().getID();

						JSONObject objString = new JSONObject();

						objString.put("real_f",f+":00");
						objString.put("uid",Utils.getDID(CreateTaskActivity.this));
						objString.put("dst", Utils.getISOString(phoneNumber));
						objString.put("f",fechaStr);
						objString.put("dial",dialPlanId);
						objString.put("titulo",title);
						objString.put("nombre",phoneName);
						objString.put("c",Utils.getCountrySaved(CreateTaskActivity.this));

						objString.put("rec", isRec);

						boolean isIA = false;
						if (!iaMode.isEmpty()) {
							isIA = true;
						}

						String name="";
						editTextName = findViewById(R.id.editTextName);

						name = editTextName.getText().toString();

						// The AI keys are sent only when iaMode is set and a name was typed. Each
						// "@" in hint is replaced by the name; e.g. hint "Hi @" with name "N"
						// sends "Hi N". The field hint itself is overwritten by this replacement.
						if (isIA && !name.isEmpty()) {
							objString.put("IA",iaMode);
							hint = hint.replace("@", name);
							objString.put("IA_name",hint);
						}

						// Join requests add lpd=true and hide=false. Other requests add the credit
						// count, smscredit 0, the device time zone id, the selected country and
						// the landline checkbox.
						if (join)
						{
							objString.put("lpd", true);
							objString.put("hide", false);
							result = CreateTaskDao.createTaskJoin(objString,CreateTaskActivity.this);
							idLlamada = (String) objString.get("_id");
						}
						else
						{
							objString.put("credit",DataStore.lastCredit);
							objString.put("smscredit",0);
							objString.put("tz",tz);
							objString.put("sc", Utils.getCountrySelectedSaved(CreateTaskActivity.this));
							objString.put("landline",chkEsFijo.isChecked());

							result = CreateTaskDao.createTask(objString,CreateTaskActivity.this);
							idLlamada = (String) objString.get("_id");
						}
						
					}
					catch(Exception ex){
						FirebaseCrashlytics.getInstance().recordException(ex);
						result = null;
					}
					// Read before resetFromCall queues the clearing of the fields, so analytics
					// and the result screen get the number that was entered.
					String phoneNumber = mEditTextPhoneNumber.getText().toString();
					resetFromCall(dialog);
					try {

						String titleOK="", textOK="";
						// Failure is either a null result or "res" equal to "KO" (any case). For
						// KO, the server's "content" text becomes the message shown.
						if (result == null)
						{
							Log.v("Create Task Result","res null");
							titleOK = getResources().getString(R.string.compra_realizada_sin_exito);
							textOK = getResources().getString(R.string.vuelve_a_intentarlo);
							showNokResult(phoneNumber, titleOK, textOK, title, dial);
						}
						else if(result != null)
						{
							Log.v("Create Task Result","res not null");
							if(result.optString("res").equalsIgnoreCase("KO"))
							{
								titleOK = getResources().getString(R.string.compra_realizada_sin_exito);
								textOK = result.optString("content");
								showNokResult(phoneNumber, titleOK, textOK, title, dial);
							}
							else
							{	
								Log.v("Create Task Result","ret not KO");
								String lang = Utils.getSelectedLanguage(CreateTaskActivity.this);
								if(lang == null)
									lang = "";
								try {
									JSONObject objString2 = new JSONObject();
									objString2.put("MKT_idBroma",idLlamada);
									objString2.put("MKT_Resultado","OK");
									objString2.put("MKT_Dial",dial);

									if (!iaMode.isEmpty()) {
										objString2.put("MKT_NombreAbromado",editTextName.getText().toString());
									}

									objString2.put("MKT_Pais", Utils.getCountrySaved(CreateTaskActivity.this));
									objString2.put("MKT_Destino",phoneNumber.trim());
									objString2.put("MKT_Idioma",lang);
									objString2.put("MKT_Contenido","Sucess");
									Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "MKT_Broma", objString2);
								}
								catch(JSONException e)
								{
									FirebaseCrashlytics.getInstance().recordException(e);
								}

								// A join success needs "task_id", "phone" and "prefix" inside
								// "content"; a missing key throws and is only logged. When
								// RECORD_AUDIO is not yet held nothing is started here.
								// onRequestPermissionsResult starts DialerActivity with the same
								// extras once a grant arrives under permsRequestCode.
								if (join)
								{
									JSONObject content = result.optJSONObject("content");

									task_id = content.getString("task_id");
									String phone = content.getString("phone");
									prefix = content.getInt("prefix");
									numeroJoin = String.valueOf(prefix)+task_id;
									Log.d("JuasApp", String.format("DOMINIO=%s","698"+task_id+"@"+phone));

									String[] perms = { android.Manifest.permission.RECORD_AUDIO};
									if (Utils.hasPermissions(CreateTaskActivity.this, perms,permsRequestCode)){
						        		
										
							        	Intent newActivity = new Intent(CreateTaskActivity.this, DialerActivity.class);
							            newActivity.putExtra("Numero", numeroJoin);
										newActivity.putExtra("prefijo", prefix);
										newActivity.putExtra("task_id", task_id);
										newActivity.putExtra("idLlamada", idLlamada);
										newActivity.putExtra("isRec", isRec);

										startActivity(newActivity);
									}
								}
								else
								{
									// A non-join success opens the result screen with ok=true, the
									// success texts and the details needed for its own display and
									// analytics.
									Intent newActivity = new Intent().setClass(CreateTaskActivity.this, CreateTaskResultActivity.class);
									titleOK = getResources().getString(R.string.compra_realizada_con_exito);
									textOK = getResources().getString(R.string.accede_listado);

									newActivity.putExtra("titulo", title);
									newActivity.putExtra("idLlamada", idLlamada);
									newActivity.putExtra("ok", true);
									newActivity.putExtra("rec", isRec);
									newActivity.putExtra("join", join);
									newActivity.putExtra("rec_local", rec_local);
									newActivity.putExtra("textosup", titleOK);
									newActivity.putExtra("textoinf", textOK);
									newActivity.putExtra("dial", dial);
									newActivity.putExtra("isIA", !iaMode.isEmpty());
									newActivity.putExtra("nombreAbromado",(editTextName!=null&&editTextName.getText()!=null)?editTextName.getText().toString():"");
									newActivity.putExtra("destino",phoneNumber.trim());

									CreateTaskActivity.this.startActivity(newActivity);
								}		
							}
						}
					}
					catch(Exception ex){
						FirebaseCrashlytics.getInstance().recordException(ex);
					}
				}
			}.start();				
		}
	}

	/**
	 * The dialog cannot be dismissed by tapping outside it. Pressing OK with isOk false (no
	 * credit) opens the purchase screen for a result. With an invalid number it only closes.
	 */
	private void showPopupCallNotValid(boolean isOk,String msg, String titulo) {

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this,5);

		builder.setTitle("");
		builder.setMessage(msg)
		.setCancelable(false)
		.setNegativeButton("OK", (dialog, id) -> {
			dialog.cancel();
			if(!isOk){
				Intent newActivity = new Intent().setClass(CreateTaskActivity.this, ComprasAndroidActivity.class);
				String titleOK = getResources().getString(R.string.compra_realizada_con_exito);
				String textOK = getResources().getString(R.string.accede_listado);
				newActivity.putExtra("titulo",titulo);
				newActivity.putExtra("textosup",titleOK);
				newActivity.putExtra("textoinf",textOK);
				newActivity.putExtra("position",mPosition);
				startActivityForResult(newActivity, WALLET_ACTIVITY);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Parses the "d-M-yyyy HH:mm" text in the device zone, reformats it in Europe/Madrid, swaps
	 * the space for "T" and adds ":00". E.g. with Madrid one hour ahead of the device, "5-03-YYYY
	 * 09:07" becomes "5-3-YYYYT10:07:00"; the single-letter pattern drops the leading zero of the
	 * month. Text that cannot be parsed falls back to the current instant.
	 */
	private String setStrDate(String fechaStr) {

		DateFormat formatter = new SimpleDateFormat("d-M-yyyy HH:mm", Locale.ENGLISH);
		formatter.setTimeZone(TimeZone.getDefault());

		Date fechaDate = null;
		try {
			fechaDate = formatter.parse(fechaStr);
		} catch (ParseException e) {
			fechaDate = new Date();
		}
		formatter.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
		fechaStr = formatter.format(fechaDate);
		fechaStr = fechaStr.replace(" ", "T");

		return fechaStr + ":00";
	}
	
	/**
	 * Parses and reformats in the device zone, so the instant is unchanged and only the padding
	 * changes, e.g. "5-03-YYYY 09:07" becomes "5-3-YYYY 09:07". Text that cannot be parsed gives
	 * the current time.
	 */
	private String setRealDate(String fech) {
		DateFormat formatter = new SimpleDateFormat("d-M-yyyy HH:mm", Locale.ENGLISH);

		Date fechaDate = null;
		try {
			fechaDate = formatter.parse(fech);
		} catch (ParseException e) {
			fechaDate = new Date();
		}
		
		fech= formatter.format(fechaDate);
		return fech;
	}

	/**
	 * Sends two analytics events, a wrong-number event with the number and an "NOK" result event,
	 * then opens the result screen with ok=false and the given texts. The name field is read only
	 * when iaMode is set, because only then was it bound.
	 */
	private void showNokResult(String num, String titleOK, String textOK, String title, String dial)
    {
    	try {
			JSONObject objString = new JSONObject();
			objString.put("MKT_Num_Erroneo",num);						
			Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "Numero_Erroneo", objString);
		}
		catch(JSONException e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}				
				
		Intent newActivity = new Intent().setClass(CreateTaskActivity.this, CreateTaskResultActivity.class);
    	
		newActivity.putExtra("titulo", title);
		newActivity.putExtra("idLlamada", idLlamada);
		newActivity.putExtra("ok", false);
		newActivity.putExtra("rec", isRec);
		newActivity.putExtra("join", join);
		newActivity.putExtra("rec_local", rec_local);
		newActivity.putExtra("textosup", titleOK);
		newActivity.putExtra("textoinf", textOK);
		String lang = Utils.getSelectedLanguage(CreateTaskActivity.this);

		if(lang == null)
			lang = "";
		try {

			JSONObject objString2 = new JSONObject();
			objString2.put("MKT_idBroma",idLlamada);
			objString2.put("MKT_Resultado","NOK");
			objString2.put("MKT_Dial",dial);
			if (!iaMode.isEmpty()) {
				objString2.put("MKT_NombreAbromado",editTextName.getText().toString());
			}
			objString2.put("MKT_Pais", Utils.getCountrySaved(CreateTaskActivity.this));
			
			objString2.put("MKT_Idioma",lang);
			objString2.put("MKT_Contenido",textOK);
			objString2.put("MKT_Destino",mEditTextPhoneNumber.getText().toString().trim());
			Utils.sendEventAnalyticsWithParams(CreateTaskActivity.this, "MKT_Broma", objString2);
		}
		catch(JSONException e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		
		CreateTaskActivity.this.startActivity(newActivity);
	}

	/**
	 * The fields are cleared through runOnUiThread because this is called from the worker thread.
	 * The progress dialog is dismissed right away, and only if it is still showing.
	 */
	private void resetFromCall(final ProgressDialog dialog) {


		try {
			
			this.runOnUiThread(() -> {
			EditText numberName = findViewById(R.id.editTextPhoneName);
			numberName.setText("");
			mEditTextPhoneNumber = (EditText)findViewById(R.id.editTextPhoneNumber );
			mEditTextPhoneNumber.setText("");
			});

			if(dialog!=null && dialog.isShowing()){
				dialog.dismiss();
			}
		}
		catch(Exception ex){
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	/**
	 * Above API 10 it pairs rounded backgrounds: the phone field on the left with the contacts
	 * button on the right, and the date button with the time button. If a view is missing from the
	 * current layout, the exception is logged and styling stops at that point.
	 */
	private void getPreICSButtonBackground(){
		try{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				ImageButton contactos = (ImageButton) findViewById(R.id.buttonContactos);
				Button btnFechaFinal = (Button) findViewById(R.id.buttonFecha);
				Button btnHoraFinal = (Button) findViewById(R.id.buttonTime);
				mEditTextPhoneNumber.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_left));
				contactos.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_right));
				btnFechaFinal.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_left));
				btnHoraFinal.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_right));
			}
		}
		catch(Exception ex){
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}
	
	/**
	 * Looks the number up through PhoneLookup and returns the display name of the first matching
	 * contact. It returns null when there is no match or when the query fails. The cursor is
	 * closed in finally on every path.
	 */
	public String contactExists(Context context, String number) {
		/// number is the phone number

		String nameFetch = null;

		Cursor cur = null;

		try {

			Uri lookupUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));

			String[] projection = new String[]{
					ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.NUMBER,
					ContactsContract.PhoneLookup.DISPLAY_NAME,
					ContactsContract.PhoneLookup.HAS_PHONE_NUMBER
			};

			cur = context.getContentResolver().query(lookupUri, projection,
					null, null, null);


			if (cur.moveToFirst()) {
				nameFetch = cur.getString(cur.getColumnIndex(
						ContactsContract.PhoneLookup.DISPLAY_NAME));
			}

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		} finally {
			if (cur != null)
				cur.close();
		}

		return nameFetch;
	}

	/**
	 * Both fields are emptied before the picker opens, so an old name cannot stay paired with a
	 * newly picked number. Setting the phone content type limits the picker to phone entries, and
	 * the choice comes back in onActivityResult under PICK_CONTACT.
	 */
	public void checkContacts() {
		
		try
		{
			mEditTextPhoneNumber.setText("");
			EditText numberName = findViewById(R.id.editTextPhoneName);
			numberName.setText("");

			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(intent, PICK_CONTACT); 
		}
		catch(Exception e)
		{
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		switch (reqCode) {
			// Coming back from the settings screen retries contactsTask, which opens the picker if
			// READ_CONTACTS was granted there, or asks again.
			case RC_SETTINGS_SCREEN:
				contactsTask();
				break;

			case (PICK_CONTACT):
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Uri contactData = data.getData();
						if (contactData == null) {
							FirebaseCrashlytics.getInstance().log("onActivityResult contactData Null "+Utils.getDID(this));
						} else {
							// This first cursor only checks that the picked URI returns a row. A
							// second query over the same URI reads the data.
							Cursor c = getContentResolver().query(contactData, null, null, null, null);
							if (c == null || !c.moveToFirst()) {
								FirebaseCrashlytics.getInstance().recordException(new Exception("Error_Contacto_cursor_null "+Utils.getDID(this)));
							} else {
								Uri contactData2 = data.getData();
								Cursor cursor = getContentResolver().query(contactData2, null, null, null, null);
								while (cursor != null && cursor.moveToNext()) {
									String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
									String id = "";
									try {
										// The contact id is needed for the phone query below. If
										// the column is absent the id stays "" and the failure is
										// only logged.
										id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
									} catch (Exception ex) {
										FirebaseCrashlytics.getInstance().log(ex.getMessage());
									}

									Log.d("HELLO : ", " " + id);
									//Campo para saber si tiene número de teléfono
									String hasNumberField = "1";
									// With no has-phone column the default "1" is kept, so the
									// phone query still runs.
									try {
										hasNumberField = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
									} catch (Exception ex) {
									}

									Log.d("HELLO : ", " " + hasNumberField);
									if (Integer.parseInt(hasNumberField) == 1) {
										Log.d("HELLO : ", " IN if");

										Cursor phones = getContentResolver().query(
												ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
												new String[]{id},
												null);
										// With more than one number, a chooser lists them with
										// spaces removed, and the choice fills the number and name
										// fields. With one number, the loop fills the fields from
										// the first row and breaks. With none, the fields stay
										// empty.
										if (phones.getCount() > 1) {

											ArrayList<String> phoneList = new ArrayList<String>();

											while (phones.moveToNext()) {
												String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
												if (phoneNumber != null)
													phoneList.add(phoneNumber.replace(" ", ""));
											}

											CharSequence[] cs = phoneList.toArray(new CharSequence[phoneList.size()]);
											AlertDialog.Builder builder;
											builder = new AlertDialog.Builder(this, 5);
											builder.setTitle(getResources().getString(R.string.choosePhone));
											builder.setItems(cs, (dialog, which) -> {

												String phoneNumber = cs[which].toString();

												if (mEditTextPhoneNumber != null && phoneNumber != null)
													mEditTextPhoneNumber.setText(phoneNumber);

												EditText numberName = findViewById(R.id.editTextPhoneName);


												if (numberName != null && name != null)
													numberName.setText(name);
											});
											builder.show();

										} else {
											Log.d("HELLO : ", "only one");

											while (phones.moveToNext()) {
												String phoneNumber = phones.getString(phones.getColumnIndex(
														ContactsContract.CommonDataKinds.Phone.NUMBER));
												Log.d("HELLO : ", "name " + name);
												Log.d("HELLO : ", "number " + phoneNumber);
												phoneNumber = phoneNumber.replace(" ", "");
												if (mEditTextPhoneNumber != null && phoneNumber != null)
													mEditTextPhoneNumber.setText(phoneNumber);

												EditText numberName = findViewById(R.id.editTextPhoneName);


												if (numberName != null && name != null)
													numberName.setText(name);
												break;
											}
										}
										phones.close();
									}
								}
								if (cursor != null) {
									cursor.close();
								}
							}
							if (c != null) {
								c.close();
							}
						}
					} else {
						FirebaseCrashlytics.getInstance().recordException(new Exception("Error_onActivityResult_data_Null "+Utils.getDID(this)));
					}
				}
				break;
		}
	}

	/**
	 * Opens the picker at once when READ_CONTACTS is held. Otherwise it asks for it with
	 * MY_PERMISSIONS_REQUEST_READ_CONTACTS, and onRequestPermissionsResult opens the picker on a
	 * grant.
	 */
	@AfterPermissionGranted(MY_PERMISSIONS_REQUEST_READ_CONTACTS)
	public void contactsTask() {


		if (EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_CONTACTS)) {
			// Have permission, do the thing!
			checkContacts();

		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(this, getString(R.string.permissions_required),
					MY_PERMISSIONS_REQUEST_READ_CONTACTS, android.Manifest.permission.READ_CONTACTS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			// A RECORD_AUDIO grant starts DialerActivity with the join details stored by the
			// worker. A denial offers the settings screen; coming back from it goes through the
			// RC_SETTINGS_SCREEN case in onActivityResult.
			case permsRequestCode:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission Granted
				Intent newActivity = new Intent(CreateTaskActivity.this, DialerActivity.class);
				newActivity.putExtra("Numero", numeroJoin);
				newActivity.putExtra("isRec", isRec);
				newActivity.putExtra("prefijo", prefix);
				newActivity.putExtra("task_id", task_id);
				newActivity.putExtra("idLlamada", idLlamada);
				CreateTaskActivity.this.startActivity(newActivity);
			}
			else {

				new AppSettingsDialog.Builder(this).setRationale(getString(R.string.permissions_required))
						.setTitle(getString(R.string.aviso))
						.setPositiveButton(getString(android.R.string.ok))
						.setNegativeButton(getString(R.string.rechazar))
						.setRequestCode(RC_SETTINGS_SCREEN)
						.build()
						.show();
			}
			break;

			case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
				// 0 is PackageManager.PERMISSION_GRANTED. A denied contacts request does nothing
				// here.
				if (grantResults.length > 0 && grantResults[0] == 0) {
					checkContacts();
					break;
				}

		}



	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Logs only; opening the picker after a grant happens in onRequestPermissionsResult and
		// contactsTask.
		Log.d("CreateTask", "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d("CreateTask", "onPermissionsDenied:" + requestCode + ":" + perms.size());

		// Only when Android will no longer show the request dialog does the user get sent to the
		// settings screen. An ordinary denial is just logged.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).setRationale(getString(R.string.permissions_required))
					.setTitle(getString(R.string.aviso))
					.setPositiveButton(getString(android.R.string.ok))
					.setNegativeButton(getString(R.string.rechazar))
					.setRequestCode(RC_SETTINGS_SCREEN)
					.build()
					.show();
		}
	}

}
