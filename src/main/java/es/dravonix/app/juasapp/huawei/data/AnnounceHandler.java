/*
 * Parses announcement XML with SAX into a ParsedAnnounceDataSet of Ticker and Splash objects.
 * startElement sets a boolean flag for each tag it knows and creates a new Ticker or Splash when a
 * ticker or promo opens. characters appends text to whichever field the current flags select.
 * endElement clears the flag and, when a ticker or promo closes, adds the object being built to
 * the data set. startDocument starts a fresh data set, so getParsedData returns the latest parse's
 * result once it ends; because the flags are instance state, one handler suits one parse at a
 * time.
 */
package es.dravonix.app.juasapp.huawei.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnnounceHandler extends DefaultHandler {
    private boolean in_outertag = false;
    private boolean in_innertag = false;
    private boolean in_AnnounceList = false;
    private boolean in_tickers = false;
    private boolean in_ticker = false;
    /**
     * Field flags such as in_StartDate are shared by tickers and promos; characters uses
     * in_tickers or in_promos to decide which object receives the text.
     */
    private boolean in_StartDate = false;
    private boolean in_EndDate = false;
    private boolean in_data = false;
    private boolean in_text_ES = false;
    private boolean in_text_EN = false;
    private boolean in_promos = false;
    private boolean in_promo = false;
    private boolean in_url_ES = false;
    private boolean in_url_IT = false;
    private boolean in_url_FR = false;
    private boolean in_url_EN = false;
    private boolean in_width = false;
    private boolean in_height = false;
    /**
     * The Ticker and Splash being filled; a new one is created on each opening ticker or promo
     * tag.
     */
    private Ticker ticker;
    private Splash splash;
    /**
     * Replaced in startDocument; the instance created here is only what getParsedData returns
     * before any parse starts.
     */
    private ParsedAnnounceDataSet myParsedAnnounceDataSet = new ParsedAnnounceDataSet();

    public AnnounceHandler() {
    }

    /**
     * Returns the live data set, not a copy; a later parse on this handler replaces it with a new
     * one.
     */
    public ParsedAnnounceDataSet getParsedData() {
        return this.myParsedAnnounceDataSet;
    }

    @Override
    public void startDocument() throws SAXException {
        // Starting a new document discards the previous result, so the handler can be reused for
        // successive parses.
        this.myParsedAnnounceDataSet = new ParsedAnnounceDataSet();
    }

    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }

    /** Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Tags are matched by localName, which SAX fills only when the parser is namespace-aware;
        // otherwise it is empty and no branch matches. Unknown tags are ignored.
        if (localName.equals("outertag")) {
            this.in_outertag = true;
        }else if (localName.equals("innertag")) {
            this.in_innertag = true;
        }else if (localName.equals("AnnounceList")) {
            this.in_AnnounceList = true;
        }else if (localName.equals("tickers")) {
            this.in_tickers = true;
        }else if (localName.equals("promos")) {
            this.in_promos = true;
        }else if (localName.equals("ticker")) {
            this.ticker = new Ticker();
            this.in_ticker = true;
            // If the id attribute is absent, getValue returns null and _id stays null.
            this.ticker._id = atts.getValue("id");
        }else if (localName.equals("promo")) {
            this.in_promo = true;
            this.splash = new Splash();
            this.splash._id = atts.getValue("id");
        }else if (localName.equals("StartDate")) {
            this.in_StartDate = true;
        }else if (localName.equals("EndDate")) {
            this.in_EndDate = true;
        }else if (localName.equals("data")) {
            this.in_data = true;
        }else if (localName.equals("text_ES")) {
            this.in_text_ES = true;
        }else if (localName.equals("text_EN")) {
            this.in_text_EN = true;
        }else if (localName.equals("url_ES")) {
            this.in_url_ES = true;
        }else if (localName.equals("url_IT")) {
            this.in_url_IT = true;
        }else if (localName.equals("url_FR")) {
            this.in_url_FR = true;
        }else if (localName.equals("url_EN")) {
            this.in_url_EN = true;
        }else if (localName.equals("width")) {
            this.in_width = true;
        }else if (localName.equals("height")) {
            this.in_height = true;
        }
    }

    /** Gets be called on closing tags like:
     * </tag>
     * @throws SAXException
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("outertag")) {
            this.in_outertag = false;
        }else if (localName.equals("innertag")) {
            this.in_innertag = false;
        }else if (localName.equals("AnnounceList")) {
            this.in_AnnounceList = false;
        }else if (localName.equals("tickers")) {
            this.in_tickers = false;
        }else if (localName.equals("ticker")) {
            this.in_ticker = false;
            // A ticker is added only when its closing tag arrives, after characters has filled its
            // fields.
            this.myParsedAnnounceDataSet.setExtractedTicker(this.ticker);
        }else if (localName.equals("promos")) {
            this.in_promos = false;
        }else if (localName.equals("promo")) {
            this.in_promo = false;
            // The Splash is likewise added on close, so the list keeps document order.
            this.myParsedAnnounceDataSet.setExtractedSplash(this.splash);
        }else if (localName.equals("StartDate")) {
            this.in_StartDate = false;
        }else if (localName.equals("EndDate")) {
            this.in_EndDate = false;
        }else if (localName.equals("data")) {
            this.in_data = false;
        }else if (localName.equals("text_ES")) {
            this.in_text_ES = false;
        }else if (localName.equals("text_EN")) {
            this.in_text_EN = false;
        }else if (localName.equals("url_ES")) {
            this.in_url_ES = false;
        }else if (localName.equals("url_IT")) {
            this.in_url_IT = false;
        }else if (localName.equals("url_FR")) {
            this.in_url_FR = false;
        }else if (localName.equals("url_EN")) {
            this.in_url_EN = false;
        }else if (localName.equals("width")) {
            this.in_width = false;
        }else if (localName.equals("height")) {
            this.in_height = false;
        }
    }

    /** An element's text may come in several calls (an entity such as &amp;amp; or a buffer end
     * splits it), so each call adds its part to what the field already holds. */
    private static String join(String before, char[] ch, int start, int length) {
        return before == null ? new String(ch, start, length) : before + new String(ch, start, length);
    }

    /** Gets be called on the following structure:
     * <tag>characters[]</tag> */
    @Override
    public void characters(char[] ch, int start, int length) {
        // The tickers check comes first, so while in_tickers is set, text never reaches a splash
        // even if promo flags are also set. Within one object, the first matching field flag wins,
        // in the order shown.
        if (this.in_tickers) {
            if (this.in_ticker) {
                // Text inside tickers, ticker and StartDate arrives with all three flags set and
                // is appended to ticker._StartDate; text directly inside a ticker matches no field
                // flag and is dropped.
                if (this.in_StartDate) {
                    this.ticker._StartDate = join(this.ticker._StartDate, ch, start, length);
                } else if (this.in_EndDate) {
                    this.ticker._EndDate = join(this.ticker._EndDate, ch, start, length);
                } else if (this.in_data) {
                    this.ticker._data = join(this.ticker._data, ch, start, length);
                } else if (this.in_text_ES) {
                    this.ticker._text_ES = join(this.ticker._text_ES, ch, start, length);
                } else if (this.in_text_EN) {
                    this.ticker._text_EN = join(this.ticker._text_EN, ch, start, length);
                }
            }
        } else if (this.in_promos) {
            // Promos take the ticker fields plus per-language URLs and a numeric width and height.
            if (this.in_promo) {
                if (this.in_StartDate) {
                    this.splash._StartDate = join(this.splash._StartDate, ch, start, length);
                } else if (this.in_EndDate) {
                    this.splash._EndDate = join(this.splash._EndDate, ch, start, length);
                } else if (this.in_data) {
                    this.splash._data = join(this.splash._data, ch, start, length);
                } else if (this.in_text_ES) {
                    this.splash._text_ES = join(this.splash._text_ES, ch, start, length);
                } else if (this.in_text_EN) {
                    this.splash._text_EN = join(this.splash._text_EN, ch, start, length);
                } else if (this.in_url_ES) {
                    this.splash._url_ES = join(this.splash._url_ES, ch, start, length);
                } else if (this.in_url_IT) {
                    this.splash._url_IT = join(this.splash._url_IT, ch, start, length);
                } else if (this.in_url_FR) {
                    this.splash._url_FR = join(this.splash._url_FR, ch, start, length);
                } else if (this.in_url_EN) {
                    this.splash._url_EN = join(this.splash._url_EN, ch, start, length);
                } else if (this.in_width) {
                    // Non-numeric width or height text throws NumberFormatException out of the
                    // parse. Digits split over several calls are read as one number.
                    this.splash._width = Integer.parseInt(join(this.splash._width == null ? null : this.splash._width.toString(), ch, start, length));
                } else if (this.in_height) {
                    // Height builds up the same way as width: "4" then "80" gives 4, then
                    // Integer.parseInt("4" + "80") = 480.
                    this.splash._height = Integer.parseInt(join(this.splash._height == null ? null : this.splash._height.toString(), ch, start, length));
                }
            }
        }
    }
}
