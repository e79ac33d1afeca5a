/*
 * Rewrites plain-HTTP URLs so requests go to an IP address, not a hostname, and retries once when
 * DNS points somewhere new. updateUrl calls hostIsIP, which stores the parsed hostname in the
 * shared host field. updateUrl then swaps that hostname for an IP remembered in SharedPreferences,
 * or resolves and remembers one. The get and post overrides read host after the first attempt, so
 * hostIsIP must run first in each call.
 */
package com.valteza.comm.net.imp;

import android.content.Context;
import android.content.SharedPreferences;

import com.valteza.comm.cache.imp.SimpleDiscCache;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * 1.当本地域名域名指向的ip无法进行访问,那么替换成DNS解析得到的ip进行访问
 */
public class ReplaceIPHttpHelper extends SimpleHttpHelper{
	/**
	 * Hostname of the last plain-HTTP URL checked by hostIsIP; updateUrl and the retry logic read
	 * it.
	 */
	private String host;
	private Context mContext;
	public ReplaceIPHttpHelper(SimpleDiscCache<String> discCache, Context mContext) {
		super(discCache);
    	this.mContext = mContext;
	}

	 
	@Override   
    public <T> T getForObjectNoCache(String url, Class<T> responseType, Map<String, ?> urlVariables){
		// Only a null result triggers the retry; exceptions from the first attempt are printed and
		// null is returned.
		T t = null;
		try {
			t = super.getForObjectNoCache(updateUrl(url), responseType, urlVariables);
			if(t == null){
				if(host != null && !"".equals(host)){
					// Returns "" when nothing is stored, never null, so the equals call below is
					// safe from a null receiver.
					String beforeIp = getIp(host);
					String currentIp = InetAddress.getByName(host).getHostAddress();
					// Retries only when fresh DNS gives a different address, saving it first so
					// later calls use it directly.
					if(currentIp != null && !"".equals(currentIp) && !beforeIp.equals(currentIp)){
						saveIp(host, currentIp);
						String tmpUrl = url.replaceAll(host, currentIp);

						t = super.getForObjectNoCache(tmpUrl, responseType, urlVariables);
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
    	
		return t;
	}
	
	@Override   
	public <T> T postForObjectNoCache(String url, Object request, Class<T> responseType, Map<String, ?> uriVariables) {
		T t = null;
		try {
			t = super.postForObjectNoCache(updateUrl(url), request, responseType, uriVariables);
			if(t == null){
				if(host != null && !"".equals(host)){
					String beforeIp = getIp(host);
					String currentIp = InetAddress.getByName(host).getHostAddress();
					if(currentIp != null && !"".equals(currentIp) && !beforeIp.equals(currentIp)){
						saveIp(host, currentIp);
						String tmpUrl = url.replaceAll(host, currentIp);

						t = super.postForObjectNoCache(tmpUrl, request, responseType, uriVariables);
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		return t;
	}
	
	private String updateUrl(String url) throws MalformedURLException, UnknownHostException{
		// Both https URLs and literal IPs are returned unchanged.
		if(!hostIsIP(url)){
			String ip = getIp(host);
			if(ip != null && !"".equals(ip)){
				return url.replaceAll(host, ip);
			}else{
				// If nothing is cached yet, the first DNS answer is stored for later calls.
				ip = InetAddress.getByName(host).getHostAddress();
				if(ip != null && !"".equals(ip)){
					saveIp(host, ip);
					return url.replaceAll(host, ip);
				}
			}
		}
		
		return url;
	}
	
	/**
	 * Returns true, meaning "leave the URL alone", for null, empty and https URLs.
	 */
	private boolean hostIsIP(String url) throws MalformedURLException{
		boolean isIp = true;
		
		if(url != null && !"".equals(url)){
			if(url.startsWith("http://")){
				URL tmpURL = new URL(url);
				host = tmpURL.getHost();
				
				if(isIP(host)){
					isIp = true;
				}else{
					isIp = false;
				}
			}
			
			if(url.startsWith("https://")){
				isIp = true;
			}
		}
		
		return isIp;
	}
	
	public boolean isIP(String IP){
		boolean b = false;
		IP = clearBlank(IP);
		if(IP.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")){
			String s[] = IP.split("\\.");
			
			if(Integer.parseInt(s[0])<255)
				if(Integer.parseInt(s[1]) <255)
					if(Integer.parseInt(s[2]) <255)
						if(Integer.parseInt(s[3]) <255)
							b = true;
		}
		return b;
	}
	
	public String clearBlank(String IP){
		while(IP.startsWith(" ")){
			IP = IP.substring(1,IP.length()).trim();
		}
		while(IP.endsWith(" ")){
			IP = IP.substring(0,IP.length()-1).trim();
		}
		return IP;
	}

	private void saveIp(String domain, String ip){
		// The preferences file is named after the runtime class, so subclasses keep separate
		// caches.
		SharedPreferences sp = mContext.getSharedPreferences(getClass().toString(), Context.MODE_PRIVATE);
		sp.edit().putString(domain, ip).commit();
	}
	
	private String getIp(String domain){
		SharedPreferences sp = mContext.getSharedPreferences(getClass().toString(), Context.MODE_PRIVATE);
		return sp.getString(domain, "");
	}
}
