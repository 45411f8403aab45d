/*
 * Configures and queries two kinds of networked meters over plain HTTP. The branch taken depends
 * on SingletonMirubee's isWiBeeeDevice() flag. Each network call runs request_GET or request_POST
 * on a new thread and joins it at once, so the caller blocks until the reply arrives. The reply
 * passes back through the static field chaine, which every method overwrites, so one request must
 * finish before the next reads it. Scan results are XML read by a pull parser into WifiInformation
 * objects; the other replies are XML turned into org.json objects. Setup on the isWiBeeeDevice()
 * branch is a fixed sequence of GET requests in which each step runs only if the one before it
 * succeeded.
 */
package com.valrolia.ServicesTools;

import android.text.TextUtils;
import android.util.Xml;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.Utils;
import com.valrolia.model.WifiInformation;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WifiConfigurationUtilities
{
    /**
     * Passing a null namespace to XmlPullParser.require means only the event type and tag name are
     * checked.
     */
    private static final String ns = null;

    // The meters' own addresses are the settings mirubee.mirubox.host and mirubee.wibeee.host
    private static String mirubox()
    {
        // Returns only scheme and host, with no trailing slash, so callers append a path that
        // starts with "/"; the host comes from the system property or the default shown.
        return "http://" + System.getProperty( "mirubee.mirubox.host", "192.168.240.1" );
    }

    private static String wibeee()
    {
        return "http://" + System.getProperty( "mirubee.wibeee.host", "192.168.1.150" );
    }

    /**
     * Reads the whole response body of a GET into one buffer, or returns null on any IOException,
     * including a non-2xx status that makes getInputStream throw. The line terminators dropped by
     * readLine are not put back, so a two-line body "a" and "b" comes back as "ab". Callers run
     * this on a worker thread and read the result through chaine.
     */
    private static StringBuffer request_GET(String url, int timeout)
    {
        StringBuffer chaine = new StringBuffer("");
        HttpURLConnection connection = null;
        try
        {
            URL myuRL = new URL(url);
            connection = (HttpURLConnection)myuRL.openConnection();
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // A timeout of 0 or less keeps the connection's default connect timeout. Only the
            // connect phase is bounded; reading the body has no timeout set here.
            if ( timeout > 0 )
            {
                connection.setConnectTimeout( timeout );
            }
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = rd.readLine()) != null)
            {
                chaine.append( line );
            }
        }
        catch (IOException e)
        {
            // null tells the callers that the request failed
            e.printStackTrace();
            chaine = null;
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
        return chaine;
    }

    /**
     * Sends parametres as the request body and returns the reply joined without line breaks, or
     * null on IOException. The body is encoded with the platform default charset by getBytes().
     * getOutputStream already opens the connection, so the later connect() call does not start a
     * second one.
     */
    private static StringBuffer request_POST(String url, String parametres)
    {
        StringBuffer chaine = new StringBuffer("");
        HttpURLConnection connection = null;
        try
        {
            URL myuRL = new URL(url);
            connection = (HttpURLConnection)myuRL.openConnection();
            connection.setRequestProperty("User-Agent", "");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            // The body is written and flushed before getInputStream, because asking for the reply
            // first would send the request with an empty body.
            os.write(parametres.getBytes());
            os.flush();
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = rd.readLine()) != null)
            {
                chaine.append( line );
            }
        }
        catch (IOException e)
        {
            // null tells the callers that the request failed
            e.printStackTrace();
            chaine = null;
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
        return chaine;
    }

    // Response of the last request, shared with the worker threads
    private static StringBuffer chaine = null;

    /**
     * Returns the scanned access points sorted, or null if any request or the parse fails. On the
     * mirubox() path, one GET returns an XML ap_list. On the isWiBeeeDevice() path, a scan must
     * first be started and then confirmed by getAllBss before the results file is fetched. An
     * empty list is possible when the XML parses but holds no entries.
     */
    public ArrayList<WifiInformation> getWifisConfigurationInformation()
    {
        ArrayList<WifiInformation> aps = null;
        if ( !SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() )
        {
            // The request runs on its own thread because Android rejects network calls on the main
            // thread; join() below then makes the call blocking.
            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        chaine = request_GET(mirubox() + "/gainspan/system/prov/ap_list", 0);
                    }
                    catch (Exception e)
                    {
                        chaine = null;
                    }
                }
            };
            Thread thread_x = new Thread(task);
            thread_x.start();
            try
            {
                // join() must return before chaine is read, since the worker thread writes it; an
                // InterruptedException falls into the empty catch and leaves aps as null.
                thread_x.join();
                if ( chaine != null )
                {
                    String response = chaine.toString();
                    InputStream in = new ByteArrayInputStream(response.getBytes());
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    // nextTag() moves the parser onto the root element, which readAPList requires
                    // to be the current START_TAG.
                    parser.nextTag();
                    aps = sortListByRSSI( readAPList( parser ) );
                }
                else
                {
                    aps = null;
                }
            }
            catch (Exception e) { }
        }
        else
        {
            // Both checks look only for "Success" in the reply; if either fails the results file
            // is never fetched and null is returned.
            if ( getFirtsScan() )
            {
                if ( getAllBss() )
                {
                    try
                    {
                        // getAllWifis returns an empty string on failure; parsing that throws, so
                        // the catch sets aps to null.
                        String response = getAllWifis();
                        InputStream in = new ByteArrayInputStream(response.getBytes());
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(in, null);
                        parser.nextTag();
                        aps = sortListByRSSI( readAPList( parser ) );
                    }
                    catch (Exception e)
                    {
                        aps = null;
                    }
                }
            }
        }
        return aps;
    }

    /**
     * Sends the chosen network's credentials to the meter and reports whether every step
     * succeeded. The mirubox() path POSTs an XML network block and, only when the reply is exactly
     * "<status>ok</status>", POSTs a second request that switches the device to client mode. The
     * isWiBeeeDevice() path first reads the device ID, model and MAC into the singleton. It then
     * sets the IP, the network, the password and the server, and resets the device, stopping at
     * the first step that returns false. encripted is passed through to setRedWifi only.
     */
    public static boolean setWifiConfiguration( String ssid, String password, String keyIndex, String authMode, boolean encripted )
    {
        boolean todoCorrecte = false;

        Utils.Escriure( "WIFI_install WifiConfigurationUtilities.setWifiConfiguration.22" );

        if ( !SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() )
        {
            Utils.Escriure( "WIFI_install WifiConfigurationUtilities.setWifiConfiguration.33" );

            // Every value is XML-escaped, so an SSID like "A&B" is sent as "A&amp;B". The value of
            // keyIndex goes into the channel element. The element must stay final to be captured
            // by the anonymous Runnable.
            final String message = "<network>" +
                                        "<client>" +
                                            "<wireless>" +
                                                "<ssid>" + escapeXml( ssid ) + "</ssid>" +
                                                "<password>" + escapeXml( password ) + "</password>" +
                                                "<channel>" + escapeXml( keyIndex ) + "</channel>" +
                                                "<security>" + escapeXml( authMode ) + "</security>" +
                                                "<wepauth></wepauth>" +
                                            "</wireless>" +
                                            "<ip>" +
                                                "<ip_type>dhcp</ip_type>" +
                                            "</ip>" +
                                        "</client>" +
                                    "</network>";

            Runnable task = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        chaine = request_POST(mirubox() + "/gainspan/system/config/network", message );
                    }
                    catch (Exception e)
                    {
                        Utils.Escriure( "WIFI_install WifiConfigurationUtilities.setWifiConfiguration.tot error.1: " + e.toString() );
                        chaine = null;
                    }
                }
            };
            Thread thread_x = new Thread(task);
            thread_x.start();
            try
            {
                thread_x.join();
                if ( chaine != null )
                {
                    String response = chaine.toString();
                    Utils.Escriure( "WIFI_install WifiConfigurationUtilities.setWifiConfiguration.tot ok ??");
                    // The check is an exact string match, so extra text or whitespace in the reply
                    // counts as failure, and client mode is then never set.
                    if ( response.equals("<status>ok</status>") )
                    {
                        todoCorrecte = setWifiClientMode();
                    }
                }
            }
            catch (Exception e)
            {
                Utils.Escriure( "WIFI_install WifiConfigurationUtilities.setWifiConfiguration.tot error.2: " + e.toString() );
                todoCorrecte = false;
            }
        }
        else
        {
            Utils.Escriure( "WIFI_install WifiConfigurationUtilities.setWifiConfiguration.33_B" );
            // getWiBeeeParamenters must run first because setIPLocal builds its URL from the
            // device ID it stores in the singleton.
            if ( getWiBeeeParamenters() )
            {
                // The nested checks keep the order fixed: IP settings, then network and security,
                // then password, then server, and the reset request last after all values are
                // sent.
                todoCorrecte = setIPLocal();
                if ( todoCorrecte )
                {
                    todoCorrecte = setRedWifi( ssid, authMode, password, encripted );
                    if ( todoCorrecte )
                    {
                        todoCorrecte = setPassword( password );
                        if ( todoCorrecte )
                        {
                            todoCorrecte = setHost();
                            if ( todoCorrecte )
                            {
                                todoCorrecte = setResetDevice();
                            }
                        }
                    }
                }
            }
        }

        return todoCorrecte;
    }

    /**
     * TextUtils.htmlEncode replaces <, >, &, ' and " with entities. A null value is returned as
     * null, and string concatenation then writes it as the text "null".
     */
    private static String escapeXml( String value )
    {
        return value == null ? null : TextUtils.htmlEncode( value );
    }

    /**
     * POSTs the client-mode block to the same config endpoint used for the credentials and returns
     * true only for the exact reply "<status>ok</status>". Any failure or interruption returns
     * false.
     */
    public static boolean setWifiClientMode()
    {
        boolean todoCorrecte = false;
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_POST(mirubox() + "/gainspan/system/config/network", "<network><mode>client</mode></network>" );
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = chaine.toString().equals("<status>ok</status>");
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }

    /**
     * Walks the children of the root element and collects one WifiInformation per access-point
     * element, skipping any other element with its whole subtree. The root and entry tag names
     * depend on the device type: "response" and "bss" for isWiBeeeDevice(), otherwise "ap_list"
     * and "ap". The loop ends at the root's END_TAG, so the parser must start on the root
     * START_TAG.
     */
    private ArrayList<WifiInformation> readAPList(XmlPullParser parser ) throws IOException, XmlPullParserException
    {
        ArrayList<WifiInformation> APList = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, ns, SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "response" : "ap_list" );
        while ( parser.next() != XmlPullParser.END_TAG )
        {
            // Text and whitespace between elements are stepped over; only start tags choose
            // between readAP and skip.
            if ( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the access point tag
            if ( name.equals( SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "bss" : "ap" ) )
            {
                WifiInformation AP = readAP(parser);
                APList.add(AP);
            }
            else
            {
                // Ignore what is not what we are searching for
                skip(parser);
            }
        }
        return APList;
    }

    /**
     * Reads one access-point element and fills a WifiInformation from up to four child elements.
     * Children it does not know are skipped. A missing child leaves its field null, and an empty
     * one gives "" through readText. If a child repeats, the later value wins. The loop ends on
     * the entry's own END_TAG because each reader and skip() consumes its element fully.
     */
    private WifiInformation readAP(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "bss" : "ap" );
        // The tag names differ per device type: "name", "privacy" and "strength" for
        // isWiBeeeDevice(), otherwise "ssid", "security" and "rssi"; "channel" is the same for
        // both.
        String ssid = null, channel = null, security = null, RSSI = null;
        while ( parser.next() != XmlPullParser.END_TAG )
        {
            if ( parser.getEventType() != XmlPullParser.START_TAG )
            {
                continue;
            }
            String name = parser.getName();
            if ( name.equals( SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "name" : "ssid" ) )
            {
                ssid = readSSID( parser );
            }
            else
            if ( name.equals( "channel" ) )
            {
                channel = readChannel( parser );
            }
            else
            if ( name.equals( SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "privacy" : "security" ) )
            {
                security = readSecurity( parser );
            }
            else
            if ( name.equals( SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "strength" : "rssi" ) )
            {
                RSSI = readRSSI( parser );
            }
            else
            {
                skip(parser);
            }
        }
        WifiInformation wInfo = new WifiInformation();
        wInfo.setSSID( ssid );
        wInfo.setChannel( channel );
        wInfo.setSecurityType( security );
        wInfo.setRSSI( RSSI );
        return wInfo;
    }

    /**
     * Each field reader checks it is on the expected start tag, reads the text, and checks it
     * ended on the matching end tag. The end-tag ternary is written the other way round but picks
     * the same name as the start check.
     */
    private String readSSID(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "name" : "ssid" );
        String SSID = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, !SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "ssid" : "name" );
        return SSID;
    }

    private String readChannel(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, "channel" );
        String Channel = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "channel" );
        return Channel;
    }

    private String readSecurity(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "privacy" : "security" );
        String Security = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, !SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "security" : "privacy" );
        return Security;
    }

    private String readRSSI(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "strength" : "rssi" );
        String RSSI = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, !SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice() ? "rssi" : "strength" );
        return RSSI;
    }

    /**
     * Returns the element's text and leaves the parser on its END_TAG. For an empty element such
     * as <ssid></ssid> the first next() already lands on the END_TAG, so "" is returned and the
     * caller's END_TAG check still holds.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String tmpText = "";
        if ( parser.next() == XmlPullParser.TEXT )
        {
            tmpText = parser.getText();
            parser.nextTag();
        }
        return tmpText;
    }

    /**
     * Consumes the current element with all its children by counting depth. For <a><b/></a> depth
     * goes 1, then 2 at <b>, 1 at </b> and 0 at </a>, where it stops. It must be called on a
     * START_TAG, otherwise it throws IllegalStateException.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        if ( parser.getEventType() != XmlPullParser.START_TAG )
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while ( depth != 0 )
        {
            switch ( parser.next() )
            {
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
            }
        }
    }

    /**
     * Sorts the list in place using WifiInformation's own compareTo and returns the same list
     * object.
     */
    private ArrayList<WifiInformation> sortListByRSSI( ArrayList<WifiInformation> list )
    {
        Collections.sort(list);
        return list;
    }

    /**
     * Reads the device ID from devices.xml and then fetches that device's model and MAC. All three
     * are stored in the singleton only when each is non-empty. Returns false on any failed
     * request, parse error or empty value.
     */
    public static boolean getWiBeeeParamenters()
    {
        boolean todoCorrecte = false;
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(wibeee() + "/services/user/devices.xml", 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                // The reply is copied into a String before getModelDevice and getMacDevice run,
                // because each of them overwrites chaine with its own reply.
                String response = chaine.toString();
                try
                {
                    JSONObject json = org.json.XML.toJSONObject(response);
                    // If the XML has no devices element, resultJSON is null; the resulting
                    // exception is caught by the outer catch and false is returned.
                    JSONObject resultJSON = json.optJSONObject("devices");
                    String ID = resultJSON.optString("id");
                    String model = getModelDevice( ID );
                    String mac = getMacDevice( ID );
                    if ( model != null && !model.equals( "" ) && ID != null && !ID.equals( "" ) && mac != null && !mac.equals( "" ) )
                    {
                        SingletonMirubee.getInstance().setDeviceIDWiBeee( ID );
                        SingletonMirubee.getInstance().setDeviceModelWiBeee( model );
                        // Colons are removed before storing, so "AA:BB:CC:DD:EE:FF" is stored as
                        // "AABBCCDDEEFF".
                        SingletonMirubee.getInstance().setDeviceMacWiBeee( mac.replace(":", "") );
                        todoCorrecte = true;
                    }
                }
                catch ( JSONException e )
                {
                    todoCorrecte = false;
                }
            }
        }
        catch ( Exception e ) { }
        return todoCorrecte;
    }
    /**
     * Reads the variable ID_Device + ".model" from values.xml and returns its value element as
     * text. Returns "" when the request fails, the value key is absent, or the JSON cannot be
     * built; a missing values or variable element ends in the outer catch, which also gives "".
     */
    private static String getModelDevice( String ID_Device )
    {
        String data = "";
        final String urlString = wibeee() + "/services/user/values.xml?var=" + ID_Device + ".model";
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                String response = chaine.toString();
                try
                {
                    JSONObject json = org.json.XML.toJSONObject(response);
                    JSONObject resultJSON = json.optJSONObject("values");
                    JSONObject variableList = resultJSON.optJSONObject("variable");
                    data = variableList.optString("value");
                }
                catch ( JSONException e )
                {
                    data = "";
                }
            }
        }
        catch ( Exception e ) { }
        return data;
    }
    /**
     * Works like getModelDevice but reads the ".macAddr" variable, with the same "" result on any
     * failure.
     */
    private static String getMacDevice( String ID_Device )
    {
        String data = "";
        final String urlString = wibeee() + "/services/user/values.xml?var=" + ID_Device + ".macAddr";
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                String response = chaine.toString();
                try
                {
                    JSONObject json = org.json.XML.toJSONObject(response);
                    JSONObject resultJSON = json.optJSONObject("values");
                    JSONObject variableList = resultJSON.optJSONObject("variable");
                    data = variableList.optString("value");
                }
                catch ( JSONException e )
                {
                    data = "";
                }
            }
        }
        catch ( Exception e ) { }
        return data;
    }

    /**
     * Calls scan.cgi with a 2000 ms connect timeout and returns true only when the reply contains
     * "Success". An unreachable host returns false.
     */
    public static boolean getisConnectedWibee()
    {
        boolean todoCorrecte = false;
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(wibeee() + "/scan.cgi", 2000);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = chaine.toString().contains("Success");
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }
    /**
     * Asks the device to start a scan with scan=1; success is judged only by "Success" appearing
     * anywhere in the reply.
     */
    private static boolean getFirtsScan()
    {
        boolean todoCorrecte = false;
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(wibeee() + "/scan.cgi?scan=1", 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = chaine.toString().contains("Success");
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }
    /**
     * Polls scan.cgi?getAllBss; getWifisConfigurationInformation fetches the results file only
     * after this returns true.
     */
    private static boolean getAllBss()
    {
        boolean todoCorrecte = false;
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(wibeee() + "/scan.cgi?getAllBss", 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = chaine.toString().contains("Success");
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }
    /**
     * Returns the raw XML of scanallresults.xml, or "" if the request failed or the wait was
     * interrupted.
     */
    private static String getAllWifis()
    {
        String tmpData = "";
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(wibeee() + "/scanallresults.xml", 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                tmpData = chaine.toString();
            }
        }
        catch (Exception e) { }
        return tmpData;
    }
    /**
     * Sends the IP settings for the device ID stored by getWiBeeeParamenters; the fixed parameter
     * values are sent unchanged. Success means only that some reply body was read: its content is
     * not checked.
     */
    public static boolean setIPLocal()
    {
        boolean todoCorrecte = false;
        final String urlString = wibeee() + "/config_value?name=" + SingletonMirubee.getInstance().getDeviceIDWiBeee() + "&dhcp=true&ip=c0a80196&gw=c0a80101&subnet=ffff0000";
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = true;
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }
    /**
     * Sets the network SSID and security code on the device. The SSID is URL-encoded, so "My Net"
     * becomes "My+Net". When Encripted is true, ScanType is mapped through getSecurityParameter;
     * otherwise it is sent as given. Like the other set calls, any reply counts as success.
     */
    public static boolean setRedWifi( String Ssid, String ScanType, String PassWord, boolean Encripted )
    {
        boolean todoCorrecte = false;
        // If UTF-8 were unsupported the empty catch would leave the raw SSID in place; a null SSID
        // is sent as the text "null".
        String encodedSsid = Ssid;
        if ( Ssid != null )
        {
            try
            {
                encodedSsid = URLEncoder.encode( Ssid, "UTF-8" );
            }
            catch (UnsupportedEncodingException e) { }
        }
        // getSecurityParameter runs here on the caller's thread and outside any try, so its
        // NumberFormatException for a non-numeric ScanType reaches the caller of setRedWifi.
        final String urlString = wibeee() + "/config_value?ssid=" + encodedSsid + "&security=" + ( Encripted ? getSecurityParameter( ScanType, PassWord ) : ScanType ) + "&typekey=2";
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = true;
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }
    /**
     * Sends the URL-encoded password and returns true if any reply is read. A null or empty
     * password sends nothing and returns true, so an open network does not break the setup chain.
     */
    public static boolean setPassword( String Password )
    {
        boolean todoCorrecte = false;
        if ( Password == null || Password.equals("") )
        {
            return true;
        }
        // The unencoded URL is built first as a fallback, used only if the UTF-8 encoding step
        // throws.
        String urlString = wibeee() + "/config_value?pass=" + Password;
        try
        {
            urlString = wibeee() + "/config_value?pass=" + URLEncoder.encode( Password, "UTF-8" );
        }
        catch (UnsupportedEncodingException e) { }
        // The final copy is needed because the anonymous Runnable can only capture effectively
        // final locals, and urlString is reassigned above.
        final String UrlString_ = urlString;
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(UrlString_, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = true;
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }
    /**
     * Sends the fixed server host and port parameters exactly as written; any reply counts as
     * success.
     */
    public static boolean setHost()
    {
        boolean todoCorrecte = false;
        final String urlString = wibeee() + "/configura_server?URLServidor=" + "data-server.example" + "&portServidor=" + "1f90";
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = true;
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }
    /**
     * Sends reset=true; in setWifiConfiguration this is the last step, after all values have been
     * written.
     */
    public static boolean setResetDevice()
    {
        boolean todoCorrecte = false;
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(wibeee() + "/config_value?reset=true", 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_x = new Thread(task);
        thread_x.start();
        try
        {
            thread_x.join();
            if ( chaine != null )
            {
                todoCorrecte = true;
            }
        }
        catch (Exception e) { }
        return todoCorrecte;
    }

    /**
     * Reads the device ID from devices.xml at the given IP with a 1000 ms connect timeout. Returns
     * null on a failed request, an interrupted wait, or a JSON error. If the devices element is
     * missing, the exception is caught below and null is returned. optString gives "" when the
     * element has no id.
     */
    public static String getMiruboxTriIdDevice( String tmpIP )
    {
        final String urlString = "http://" + tmpIP + "/services/user/devices.xml";
        Runnable hiloRun = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 1000);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_paso1 = new Thread(hiloRun);
        thread_paso1.start();
        try
        {
            thread_paso1.join();
            if ( chaine != null )
            {
                String response = chaine.toString();
                try
                {
                    JSONObject json = org.json.XML.toJSONObject(response);
                    JSONObject resultJSON = json.optJSONObject("devices");
                    return resultJSON.optString("id");
                }
                catch ( JSONException e )
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Writes the phase order "123" when ascending, otherwise "132". After any reply, it reads the
     * value back through validateMiruboxTriPhaseSequence. The result is true only if the device
     * then reports the requested order. IdDevice is used only for that read-back.
     */
    public static boolean setMiruboxTriPhaseSequence( String tmpIP, boolean ascending, String IdDevice )
    {
        final String urlString = "http://" + tmpIP + "/config_value?phases_sequence=" + ( ascending ? "123" : "132" );
        Runnable hiloRun = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_paso1 = new Thread(hiloRun);
        thread_paso1.start();
        try
        {
            thread_paso1.join();
            if ( chaine != null )
            {
                return validateMiruboxTriPhaseSequence( tmpIP, ascending, IdDevice );
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Reads IdDevice + ".phasesSequence" and compares it case-insensitively with "123" or "132". A
     * missing value gives "" from optString, which never matches, so the result is false.
     */
    public static boolean validateMiruboxTriPhaseSequence( String tmpIP, boolean ascending, String IdDevice )
    {
        final String urlString = "http://" + tmpIP + "/services/user/values.xml?var=" + IdDevice + ".phasesSequence";
        Runnable hiloRun = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_paso1 = new Thread(hiloRun);
        thread_paso1.start();
        try
        {
            thread_paso1.join();
            if ( chaine != null )
            {
                String response = chaine.toString();
                try
                {
                    JSONObject json = org.json.XML.toJSONObject(response);
                    JSONObject resultJSON = json.optJSONObject("values");
                    JSONObject variableList = resultJSON.optJSONObject("variable");
                    String data = variableList.optString("value");
                    return data.equalsIgnoreCase( ascending ? "123" : "132" );
                }
                catch ( JSONException e )
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }
    /**
     * Returns the text of the ".pact" variable for IdDevice, "" when the variable has no value, or
     * null when the request, the parse or a lookup fails.
     */
    public static String getMiruboxTriRealTime( String tmpIP, String IdDevice )
    {
        final String urlString = "http://" + tmpIP + "/services/user/values.xml?var=" + IdDevice + ".pact";
        Runnable hiloRun = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 0);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_paso1 = new Thread(hiloRun);
        thread_paso1.start();
        try
        {
            thread_paso1.join();
            if ( chaine != null )
            {
                String response = chaine.toString();
                try
                {
                    JSONObject json = org.json.XML.toJSONObject(response);
                    JSONObject resultJSON = json.optJSONObject("values");
                    JSONObject variableList = resultJSON.optJSONObject("variable");
                    return variableList.optString("value");
                }
                catch ( JSONException e )
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
    /**
     * Reads all variables of id WIBEEE with a 5000 ms connect timeout and collects the ssid,
     * securKey and keyEnc values in the order they appear. It returns a list only when exactly
     * three were found, and an empty list otherwise. If several variables match and the count is
     * not three, or there are fewer, the result is empty.
     */
    public static ArrayList<String> getCurrentWifiConfiguration(String tmpIP)
    {
        ArrayList<String> tmpData = new ArrayList<>();

        final String urlString = "http://" + tmpIP + "/services/user/values.xml?id=WIBEEE";
        Runnable hiloRun = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    chaine = request_GET(urlString, 5000);
                }
                catch (Exception e)
                {
                    chaine = null;
                }
            }
        };
        Thread thread_paso1 = new Thread(hiloRun);
        thread_paso1.start();
        try
        {
            thread_paso1.join();
            if ( chaine != null )
            {
                String response = chaine.toString();
                try
                {
                    JSONObject json = org.json.XML.toJSONObject(response);
                    JSONObject resultJSON = json.optJSONObject("values");
                    if ( resultJSON != null )
                    {
                        // optJSONArray returns null when "variable" is a single object rather than
                        // an array, and then nothing is collected, so an empty list is returned.
                        JSONArray dataResultJSON = resultJSON.optJSONArray("variable");
                        if ( dataResultJSON != null )
                        {
                            for ( int i = 0; i < dataResultJSON.length(); i++ )
                            {
                                JSONObject formDetail = dataResultJSON.optJSONObject(i);
                                if ( formDetail != null )
                                {
                                    // Each variable is expected to hold id and value as objects
                                    // whose "text" field carries the string. If id is missing, the
                                    // null dereference is caught by the outer catch, which returns
                                    // whatever was collected so far.
                                    if ( formDetail.optJSONObject("id").optString("text").equalsIgnoreCase("ssid") )
                                    {
                                        tmpData.add( formDetail.optJSONObject("value").optString("text") );
                                    }
                                    else if ( formDetail.optJSONObject("id").optString("text").equalsIgnoreCase("securKey") )
                                    {
                                        tmpData.add( formDetail.optJSONObject("value").optString("text") );
                                    }
                                    else if ( formDetail.optJSONObject("id").optString("text").equalsIgnoreCase("keyEnc") )
                                    {
                                        // Security value 4 is reported as 5
                                        String Security = formDetail.optJSONObject("value").optString("text");
                                        if ( Security.equalsIgnoreCase("4") )
                                        {
                                            Security = "5";
                                        }
                                        tmpData.add( Security );
                                    }
                                }
                            }
                        }
                    }

                    // Exactly three entries means all three fields were found; any other count
                    // returns a new empty list, so callers can test isEmpty().
                    if ( tmpData.size() == 3 )
                    {
                        return tmpData;
                    }
                    else
                    {
                        return new ArrayList<>();
                    }
                }
                catch ( JSONException e )
                {
                    // On a JSON error the partly filled list is returned as is, not the empty list
                    // used for a wrong count.
                    return tmpData;
                }
            }
        }
        catch (Exception e) { }

        // A null reply or an interrupted wait reaches this line with the list still empty.
        return tmpData;
    }

    // Maps the scanned security type to the security code expected by the WiBeee device
    private static String getSecurityParameter( String SecurityType, String Password )
    {
        // SecurityType must be a decimal integer, or parseInt throws NumberFormatException.
        // Example: "0" gives "0", "6" gives "3", "11" gives "5".
        int SecuType = Integer.parseInt(SecurityType);
        if ( SecuType == 0 )
        {
            return "0";
        }
        else if ( SecuType >= 5 && SecuType <= 7 )
        {
            return "3";
        }
        else if ( SecuType >= 9 && SecuType <= 13 )
        {
            return "5";
        }
        else if ( Password.length() <= 10 )
        {
            return "1";
        }
        else
        {
            return "2";
        }
    }
}
