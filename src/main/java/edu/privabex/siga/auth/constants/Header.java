/*
 * Names of the HTTP headers used to exchange credentials, client details, the application name and
 * the session token with the remote login and logout services.
 */
package edu.privabex.siga.auth.constants;

public class Header {
	public static final String USER_AGENT = "User-Agent";
	public static final String HEADER_TOKEN = "X-Auth-Token";
	public static final String HEADER_USERNAME = "X-Username";
	public static final String HEADER_PASSWORD = "X-Password";
	public static final String HEADER_IP = "X-User-Ip";
	public static final String HEADER_DEVICE = "X-User-Device";
	public static final String HEADER_APP = "X-App";
}
