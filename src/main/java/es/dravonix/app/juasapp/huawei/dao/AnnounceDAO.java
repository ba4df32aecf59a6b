package es.dravonix.app.juasapp.huawei.dao;

import es.dravonix.app.juasapp.huawei.data.Announce;
import es.dravonix.app.juasapp.huawei.data.AnnounceHandler;
import es.dravonix.app.juasapp.huawei.data.ParsedAnnounceDataSet;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Loads splash and ticker lists from a remote XML feed into the shared currentAnnounce.
 */
public class AnnounceDAO
{
    public static Announce currentAnnounce;
    protected static int lastErrorCode = 0;

    public static int error()
    {
        lastErrorCode = 0;
        return 0;
    }

    /**
     * Results reach callers only through currentAnnounce. The method returns null on success and
     * on failure alike. It opens a network stream, so it blocks the calling thread.
     */
    public static Announce get(String urlXML)
    {
        lastErrorCode = 0;
        InputStreamReader xmlInput = null;
        try
        {
            URL url = new URL(urlXML);

            // get a new instance of parser
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // AnnounceHandler matches elements by localName, which needs a namespace-aware parser.
            factory.setNamespaceAware(true);

            // get a new instance of SAXParser
            SAXParser parser = factory.newSAXParser();

            XMLReader reader = parser.getXMLReader();

            // do not resolve external entities; not every parser supports these features
            try
            {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException ignored)
            {
            }

            // assign the instance of our class to XMLReader
            AnnounceHandler announceHandler = new AnnounceHandler();
            reader.setContentHandler(announceHandler);

            // No charset is given, so the feed is decoded with the platform default. Because a
            // character stream is handed over, the XML declaration's encoding is not applied.
            xmlInput = new InputStreamReader(url.openStream());

            // for an XML parser it is better to use InputSource of the input streamed document
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(xmlInput);

            // Parse the xml
            reader.parse(inputSource);

            // get the parsed data
            ParsedAnnounceDataSet parsedAnnounce = announceHandler.getParsedData();

            // Prepare the announce
            currentAnnounce = new Announce();

            // Reached only after the parse succeeded. A network or parse failure leaves the
            // previous currentAnnounce as it was.
            currentAnnounce._splashList = parsedAnnounce.getExtractedSplashs();
            currentAnnounce._tickerList = parsedAnnounce.getExtractedTickers();

            return null;
        }
        catch (Exception e)
        {
            lastErrorCode =0;
        }
        finally
        {
            // The network stream is closed whether the parse succeeded or not.
            if (xmlInput != null)
            {
                try
                {
                    xmlInput.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }

        return null;
    }
}
