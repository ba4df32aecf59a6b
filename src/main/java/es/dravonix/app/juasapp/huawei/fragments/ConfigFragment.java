/*
 * Builds the settings screen: it reads the "hasPromo" argument and the package version, and wires
 * buttons that open the purchase, help and terms screens. It also shows the user's credit through
 * Utils.RefreshCreditTask on creation and on every resume, and offers Google sign-in and account
 * deletion. Sign-in runs from the button's intent through onActivityResult into
 * handleSignInResult, which registers the account with LoginDao on a worker thread, posts the
 * outcome back to the UI thread and stores the email in the "bromapp_prefs" preferences. Deletion
 * runs from onCancelAccount through a confirmation dialog and CancelUserDAO on a worker thread to
 * either the error popup or the success popup; the success popup clears the stored ids and ends
 * the process. The handlers share the context, editor and progressCancelAccount fields, so
 * onCreateView must have run before any of them fire.
 */
package es.dravonix.app.juasapp.huawei.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.ComprasAndroidActivity;
import es.dravonix.app.juasapp.huawei.HelpActivity;
import es.dravonix.app.juasapp.huawei.QustomDialogBuilder;
import es.dravonix.app.juasapp.huawei.QustomDialogBuilderOKCancel;
import es.dravonix.app.juasapp.huawei.TermsActivity;
import es.dravonix.app.juasapp.huawei.dao.CancelUserDAO;
import es.dravonix.app.juasapp.huawei.dao.LoginDao;
import es.dravonix.app.juasapp.huawei.gcm.GCMUtils;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFragment extends Fragment {

    Button buttonBuy;
    ImageView promoLabel;

    TextView buttonCancelAccount;
    LinearLayout buttonSupport;
    LinearLayout buttonTerms;
    TextView tv_link;
    TextView versionApp;
    TextView textFacebook;
    TextView creditText;
    private static final String TAG = "ConfigFragment";

    Context context;
    Activity activity;
    ProgressDialog loading;
    RelativeLayout contentFb;
    TextView connectFacebook;

    String version;
    SignInButton sign_in_button;

    /**
     * versionCode of the installed package, or 0 when the package lookup fails; it is sent along
     * with the version name when registering a sign-in.
     */
    int version_num;

    /**
     * Request code that ties the sign-in intent to the check in onActivityResult; results arriving
     * with any other code are ignored.
     */
    private int RC_SIGN_IN = 1;

    /**
     * Both point at the "bromapp_prefs" file. The editor is created in onCreateView and later
     * written by the sign-in and deletion handlers.
     */
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    private boolean hasPromo;

    /**
     * Spinner created in onCancelAccount. The back button, the dialog's cancel listener or the
     * error popup's OK dismisses it; the success path ends the process instead.
     */
    private ProgressDialog progressCancelAccount;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Precondition: the fragment must be created with an arguments Bundle. A missing
        // "hasPromo" key reads as false, which hides the promo badge.
        hasPromo = getArguments().getBoolean("hasPromo");

        View view = inflater.inflate(R.layout.fragment_config_new, container, false);
        Log.v("", "ConfigFragment onCreateView");
        context = getActivity();
        activity = getActivity();
        try {
            // Falls back to an empty version name if the app's own package cannot be resolved; the
            // name is passed to LoginDao on sign-in.
            version = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }

        try {
            version_num = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version_num = 0;
        }

        contentFb = (RelativeLayout) view.findViewById(R.id.contentFb);
        textFacebook = (TextView) view.findViewById(R.id.textFacebook);
        String text = context.getResources().getString(R.string.getOneJoke);
        textFacebook.setText(Utils.fromHtml(text));
        versionApp = (TextView) view.findViewById(R.id.versionApp);
        versionApp.setText(Utils.getVersion(context));

        promoLabel = (ImageView) view.findViewById(R.id.promoLabel);
        if (hasPromo) {
            promoLabel.setVisibility(View.VISIBLE);
        } else {
            promoLabel.setVisibility(View.GONE);
        }
        buttonBuy = (Button) view.findViewById(R.id.buttonBuy);
        buttonBuy.setTypeface(Utils.getLatoFontRegular(context));
        // The analytics event is logged on every click, but the purchase screen opens only once
        // DataStore.myUserData is set. REORDER_TO_FRONT brings an existing instance of that
        // activity forward instead of stacking a new one.
        buttonBuy.setOnClickListener(view1 -> {
            Utils.sendEventAnalytics(context, "Initiated_Checkout_Configuration");

            new Thread() {
                @Override
                public void run() {
                    if (DataStore.myUserData != null) {
                        Intent intent = new Intent().setClass(context, ComprasAndroidActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                    }
                }
            }.start();
        });



        //Button for cancel account
        buttonCancelAccount = (TextView) view.findViewById(R.id.buttonCancelAccount );
        // OR-ing in the underline flag keeps whatever paint flags the view already had.
        buttonCancelAccount.setPaintFlags(buttonCancelAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        buttonCancelAccount.setTextColor(Color.BLUE);
        //Action button
        buttonCancelAccount.setOnClickListener(view1 -> onCancelAccount());

        loading = new ProgressDialog(context);
        loading.setCancelable(false);

        loading.setMessage(getResources().getString(R.string.sending));

        connectFacebook = (TextView) view.findViewById(R.id.connectFacebook);
        sign_in_button= (SignInButton) view.findViewById(R.id.sign_in_button);

        // Email is requested because handleSignInResult sends it to the server and stores it as
        // the connected id.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Sign-in is wired only when the Play Services check passes. Otherwise the button and its
        // two explanatory texts are hidden, so sign-in can't be started from this screen.
        if (GCMUtils.checkPlayServices(context)){
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
            sign_in_button.setSize(SignInButton.SIZE_WIDE);
            sign_in_button.setOnClickListener(view1 -> {
                startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
            });
        }else{
            TextView textTerms = (TextView)view.findViewById(R.id.textTerms);
            TextView textFacebook = (TextView)view.findViewById(R.id.textFacebook);
            textTerms.setVisibility(View.GONE);
            textFacebook.setVisibility(View.GONE);
            sign_in_button.setVisibility(View.GONE);
        }


        // Saved account: the connect prompt is hidden and the "connected" label is shown. Not
        // saved: the prompt is shown and the label stays hidden.
        if (Utils.isFacebookSaved(context)) {
            contentFb.setVisibility( View.GONE);

            connectFacebook.setVisibility( View.VISIBLE);

            connectFacebook.setText(context.getResources().getString(R.string.facebookConnected));

            SharedPreferences settings1;
            settings1 = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
            String facebookIdNew = settings1.getString("facebookId2","");
            // When the stored id carries the "@fb" marker, the connected label is rewritten by
            // swapping the provider word inside it.
            if (facebookIdNew.contains("@fb")){
                String txt1 = context.getResources().getString(R.string.facebookConnected);
                String txt1r = txt1.replace("Google", "Facebook");
                connectFacebook.setText(txt1r);
            }

        } else {
            contentFb.setVisibility( View.VISIBLE);
            String txt2 = context.getResources().getString(R.string.connectFacebook);
            connectFacebook.setText(txt2);
            connectFacebook.setVisibility( View.GONE);

        }
        settings = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
        editor = settings.edit();

        buttonSupport = (LinearLayout) view.findViewById(R.id.buttonSupport);
        buttonSupport.setOnClickListener(view1 -> {
            Utils.sendEventAnalytics(context, "MKT_Mail");
            Intent intent = new Intent().setClass(context, HelpActivity.class);
            context.startActivity(intent);
        });

        buttonTerms = (LinearLayout) view.findViewById(R.id.buttonTerms);
        buttonTerms.setOnClickListener(view1 -> {
            Intent intent = new Intent().setClass(context, TermsActivity.class);
            context.startActivity(intent);
        });

        creditText = (TextView)view.findViewById(R.id.txtCredit);
        creditText.setTypeface(Utils.getLatoFontRegular(context));
        tv_link  = (TextView)view.findViewById(R.id.tv_link);
        tv_link.setTypeface(Utils.getLatoFontRegular(context));
        tv_link.setText(Utils.fromHtml(getResources().getString(R.string.ulink_legales)));
        tv_link.setOnClickListener(view1 -> {
            Intent intent = new Intent().setClass(context, TermsActivity.class);
            context.startActivity(intent);

        });

        // Fills the credit label as soon as the view exists; onResume repeats this on each return
        // to the screen.
        if (creditText != null && context != null)
            new Utils.RefreshCreditTask(context, creditText).execute();

        return view;
    }

    /**
     * Order matters here: the spinner is shown first and the confirmation dialog opens on top of
     * it. Whichever button or cancel path closes the question also has to take the spinner away.
     */
    private void onCancelAccount() {
        try {
            JSONObject jsonParams = new JSONObject();
            // Enviar evento
            Utils.sendEventAnalyticsWithParams(context, "MKT_Delete_Account_Showed", jsonParams);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        progressCancelAccount = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading), true);

        // show popup
        QustomDialogBuilderOKCancel qustomDialog = new QustomDialogBuilderOKCancel(context).setTitle(context.getString(R.string.cancelarbuton)).setMessage(context.getString(R.string.messageborrado)).setCustomView(R.layout.qustom_dialog_layout, context);
        // The "continue" button confirms deletion. DeleteAccount blocks, so it runs on a new
        // thread, and its boolean picks which popup is posted back to the UI thread. The cast
        // works because context holds the hosting activity.
        qustomDialog.setNegativeButton(context.getString(R.string.continuar), (dialogInterface, i) -> {
            new Thread() {
                @Override
                public void run() {
                    boolean resCancelAccount = CancelUserDAO.DeleteAccount(Utils.getDID(context), context);
                    if (resCancelAccount) {
                        ((Activity)context).runOnUiThread(ConfigFragment.this::showPopupAccountCanceled);
                    } else {
                        ((Activity)context).runOnUiThread(ConfigFragment.this::showPopupAccountError);
                    }
                }
            }.start();
        });
        // The "back" button logs the cancelled deletion, then dismisses both the spinner and the
        // dialog.
        qustomDialog.setPositiveButton(context.getString(R.string.back), (qustomDialogInterface, i) -> {
            try {
                JSONObject jsonParams = new JSONObject();
                //Enviar evento
                Utils.sendEventAnalyticsWithParams(context, "MKT_Delete_Account_Cancel", jsonParams);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            progressCancelAccount.dismiss();
            qustomDialogInterface.dismiss();
        });
        // Closing the question with back or a tap outside also takes the loading spinner away.
        qustomDialog.setOnCancelListener(dialogInterface -> progressCancelAccount.dismiss());
        // The dialog is shown only while the activity is not finishing, so no window gets attached
        // to an activity that is closing.
        if(!((Activity) context).isFinishing()) {
            qustomDialog.show();
        }
    }

    /**
     * Failure popup after DeleteAccount returns false. Its OK button removes the spinner that
     * onCancelAccount left on screen.
     */
    private void showPopupAccountError() {

        Utils.sendEventAnalytics(context, "CancelAccountKO");

        QustomDialogBuilderOKCancel qustomDialog = new QustomDialogBuilderOKCancel(context).setTitle(context.getString(R.string.cancelled)).setMessage(context.getString(R.string.errorborrado)).setCustomView(R.layout.qustom_dialog_layout, context);
        qustomDialog.setPositiveButton(context.getString(R.string.aceptar), (qustomDialogInterface, i) -> {
            progressCancelAccount.dismiss();
            qustomDialogInterface.dismiss();
        });

        if(!((Activity) context).isFinishing()) {
            qustomDialog.show();
        }
    }
    /**
     * Success popup. The stored ids are cleared only when the user accepts, right before the app
     * closes.
     */
    private void showPopupAccountCanceled() {
        Utils.sendEventAnalytics(context, "CancelAccountOK");
        try {
            JSONObject jsonParams = new JSONObject();
            //Enviar evento
            Utils.sendEventAnalyticsWithParams(context, "MKT_Delete_Account_Done", jsonParams);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        QustomDialogBuilderOKCancel qustomDialog = new QustomDialogBuilderOKCancel(context).setTitle(context.getString(R.string.cancelled)).setMessage(context.getString(R.string.borradosucess)).setCustomView(R.layout.qustom_dialog_layout, context);
        qustomDialog.setPositiveButton(context.getString(R.string.aceptar), (qustomDialogInterface, i) -> {
            // Both ids are blanked and written with commit, which writes synchronously, so the
            // change is on disk before System.exit stops the process.
            editor.putString("facebookId2", "");
            editor.putString("facebookId", "");
            editor.commit();
            qustomDialogInterface.dismiss();
            // finishAffinity closes every activity of the task, then the process is ended. If the
            // fragment is already detached, none of this runs.
            if (getActivity() != null) {
                // Close the app and kill the process
                getActivity().finishAffinity();
                System.exit(0);
            }
        });

        if(!((Activity) context).isFinishing()) {
            qustomDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("onResume", "Config onResume");
        // Refreshes the credit on every resume, for example after returning from the purchase
        // screen.
        if (context != null && creditText != null)
            new Utils.RefreshCreditTask(context, creditText).execute();
    }



//region Google Sign In

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying RC_SIGN_IN are treated as sign-in results.
        super.onActivityResult(requestCode, resultCode, data);

        // Check if result comes from the correct activity
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }


    /**
     * Can be called from a worker thread (the null-result path) or the UI thread. The toast is
     * posted through runOnUiThread, and a null progress is accepted for the path where no spinner
     * exists yet. The message swaps the provider word in the shared error string.
     */
    private void showErrorLoginToast(ProgressDialog progress) {
        if (progress != null) {
            progress.dismiss();
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(context, context.getString(R.string.unableConnectFacebook).replace("Facebook", "Google"), Toast.LENGTH_SHORT).show();
            });


        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled; that is handled in the
     * outer catch. A successful account leads to a spinner and a server registration on a worker
     * thread.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            ProgressDialog progress = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading), true);

            // Do Login
            JSONObject resLogin = new JSONObject();
            try {
                resLogin.put("email",account.getEmail());
                resLogin.put("name",account.getDisplayName());
                resLogin.put("id",account.getId());
                resLogin.put("token_for_business",account.getId());
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                showErrorLoginToast(progress);
                return;
            }

            new Thread() {
                @Override
                public void run() {
                    // Registers the device id, email, account id and both version values. A null
                    // result is treated as failure and ends with the error toast.
                    JSONObject result = LoginDao.RegisterLoginTask(Utils.getDID(context), account.getEmail(), account.getId(), version, version_num, context);
                    if (result != null) {
                        ((Activity) context).runOnUiThread(() -> {
                            try {

                                progress.dismiss();

                                // Success requires "res" equal to "OK". The email is then
                                // committed under "facebookId2", and Utils.isFacebookSaved is
                                // re-read to decide between showing the connected label and the
                                // error toast.
                                if ((result.has("res")) && (result.getString("res").equals("OK"))) {


                                    try {
                                        JSONObject params2 = new JSONObject();
                                        params2.put("MKT_NuevoId", account.getEmail());
                                        Utils.sendEventAnalyticsWithParams(context, "MKT_Login_Into_Google", params2);
                                    } catch (JSONException e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                    editor.putString("facebookId2", account.getEmail());
                                    editor.commit();

                                    if (Utils.isFacebookSaved(context)) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(() -> {
                                                contentFb.setVisibility( View.GONE);
                                                connectFacebook.setVisibility( View.VISIBLE);
                                                connectFacebook.setText(context.getResources().getString(R.string.facebookConnected));
                                                progress.dismiss();
                                            });
                                        }
                                    } else {
                                        showErrorLoginToast(progress);
                                    }
                                } else {

                                    // For a non-OK reply, a server-supplied "content" message
                                    // replaces the default text in the popup.
                                    String txt = context.getString(R.string.unableConnect);
                                    if (result.has("content")){
                                        txt = result.getString("content");
                                    }


                                    QustomDialogBuilder qustomDialog = new QustomDialogBuilder(context).setTitle(context.getString(R.string.cancelled)).setMessage(txt);
                                    qustomDialog.setPositiveButton(getString(R.string.aceptar), (qustomDialogInterface, i) -> {
                                    });
                                    if(!((Activity) context).isFinishing()) {
                                        qustomDialog.show();
                                    }

                                }

                            } catch (Exception e) {
                                // Any JSON or UI exception inside the result handling is recorded,
                                // not thrown.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        });

                    } else {

                        showErrorLoginToast(progress);

                    }
                }
            }.start();

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            Log.d(TAG, "signInResult: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);

            // null because the spinner is only created after getResult succeeds.
            showErrorLoginToast(null);

        }
    }
}
