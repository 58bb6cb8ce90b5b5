/*
 * One saved login holding server, user and the time of the last login. getSaveString stores it as
 * server@user@date, and the one-string constructor reads that format back. compareTo sorts the
 * newest login first, while equals compares only server and user and ignores the time. toString
 * gives user@server for the list rows.
 */
package com.raldanix.social;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class LoginRecord implements Comparable<LoginRecord> {

	private String server;
	private String user;
	private Date lastLogin;
	private static final String SEPARATOR = "@";
	public LoginRecord(String server, String user, Date lastLogin) {
		super();
		this.server = server;
		this.user = user;
		this.lastLogin = lastLogin;
	}
	
	/**
	 * Expects the three parts written by getSaveString; if the date does not parse, the current
	 * time is used.
	 */
	public LoginRecord(String record) {
		String[] strs = record.split(SEPARATOR);
		server = strs[0];
		user = strs[1];
		try {
			lastLogin = DateFormat.getInstance().parse(strs[2]);
		} catch (ParseException e) {
			e.printStackTrace();
			lastLogin = new Date();
		}
	}
	
	@Override
	public String toString() {
		// Puts user before server, the reverse of the stored order, for display only.
		return user + SEPARATOR + server;
	}
	
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof LoginRecord) {
			LoginRecord lr = (LoginRecord) o;
			if (server.equals(lr.server) && user.equals(lr.user)) {
				ret = true;
			}
		}
		
		return ret;
	}

	public void setLastLogin(Date lastLogin) {
		this.lastLogin = lastLogin;
	}

	public String getServer() {
		return server;
	}
	
	public String getUser() {
		return user;
	}

	/**
	 * Compares in reverse: a record from 10:00 against one from 11:00 gives a positive value, so
	 * the later one comes first.
	 */
	@Override
	public int compareTo(LoginRecord another) {
		return another.lastLogin.compareTo(this.lastLogin);
	}

	public String getSaveString() {
		// Uses the default DateFormat instance, which the one-string constructor also uses to
		// parse.
		return server + SEPARATOR + user + SEPARATOR + DateFormat.getInstance().format(lastLogin);
	}
}
