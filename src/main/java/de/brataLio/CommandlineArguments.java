/*
 * An argument list where parameters take the form "-key=value".
 */
package de.brataLio;

import java.util.ArrayList;
import java.util.Iterator;

public class CommandlineArguments extends ArrayList<String>{
	public CommandlineArguments(String[] args) {
		super(args.length);
		
		for (String s : args) {
			add(s);
		}
	}
	
	public String[] toArray() {
		String[] result = new String[this.size()];
		for (int i=size()-1;i>=0;i--) {
			result[i] = get(i);
		}
		return result;
	}
	
	public void setParameter(String key, String value) {
		final String searchFor = "-"+key+"=";
		
		// Walking backwards keeps indices valid while removing. Every old "-key=" entry is
		// dropped, and the new one is appended at the end.
		for (int i=size()-1;i>=0;i--) {
			if (get(i).startsWith(searchFor)) {
				remove(i);
			}
		}
		
		add(searchFor+value);
	}
	
	public String getParameter(String key) {
		final String searchFor = "-"+key+"=";
		
		// Scans from the end, so the last occurrence wins. A bare "-key" without "=" does not
		// match.
		for (int i=size()-1;i>=0;i--) {
			if (get(i).startsWith(searchFor)) {
				return get(i).substring(searchFor.length());
			}
		}
		
		return null;
	}
	
	public boolean hasParameter(String key) {
		final String searchFor = "-"+key+"=";
		
		for (int i=size()-1;i>=0;i--) {
			if (get(i).startsWith(searchFor)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isCommandLineArgumentSetIgnoreCase(String executableParameter) {
		Iterator<String> it = this.iterator();
		while (it.hasNext()) {
			String arg = it.next();
			// Compares the whole argument, not a prefix.
			if (executableParameter.equalsIgnoreCase(arg)) {
				return true;
			}
		}

		return false;
	}
}
