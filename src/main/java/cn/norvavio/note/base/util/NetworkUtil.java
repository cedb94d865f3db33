/*
 * Reports connectivity state and fetches text over HTTP. getNetworkState wraps
 * ConnectivityManager, and the three is...Connected checks treat CONNECTED or CONNECTING as up.
 * isConnectedToNetwork combines them: Wi-Fi when enabled, then mobile, then Ethernet. openStream
 * opens a GET connection with caller headers and 15 s timeouts, and fetchString and readStream
 * pass the stream to readLines, which joins its lines and closes it.
 */
package cn.norvavio.note.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NetworkUtil
{

    /**
     * 网络状态
     *
     * @param networkType {@link ConnectivityManager#TYPE_MOBILE}
     *                    {@link ConnectivityManager#TYPE_WIFI}
     *                    {@link ConnectivityManager#TYPE_ETHERNET}
     * @return 网络状态
     */
    public static NetworkInfo.State getNetworkState( Context context, int networkType )
    {
        try
        {
            // A type with no NetworkInfo and any exception, such as a SecurityException without
            // the permission, both yield null.
            ConnectivityManager
                cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo networkInfo = cm.getNetworkInfo( networkType );
            if ( networkInfo != null )
            {
                return networkInfo.getState();
            }
        }
        catch ( Exception e )
        {
            // ignore
        }
        return null;
    }

    public static String fetchString( String url, HashMap<String, String> headers )
        throws IOException
    {
        // The stream is closed by readLines, so callers of fetchString own nothing afterwards; a
        // read error is thrown, not returned as a partial body.
        StringBuilder stringbuilder = new StringBuilder();
        // Lines are joined with no separator, so a body of the two lines a and b comes back as ab.
        readLines( openStream( url, headers ), stringbuilder );
        return stringbuilder.toString();
    }

    public static InputStream openStream( String url, HashMap<String, String> headers )
        throws IOException
    {
        HttpURLConnection httpurlconnection;
        URL url1 = new URL( url );
        // The protocol is compared in lower case, so HTTPS and https both take this branch.
        if ( url1.getProtocol().toLowerCase().equals( "https" ) )
        {
            HttpsURLConnection
                https = ( HttpsURLConnection ) url1.openConnection();
            // The installed verifier defers to the platform default on each check.
            https.setHostnameVerifier( hostnameVerifier );
            httpurlconnection = https;
        }
        else
        {
            httpurlconnection = ( HttpURLConnection ) url1.openConnection();
        }
        httpurlconnection.setDoInput( true );
        httpurlconnection.setRequestMethod( "GET" );
        // Null headers add nothing; each entry sets one request property, replacing any earlier
        // value for that key.
        if ( headers != null )
        {
            for ( String s1 : headers.keySet() )
            {
                httpurlconnection.setRequestProperty( s1, headers.get( s1 ) );
            }

        }
        // 15000 ms each for connecting and reading; expiry throws SocketTimeoutException to the
        // caller.
        httpurlconnection.setConnectTimeout( 15000 );
        httpurlconnection.setReadTimeout( 15000 );
        // getInputStream sends the request; an error status makes it throw an IOException instead
        // of returning a body. The caller owns the returned stream and must close it.
        return httpurlconnection.getInputStream();
    }

    /**
     * IO errors are printed and swallowed, so the result is whatever was read before the failure,
     * possibly an empty string.
     */
    public static String readStream( InputStream inputstream )
    {
        StringBuilder stringbuilder = new StringBuilder();
        try
        {
            readLines( inputstream, stringbuilder );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        return stringbuilder.toString();
    }

    private static void readLines( InputStream inputstream, StringBuilder stringbuilder )
        throws IOException
    {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader bufferedreader = new BufferedReader( new InputStreamReader( inputstream ) );
        try
        {
            String s;
            while ( ( s = bufferedreader.readLine() ) != null )
            {
                stringbuilder.append( s );
            }
        }
        finally
        {
            // Closes the reader and the raw stream even after a read error; a close failure is
            // printed, not thrown, so it cannot hide the read error.
            try
            {
                bufferedreader.close();
                inputstream.close();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the default verifier on every call, so it follows whichever default is installed at
     * that moment.
     */
    static final HostnameVerifier hostnameVerifier = new HostnameVerifier()
    {
        public boolean verify( String hostname, SSLSession session )
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify( hostname, session );
        }
    };

    /**
     * mobile network connected
     * <p>
     * Note: require {@link android.Manifest.permission#ACCESS_NETWORK_STATE}
     *
     * @return 网络是否连接上
     */
    public static boolean isMobileConnected( Context context )
    {
        NetworkInfo.State state = getNetworkState( context, ConnectivityManager.TYPE_MOBILE );
        // CONNECTING counts as connected; a null state from getNetworkState counts as not
        // connected.
        return ( state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING );
    }

    /**
     * wifi connected
     * <p>
     * Need {@link android.Manifest.permission#ACCESS_NETWORK_STATE} permission
     *
     * @return true: 是wifi; false: 不是wifi
     */
    public static boolean isWifiConnected( Context context )
    {
        NetworkInfo.State mWifi = getNetworkState( context, ConnectivityManager.TYPE_WIFI );
        return ( mWifi == NetworkInfo.State.CONNECTED || mWifi == NetworkInfo.State.CONNECTING );
    }

    public static boolean isEthernetConnected( Context context )
    {
        int type = ConnectivityManager.TYPE_ETHERNET;
        NetworkInfo.State state = getNetworkState( context, type );
        return ( state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING );
    }

    /**
     * 网络是否连接
     * <p>
     * 1. wifi enabled: check wifi connected
     * 2. mobile network connected: true
     * 3. API 13 and above: ethernet connected: true
     * <p>
     * Note: require {@link android.Manifest.permission#ACCESS_NETWORK_STATE}
     *
     * @return true: 网络已连接;
     * false: 网络未连接
     */
    public static boolean isConnectedToNetwork( Context context )
    {
        if ( context == null )
        {
            return false;
        }
        try
        {
            boolean connected = false;
            // Wi-Fi state is consulted only when Wi-Fi is enabled; otherwise connected stays false
            // until the mobile check.
            WifiManager wifi = ( WifiManager ) context.getSystemService( Context.WIFI_SERVICE );
            if ( wifi.isWifiEnabled() )
            {
                connected = isWifiConnected( context );
            }

            // A connected mobile network makes the result true whatever Wi-Fi reported.
            boolean mobileConnected = isMobileConnected( context );
            if ( mobileConnected )
            {
                connected = true;
            }

            // Ethernet is checked only on API 13 and above and only when neither earlier check
            // succeeded.
            if ( Build.VERSION.SDK_INT >= 13 && !connected )
            {
                boolean ethernetConnected = isEthernetConnected( context );
                if ( ethernetConnected )
                {
                    return true;
                }
            }

            return connected;
        }
        catch ( Exception e )
        {
            // Any exception, such as a null WifiManager, ends in false.
            e.printStackTrace();
        }
        return false;
    }

}
