/*
 * Holds a list of tickers and a list of splashes, both starting empty.
 */
package es.dravonix.app.juasapp.huawei.data;

import java.util.ArrayList;

public class Announce {
    public static final String TAG = "Announce";
    public ArrayList<Ticker> _tickerList = new ArrayList<>();
    public ArrayList<Splash> _splashList = new ArrayList<>();
}
