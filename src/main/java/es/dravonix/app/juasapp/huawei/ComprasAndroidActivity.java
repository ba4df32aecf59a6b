/*
 * Shows the in-app products for sale, sorted by price, and starts a purchase when a row is tapped.
 * onCreate sets up the window and toolbar, then starts two independent loads. DataStore.get_status
 * returns flags that toggle the promo banner and the ad notice.
 * PurchaseUtilsFacturacion.getPurchases returns a SkuDetails list that is stored in itemsToBuy.
 * Both callbacks hand their view changes to the UI thread with runOnUiThread. The HAdapter is
 * attached only after the product list arrives, and it reads itemsToBuy directly for every row.
 * The purchase helper is created in onCreate and released in onDestroy.
 */
package es.dravonix.app.juasapp.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.android.billingclient.api.BillingClient.BillingResponseCode;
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
    /**
     * Null until onPurchasesLoaded succeeds; HAdapter is created only after that, so its reads
     * always see a sorted list.
     */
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
        // On API 30 and later the navigation bar takes the action bar tab colour; older versions
        // instead get a stable fullscreen layout that draws behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.actionbartabs));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.compras_activity);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout), this::applyWindowInsets);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }
        this.progressBar = findViewById(R.id.progressBar1);
        // The spinner stays visible until showItems hides it, so it never goes away if the product
        // query fails.
        if (!isFinishing()) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        this.layout_promo = findViewById(R.id.layout_promo);
        this.text_ad_clause = findViewById(R.id.text_ad_clause);
        DataStore.get_status(this, this::onStatusReceived);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        Utils.sendEventAnalytics(this, "MKT_Compras");
        this.purchase_utils = new PurchaseUtilsFacturacion(this);
        this.purchase_utils.getPurchases("inapp", this, this::onPurchasesLoaded);
        this.btnComprarLyt = findViewById(R.id.btnComprarLyt);
        // The buy layout is shown only when the saved country equals es, ignoring case; INVISIBLE
        // still keeps its space in the layout.
        if (!Utils.getCountrySaved(this).equalsIgnoreCase("es")) {
            this.btnComprarLyt.setVisibility(View.INVISIBLE);
        }
        this.text_ad_clause = findViewById(R.id.text_ad_clause);
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("bromapp_prefs", Context.MODE_PRIVATE);
        // The showReview flag in bromapp_prefs, false when absent, decides whether
        // Utils.showReview runs each time onCreate runs.
        if (sharedPreferences.getBoolean("showReview", false)) {
            Utils.showReview(this);
        }
    }

    WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        // Only top and bottom padding follow the system bars; returning CONSUMED stops the insets
        // from reaching child views.
        view.setPadding(0, insets.top, 0, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * The status may arrive off the UI thread, so the two flags are copied first and showStatus is
     * applied through runOnUiThread.
     */
    void onStatusReceived(final Status status) {
        final boolean hasPromo = status.isHas_promo();
        final boolean admob = status.isAdmob();
        runOnUiThread(() -> showStatus(hasPromo, admob));
    }

    void showStatus(boolean hasPromo, boolean admob) {
        if (hasPromo) {
            this.layout_promo.setVisibility(View.VISIBLE);
        } else {
            // GONE takes the banner out of the layout instead of leaving an empty gap.
            this.layout_promo.setVisibility(View.GONE);
        }
        if (admob) {
            this.text_ad_clause.setVisibility(View.VISIBLE);
        } else {
            this.text_ad_clause.setVisibility(View.GONE);
        }
    }

    void onPurchasesLoaded(List<SkuDetails> list, BillingResult billingResult) {
        // Products loaded: list them sorted by price
        if (billingResult.getResponseCode() == BillingResponseCode.OK && list != null) {
            // Sorting in place by getPriceAmountMicros puts the cheapest product first; for
            // example, prices of 4.99, 0.99 and 1.99 become 0.99, 1.99, 4.99. A failed response or
            // a null list skips all of this, which leaves the spinner running and no adapter set.
            Collections.sort(list, Comparator.comparingLong(SkuDetails::getPriceAmountMicros));
            this.itemsToBuy = list;
            runOnUiThread(this::showItems);
        }
    }

    /**
     * Runs on the UI thread; a new HAdapter is attached each time products load.
     */
    void showItems() {
        if (!isFinishing()) {
            this.progressBar.setVisibility(View.GONE);
        }
        ((ListView) findViewById(R.id.list_items)).setAdapter(new HAdapter(this, this.purchase_utils));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.purchase_utils != null) {
            this.purchase_utils.destroy();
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
            // Reads the outer activity's itemsToBuy, so the row count always follows that list.
            Log.d(TAG, "getCount(): N\ufffdmero de elementos de la lista: " + itemsToBuy.size());
            return itemsToBuy.size();
        }

        @Override
        public Object getItem(int i) {
            return itemsToBuy.get(i);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Log.d(TAG, "Position: " + i);
            String title = itemsToBuy.get(i).getTitle();
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_productos, null);
            RelativeLayout relativeLayout = inflate.findViewById(R.id.caja);
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);
            // Each row is one tenth of the display height, cast down to an int; for example, a
            // 1920 px display gives 192 px rows.
            relativeLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (point.y * 0.1)));
            TextView textView = inflate.findViewById(R.id.item_escudos);
            // Colons and the listed percentage strings are removed from the title; for example,
            // "100 escudos: 33%" becomes "100 escudos " with a trailing space.
            textView.setText(title.replace(":", "").replace("33%", "").replace("42%", "").replace("48%", "").replace("42%", "").replace("55%", "").replace("63%", ""));
            TextView textView2 = inflate.findViewById(R.id.item_price);
            textView2.setText(itemsToBuy.get(i).getPrice());
            TextView textView3 = inflate.findViewById(R.id.item_popular);
            // Labels depend on the position in the price-sorted list: the third row is marked
            // popular and the sixth best price, while the other rows hide the label but keep its
            // space.
            if (i == 2 || i == 5) {
                textView3.setVisibility(View.VISIBLE);
                if (i == 2) {
                    textView3.setText(this.activity.getResources().getText(R.string.popular));
                } else {
                    textView3.setText(this.activity.getResources().getText(R.string.bestPrice));
                }
            } else {
                textView3.setVisibility(View.INVISIBLE);
            }
            // The row index is stored under the row view's own id as the key, and onItemClick
            // reads it back with the same key.
            inflate.setTag(inflate.getId(), i);
            inflate.setOnClickListener(this::onItemClick);
            return inflate;
        }

        void onItemClick(View view) {
            int position = (Integer) view.getTag(view.getId());
            SkuDetails skuDetails = itemsToBuy.get(position);
            // The purchase is launched against this activity, and its result goes to
            // onPurchaseResult.
            this.purchase_utils.launchPurchase(ComprasAndroidActivity.this, skuDetails, this::onPurchaseResult);
        }

        /**
         * A false flag means success: a review trigger is recorded under Compra and the screen
         * closes. On failure a short toast is shown and the list stays open.
         */
        void onPurchaseResult(boolean failed) {
            if (!failed) {
                Utils.setReview(context, "Compra");
                this.activity.finish();
                return;
            }
            Toast.makeText(this.activity, getResources().getString(R.string.compra_fallida), Toast.LENGTH_SHORT).show();
        }
    }
}
