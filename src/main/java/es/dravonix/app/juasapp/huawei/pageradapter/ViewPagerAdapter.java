package es.dravonix.app.juasapp.huawei.pageradapter;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.dravonix.app.juasapp.huawei.fragments.ExamplesFragment;
import es.dravonix.app.juasapp.huawei.fragments.ListFragment;
import es.dravonix.app.juasapp.huawei.fragments.MyJokesFragment;

/**
 * Supplies one fragment per tab; the constructor flags are handed unchanged to each fragment it
 * creates, so they are fixed for the adapter's life.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    TextView creditText;

    Context context;

    int numbOfTabs;
    private final boolean isAdmob;
    private final boolean rec_local;
    private final boolean join;
    private final boolean has_promo;
    private final boolean showContestador;
    private final boolean showLegal;

    CharSequence Titles[];

    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[],
                            int numbOfTabs, Context context, TextView creditText,
                            boolean isAdmob, boolean rec_local, boolean join, boolean has_promo,
                            boolean showContestador, boolean showLegal) {

        super(fm);

        this.Titles = mTitles;
        this.numbOfTabs = numbOfTabs;
        this.context = context;
        this.creditText = creditText;
        this.isAdmob = isAdmob;
        this.rec_local = rec_local;
        this.join = join;
        this.has_promo = has_promo;
        this.showContestador = showContestador;
        this.showLegal = showLegal;

    }

    // This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position) {

        // Only positions 0 and 1 are matched explicitly; every other position, including any past
        // 2, gets a new MyJokesFragment, so a getCount above 3 repeats that tab.
        if (position == 0) // if the position is 0 we are returning the First tab
        {
            ListFragment tab1 = ListFragment.newInstance(creditText,isAdmob,join,rec_local,
                    has_promo);
            return tab1;
        } else if (position == 1)  // if the position is 1 we are returning the second tab
        {
            ExamplesFragment tab2 = ExamplesFragment.newInstance(creditText,isAdmob,join,rec_local,
                    has_promo);
            return tab2;
        } else {
            // Unlike the first two tabs, rec_local is passed before join here, and the promo flag
            // is replaced by the two visibility flags.
            MyJokesFragment tab3 = MyJokesFragment.newInstance(creditText,isAdmob,rec_local,join,
                    showContestador, showLegal);
            return tab3;
        }

    }

    // This method return the titles for the Tabs in the Tab Strip

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles must have at least getCount entries, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        return Titles[position];
    }

    // This method return the Number of tabs for the tabs Strip

    @Override
    public int getCount() {
        return numbOfTabs;
    }
}
