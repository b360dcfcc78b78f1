/*
 * Encrypts a stored resource in place with the given password, after an admin check on the cleaned
 * path.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.config.ModelCrypter;
import de.dorlevex.server.process.IOlapProcess;
import de.dorlevex.server.repository.IRepository;

import java.io.IOException;

public class EncryptResourceImpl extends BasicWorkerImpl {
	private String	_path;
	private String	password;

	public EncryptResourceImpl(String path, String password) {
		super("Encrypt resource");
		_path=path;
		this.password=password;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String path=cleanPath(_path);
		
		if(!canAdmin(process.getSession(),path))
			throw new IOException("Access denied");
		
		IRepository core=getCore();
		byte[] data=core.loadResource(path);
		// Data already recognised as encrypted is left as it is, so a second call does not encrypt
		// twice; otherwise the encrypted bytes replace the stored resource.
		if(!ModelCrypter.isEncrypted(data)) {
			data=ModelCrypter.crypt(data, password);
			core.storeResource(path, data);
		}
	}
}
