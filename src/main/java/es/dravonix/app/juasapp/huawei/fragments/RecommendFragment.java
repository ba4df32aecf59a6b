/*
 * Shows the user's recommendation deeplink and lets them share it through the system share sheet.
 * onCreateView picks the label text from DataStore's asynchronous status (mgm_method) and starts
 * GetIdentifierTask. That task fetches membership info for the device ID on a background thread.
 * In onPostExecute it fills the deeplink field that the share button reads, and stores the serial
 * and recommender in the "bromapp_prefs" preferences. A failed or empty lookup shows the failure
 * alert. The same alert appears on any later tap while deeplink is still null.
 */
package es.dravonix.app.juasapp.huawei.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.dao.MembershipDAO;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends Fragment {

    Activity activity;
    TextView textViewIdentifier;
    Button buttonRecommend;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    ProgressDialog loading;
    Context context;
    String deeplink;
    TextView textview_mgm_method;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);
        context = getActivity();
        activity = getActivity();

        // The editor created here is reused by GetIdentifierTask.onPostExecute to store the
        // identifier and recommender.
        settings = context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
        editor = settings.edit();
        
        // A non-cancellable progress dialog: onPreExecute shows it and onPostExecute dismisses it,
        // so the user can't act during the lookup.
        loading = new ProgressDialog(context);
        loading.setCancelable(false);
        loading.setMessage(getResources().getString(R.string.sending));

        textview_mgm_method = (TextView) view.findViewById(R.id.textview_mgm_method);
        // The status callback updates the label through runOnUiThread. The update is dropped when
        // the fragment has no activity by the time it arrives.
        DataStore.get_status(context, status -> {
             final String mgm_method = status.getMgm_method();

             if (getActivity()!=null) getActivity().runOnUiThread(() -> {

                 // The comparison ignores case, so "a" and "A" both choose recommend_a. Any other
                 // value gets the default recommend text.
                 if (mgm_method.equalsIgnoreCase("a")){
                     textview_mgm_method.setText(R.string.recommend_a);
                 }else {
                     textview_mgm_method.setText(R.string.recommend);
                 }
             });

         });

        textViewIdentifier = (TextView) view.findViewById(R.id.textViewIdentifier);
        buttonRecommend = (Button) view.findViewById(R.id.buttonRecommend);
        
        // deeplink stays null until GetIdentifierTask has stored a result. Until then a tap
        // shares nothing and repeats the lookup's failure message.
        buttonRecommend.setOnClickListener(v -> {
            if (deeplink == null) {
                showAlertDialog(context, context.getResources().getString(R.string.failToGetIdentifier), false);
                return;
            }

            try {
                // The analytics event carries the deeplink being shared. A JSON error is recorded
                // in Crashlytics, and the share still goes ahead.
                JSONObject params = new JSONObject();
                params.put("MKT_URL", deeplink);
                Utils.sendEventAnalyticsWithParams(context, "MKT_Compartir", params);
            } catch (JSONException e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
            }

            String urlToShare = deeplink;

            // A plain-text ACTION_SEND wrapped in a chooser, started with request code 1.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_TEXT, Utils.fromHtml("<p>"+ context.getResources().getString(R.string.recommendationCode) +": "+ Utils.getIdentifier(context)+"</p> <a href=\""+urlToShare+"\">"+context.getResources().getString(R.string.downloadJuasApp)+"</a>"));
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.downloadJuasApp));
            i.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_deeplink)+"\n\n"+ urlToShare + "\n\n");

            startActivityForResult(Intent.createChooser(i, context.getResources().getString(R.string.shareJuasApp2)), 1);
        });

        // The lookup is started each time the view is created.
        new GetIdentifierTask().execute();
        
        return view;
    }

    
    /**
     * Posts to the UI thread, so it can be called from the background task or from listeners. The
     * dialog is skipped when the activity is finishing. cancel controls whether back or an outside
     * tap closes it; the close button always does.
     */
    public void showAlertDialog(final Context context, String message, boolean cancel){
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setMessage(message)
            .setCancelable(cancel);
            
            builder.setPositiveButton(context.getString(R.string.close), (dialog, which) -> dialog.cancel());
            
            AlertDialog alert = builder.create();
            if (!activity.isFinishing()){
                alert.show();
            }
        });
    }
    
    
    /**
     * A non-static inner task that writes the fragment's deeplink, label and preferences. Its
     * return value is null, and the result travels from doInBackground to onPostExecute in
     * serialInfo.
     */
    class GetIdentifierTask extends AsyncTask<Void, Void, String []>{
        
        ArrayList<String> serialInfo;
        
        @Override
        protected void onPreExecute() {
            if (!activity.isFinishing()){
                loading.show();
            }
        }
        
        @Override
        protected String [] doInBackground(Void... params) {
            // Runs off the main thread. The DAO is given the device ID from Utils.getDID and the
            // context.
            serialInfo = MembershipDAO.GetMembershipInfoTask(Utils.getDID(context), context);
            return null;
        }

        @Override
        protected void onPostExecute(String[] newCodesArr) {

            // The dismissal happens only while the dialog is showing and the activity (the context
            // is getActivity()) is not finishing.
            if (loading != null && loading.isShowing()){
                if (!((Activity) context).isFinishing()){
                    loading.dismiss();
                }
            }
            
            // List positions: 0 is the serial, 1 is the recommender, 2 is the deeplink. A null or
            // empty list shows the failure alert, and deeplink stays null.
            if (serialInfo != null && !serialInfo.isEmpty()){
                String serial = serialInfo.get(0);
                String recommender = serialInfo.get(1);
                deeplink = serialInfo.get(2);
                textViewIdentifier.setText(deeplink);
                editor.putString("identifier", serial);
                // An empty recommender leaves any recommender stored earlier untouched.
                if (!recommender.equalsIgnoreCase("")){
                    editor.putString("recommender", recommender);
                }
                // commit writes synchronously before returning.
                editor.commit();
            }else{
                showAlertDialog(context, context.getResources().getString(R.string.failToGetIdentifier), false);
            }

        }
    }
}
