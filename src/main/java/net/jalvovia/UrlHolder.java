/*
 * Keeps a url string and finds or replaces its host with a regex matching the first run of
 * word-or-hyphen labels joined by dots. Subclasses read and write url directly.
 */
package net.jalvovia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UrlHolder {

	private final static Pattern hostPattern = Pattern.compile("(?<=//|)((\\w|-)+\\.)+\\w+");
	
	protected String url;
	
	
	public static String replaceHost(String url, String newhost){
		
		// Replaces only the first match; newhost is a regex replacement string, so $ and backslash
		// in it are special.
		return hostPattern.matcher(url).replaceFirst(newhost);
	}
	  
	/**
	 * Returns an empty string for null or empty input or when nothing matches.
	 */
	public static String extractHost(String url) {
		String host = "";
		if ( url != null && !url.isEmpty()) {

			Matcher matcher = hostPattern.matcher(url);
			if(matcher.find()){
				host = matcher.group();
			}			
		}
		return host;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setHost(String host) {
		// Does nothing when either url or host is null.
		if(this.url != null && host != null){
			this.url = replaceHost(this.url, host);
		}
	}
	
}
