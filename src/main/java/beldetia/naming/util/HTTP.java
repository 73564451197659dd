/*
 * Fetches the body of a URL as a string, in two independent ways. readURLApache makes one GET
 * through Apache HttpClient with the product user agent placed before the client's own. The
 * readURL overloads go through URLConnection, switch off automatic redirects and follow them by
 * hand, carrying the referer along and passing Set-Cookie values on as a Cookie header. Both paths
 * accept only status 200 and report every failure as IOException, logging the URL, response and
 * body at increasing detail levels.
 */
package beldetia.naming.util;

import beldetia.marvin.version.VersionInfo;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HTTP {

	private static final String beldetiaUserAgent = "BeldeTia-Marvin/" + VersionInfo.MARVIN_VERSION;
	private static final Logger log = LoggingUtil.getLogger(HTTP.class);
	
	/**
	 * @param url the URL to retrieve
	 * @return the contents of the target located at the given URL. 
	 * @throws IOException
	 */
	public static String readURLApache(String url) throws IOException {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet request;
			try {
				// A malformed URI raises IllegalArgumentException here, rewrapped so callers only
				// handle IOException.
				request = new HttpGet(url);
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			setUserAgent(httpclient);
			if(log.isLoggable(Level.FINE)){
				log.fine("Retrieving " + url);
			}
			HttpResponse response = httpclient.execute(request);
			if(log.isLoggable(Level.FINER)){
				log.finer("Response from " + url + " is " + response);
			}
			// Any status other than 200 fails, with the whole response in the message.
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + "\nreturned response\n" + response);
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try {
					String respString = EntityUtils.toString(entity);
					if(log.isLoggable(Level.FINEST)){
						log.finest("Body for " + url + ":\n" + respString);
					}
					return respString;
				} catch (ParseException e) {
					throw new IOException(e);
				}
			} else {
				throw new IOException(url + "\nreturned response\n" + response + "\nwhich contains no entity");
			}

	}

	private static void setUserAgent(HttpClient httpclient) {
		// Keeps any agent already configured, appending it after the product token with a space.
		String existingUserAgent = HttpProtocolParams.getUserAgent(httpclient.getParams());
		String userAgent = beldetiaUserAgent;
		if(existingUserAgent != null){
			userAgent += " " + existingUserAgent;
		}
		HttpProtocolParams.setUserAgent(httpclient.getParams(), userAgent);
	}

	public static String readURL(String url) throws IOException {
		return readURL(url, null);
	}
	
	public static String readURL(String url, String referer) throws IOException {
		// A limit of 10 follows up to ten redirects; a redirect received when the count has
		// reached zero throws.
		return readURL(url, referer, null, 10);
	}
	
	/**
	 * @param url
	 * @param referer
	 * @return the contents of the target located at the given URL, using the indicated referer field in the HTTP request.
	 * The loop breaker lets the function to follow only a certain number of redirections to prevent infinite cycles.
	 * @throws IOException
	 */
	private static String readURL(String url, String referer, String cookies, int loopBreaker) throws IOException {
		// A malformed URL string throws MalformedURLException, which is an IOException.
		return readURL(new URL(url), referer, cookies, loopBreaker);
	}

	/**
	 * Returns the response from the indicated URL object, following redirections
	 * and collecting the cookies they set.
	 * @throws IOException
	 */
	private static String readURL(URL theurl, String referer, String cookies, int loopBreaker) throws IOException {
		URLConnection connection = theurl.openConnection();
		if(referer != null){
			connection.setRequestProperty("REFERER", referer);
		}
		connection.setRequestProperty("User-Agent", beldetiaUserAgent);
		if(cookies != null){
			if(log.isLoggable(Level.FINER)){
				log.finer("Sending cookies");
			}
			connection.setRequestProperty("Cookie", cookies);
		}
		// Non-HTTP connections skip status handling and are read directly.
		if(connection instanceof HttpURLConnection){
			HttpURLConnection httpconn = (HttpURLConnection)connection;
			// Redirects are followed manually so cookies can be collected and hops counted.
			httpconn.setInstanceFollowRedirects(false);
			int responseCode = httpconn.getResponseCode();
			Level logLevel;
			// 200 logs at FINER, 404 and redirects at FINE, and every other code at WARNING.
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				logLevel = Level.FINER;
				break;

			case HttpURLConnection.HTTP_NOT_FOUND:
				logLevel = Level.FINE;
				break;
				
			default:
				logLevel = Level.WARNING;
				break;
			}
			if(isRedirection(responseCode)){
				logLevel = Level.FINE;
			}
			if(log.isLoggable(logLevel)){
				String msg = httpconn.getResponseMessage();
				log.log(logLevel, "Response from " + theurl + " is " + responseCode + ": " + msg);
			}
			if(isRedirection(responseCode)){
				if(loopBreaker == 0){
					throw new IOException("Redirection loop detected at " + theurl);
				}
				// Resolves Location against the connection's current URL, so relative targets
				// work.
				URL url = new URL(connection.getURL(), connection.getHeaderField("Location"));
				List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
				if(setCookies != null){
					for(String cookie: setCookies){
						cookies = extendCookies(cookies, cookie);
					}
				}
				// The original referer is sent again on each hop.
				return readURL(url, referer, cookies, loopBreaker - 1);
			}
			// Reached with any non-200, non-redirect code, including 404.
			if(responseCode != HttpURLConnection.HTTP_OK){
				throw new IOException("Response from " + theurl + " is " + responseCode + ": " + httpconn.getResponseMessage());
			}
		}
		// Decodes with the platform default charset; readLine strips line endings, and each line
		// gets a single newline, so the result always ends with one.
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		StringBuilder retval = new StringBuilder();
		String inputLine;
		while ((inputLine = in.readLine()) != null){
			retval.append(inputLine).append('\n');
		}
		String respString = retval.toString();
		if(log.isLoggable(Level.FINEST)){
			log.finest("Body for " + theurl + ":\n" + respString);
		}
		return respString;
	}

	private static String extendCookies(String cookies, String newcookie) {
		if(newcookie == null){
			return cookies;
		}
		if(log.isLoggable(Level.FINER)){
			log.finer("Received Set-Cookie");
		}
		// Keeps only the name=value part before the first semicolon, e.g. cookies a=1 and new
		// cookie b=2; Path=/ give a=1;b=2.
		int ind = newcookie.indexOf(';');
		if(ind != -1){
			newcookie = newcookie.substring(0,ind);
		}
		if(cookies == null){
			return newcookie;
		}
		cookies += ";" + newcookie;
		return cookies;
	}

	/**
	 * Checks whether the given response code is actually a redirection to another page. 
	 * 
	 * @param responseCode the HTTP response code to be checked.
	 * 
	 * @return true, if the response is a URL redirect, else false.
	 */
	private static boolean isRedirection(int responseCode){
		// True for 300, 301, 302, 303, 305 and 307; every other code gives false.
		switch(responseCode){
		case HttpURLConnection.HTTP_MOVED_PERM:
		case HttpURLConnection.HTTP_MOVED_TEMP:
			// 303
		case HttpURLConnection.HTTP_SEE_OTHER:
			// 305 redirect via proxy
		case HttpURLConnection.HTTP_USE_PROXY:
			// 307
		case 307:
			// 300
		case HttpURLConnection.HTTP_MULT_CHOICE:
			return true;
		default:
			return false;
		}
	}
}
