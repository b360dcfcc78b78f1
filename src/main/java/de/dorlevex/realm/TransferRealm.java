/*
 * Authenticates without any lookup. The credential string is Base64-decoded, and each
 * comma-separated token after its first colon becomes a role of a new principal for the given user
 * name. getPrincipal and getPassword return null, so only authenticate produces principals.
 */
package de.dorlevex.realm;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import java.util.Base64;

/**
 * Realm that builds a principal from the roles contained in Base64-encoded
 * credentials
 * 
 * */
public class TransferRealm extends RealmBase {

	protected String getName() {

		return "dorleVex Windows Realm";
	}

	@Override
	protected Principal getPrincipal(String username) {

		return null;
	}

	@Override
	protected String getPassword(String username) {

		return null;
	}

	@Override
	public Principal authenticate(String username, String encodedCredentials) {


		final String credentials = new String(Base64.getDecoder().decode(encodedCredentials.getBytes()));
		
		// roles follow the first colon, separated by commas
		final int colonIndex = credentials.indexOf(':');
		
		// With no colon, indexOf gives -1 and the whole decoded string is read as roles. For
		// example, "u:a,b" yields roles a and b.
		final String rolesString = credentials.substring(colonIndex + 1);

		// StringTokenizer skips empty tokens, so "a,,b" yields just two roles.
		final StringTokenizer tokenizer = new StringTokenizer(rolesString, ",", false);
		
		final List<String> roleList = new ArrayList<>();
		while ( tokenizer.hasMoreTokens() ) {
			roleList.add(tokenizer.nextToken());
		}
		
		
		return new GenericPrincipal(username, null, roleList);

		
	}

}
