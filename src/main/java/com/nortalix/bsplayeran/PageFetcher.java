/*
 * Downloads a URL's text in the default charset with line breaks dropped. It returns what was
 * read, or "" if reading fails at once.
 */
package com.nortalix.bsplayeran;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class PageFetcher {
	
	private String url;
	
	public PageFetcher(String url) {		
		this.url = url;
	}
	
	public String fetch() {
		String html = "";
		
		try {
			URL myurl = new URL(url);
			
	        BufferedReader in = new BufferedReader(
	                new InputStreamReader(
	                		myurl.openStream()));
	        
	        String str;
	        while ((str = in.readLine()) != null) {
	        	// Checked before appending, so the 8 KiB cap can be passed by one line.
	        	if (html.length()>=8*1024) break;
	        	
	            html+=str;
	        }
	        
	        in.close();
	        
		} catch (IOException e) {
			
		}
		
		return html;
	}

}
