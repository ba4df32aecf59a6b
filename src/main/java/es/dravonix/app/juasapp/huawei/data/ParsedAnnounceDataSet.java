/*
 * Collects the tickers and splashes that AnnounceHandler extracts. Each setExtracted call appends,
 * the getters return the live lists, and the package-private constructor limits creation to this
 * package.
 */
package es.dravonix.app.juasapp.huawei.data;

import java.util.ArrayList;

public class ParsedAnnounceDataSet {
    private ArrayList<Ticker> tickerList = new ArrayList<>();
    private ArrayList<Splash> splashList = new ArrayList<>();

    ParsedAnnounceDataSet() {
    }

    public ArrayList<Ticker> getExtractedTickers(){
        return this.tickerList;
    }

    public void setExtractedTicker(Ticker item){
        this.tickerList.add(item);
    }

    public ArrayList<Splash> getExtractedSplashs(){
        return this.splashList;
    }

    public void setExtractedSplash(Splash item){
        this.splashList.add(item);
    }
}
