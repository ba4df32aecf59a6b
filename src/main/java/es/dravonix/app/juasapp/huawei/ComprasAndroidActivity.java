package es.dravonix.app.juasapp.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import es.dravonix.app.juasapp.R;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.PurchaseUtilsFacturacion;
import es.dravonix.app.juasapp.huawei.utils.Status;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ComprasAndroidActivity extends AppCompatActivity {
    private List<SkuDetails> itemsToBuy;
    LinearLayout layout_promo;
    ProgressBar progressBar;
    TextView text_ad_clause;
    private final Context context = this;
    private final String TAG = "ComprasAndroidActivity";
    LinearLayout btnComprarLyt;
    PurchaseUtilsFacturacion purchase_utils = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.actionbartabs));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(1280);
        }
        setContentView(R.layout.compras_activity);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout), this::applyWindowInsets);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(-1);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        if (!isFinishing()) {
            this.progressBar.setVisibility(0);
        }
        this.layout_promo = (LinearLayout) findViewById(R.id.layout_promo);
        this.text_ad_clause = (TextView) findViewById(R.id.text_ad_clause);
        DataStore.get_status(this, this::onStatusReceived);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        Utils.sendEventAnalytics(this, "MKT_Compras");
        this.purchase_utils = new PurchaseUtilsFacturacion(this);
        this.purchase_utils.getPurchases("inapp", this, (list, billingResult) -> onPurchasesLoaded(list, billingResult));
        this.btnComprarLyt = (LinearLayout) findViewById(R.id.btnComprarLyt);
        if (!Utils.getCountrySaved(this).equalsIgnoreCase("es")) {
            this.btnComprarLyt.setVisibility(4);
        }
        this.text_ad_clause = (TextView) findViewById(R.id.text_ad_clause);
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bromapp_prefs", 0);
        if (sharedPreferences.getBoolean("showReview", false)) {
            Utils.showReview(this);
        }
    }

    WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(0, insets.top, 0, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    void onNavigationClick(View view) {
        onBackPressed();
    }

    void onStatusReceived(final Status status) {
        final boolean hasPromo = status.isHas_promo();
        final boolean admob = status.isAdmob();
        runOnUiThread(() -> showStatus(hasPromo, admob));
    }

    void showStatus(boolean hasPromo, boolean admob) {
        if (hasPromo) {
            this.layout_promo.setVisibility(0);
        } else {
            this.layout_promo.setVisibility(8);
        }
        if (admob) {
            this.text_ad_clause.setVisibility(0);
        } else {
            this.text_ad_clause.setVisibility(8);
        }
    }

    void onPurchasesLoaded(List<SkuDetails> list, BillingResult billingResult) {
        // Response code 0: products loaded successfully; list them sorted by price
        if (billingResult.getResponseCode() == 0 && list != null) {
            Collections.sort(list, Comparator.comparingLong(SkuDetails::getPriceAmountMicros));
            this.itemsToBuy = list;
            runOnUiThread(this::showItems);
        }
    }

    void showItems() {
        if (!isFinishing()) {
            this.progressBar.setVisibility(8);
        }
        ((ListView) findViewById(R.id.list_items)).setAdapter(new HAdapter(this, this.purchase_utils));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PurchaseUtilsFacturacion purchaseUtilsFacturacion = this.purchase_utils;
        if (purchaseUtilsFacturacion != null) {
            purchaseUtilsFacturacion.destroy();
        }
    }

    private class HAdapter extends BaseAdapter {
        Activity activity;
        PurchaseUtilsFacturacion purchase_utils;

        @Override
        public long getItemId(int i) {
            return 0L;
        }

        public HAdapter(Activity activity, PurchaseUtilsFacturacion purchaseUtilsFacturacion) {
            this.activity = activity;
            this.purchase_utils = purchaseUtilsFacturacion;
        }

        @Override
        public int getCount() {
            Log.d(ComprasAndroidActivity.this.TAG, "getCount(): N\ufffdmero de elementos de la lista: " + ComprasAndroidActivity.this.itemsToBuy.size());
            return ComprasAndroidActivity.this.itemsToBuy.size();
        }

        @Override
        public Object getItem(int i) {
            return ComprasAndroidActivity.this.itemsToBuy.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Log.d(ComprasAndroidActivity.this.TAG, "Position: " + i);
            String title = ((SkuDetails) ComprasAndroidActivity.this.itemsToBuy.get(i)).getTitle();
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_productos, (ViewGroup) null);
            RelativeLayout relativeLayout = (RelativeLayout) inflate.findViewById(R.id.caja);
            Display defaultDisplay = ComprasAndroidActivity.this.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);
            relativeLayout.setLayoutParams(new AbsListView.LayoutParams(-1, (int) (point.y * 0.1d)));
            TextView textView = (TextView) inflate.findViewById(R.id.item_escudos);
            textView.setText(title.replace(":", "").replace("33%", "").replace("42%", "").replace("48%", "").replace("42%", "").replace("55%", "").replace("63%", ""));
            TextView textView2 = (TextView) inflate.findViewById(R.id.item_price);
            textView2.setText(((SkuDetails) ComprasAndroidActivity.this.itemsToBuy.get(i)).getPrice());
            TextView textView3 = (TextView) inflate.findViewById(R.id.item_popular);
            if (i == 2 || i == 5) {
                textView3.setVisibility(0);
                if (i == 2) {
                    textView3.setText(this.activity.getResources().getText(R.string.popular));
                } else {
                    textView3.setText(this.activity.getResources().getText(R.string.bestPrice));
                }
            } else {
                textView3.setVisibility(4);
            }
            inflate.setTag(inflate.getId(), Integer.valueOf(i));
            inflate.setOnClickListener(this::onItemClick);
            return inflate;
        }

        void onItemClick(View view) {
            int intValue = ((Integer) view.getTag(view.getId())).intValue();
            final SkuDetails skuDetails = (SkuDetails) ComprasAndroidActivity.this.itemsToBuy.get(intValue);
            this.purchase_utils.launchPurchase(ComprasAndroidActivity.this, skuDetails, failed -> onPurchaseResult(failed));
        }

        void onPurchaseResult(boolean failed) {
            if (!failed) {
                Utils.setReview(ComprasAndroidActivity.this.context, "Compra");
                this.activity.finish();
                return;
            }
            Activity activity = this.activity;
            Toast.makeText(activity, ComprasAndroidActivity.this.getResources().getString(R.string.compra_fallida), 0).show();
        }
    }
}
