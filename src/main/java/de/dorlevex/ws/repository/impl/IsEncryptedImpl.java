/*
 * Loads the resource at the cleaned path and reports whether its bytes are recognised as
 * encrypted. The content itself is discarded, and no access check is made.
 */
package de.dorlevex.ws.repository.impl;

import de.dorlevex.server.config.ModelCrypter;
import de.dorlevex.server.process.IOlapProcess;

public class IsEncryptedImpl extends BasicWorkerImpl {
	private String				_path;
	private boolean	result;



	public IsEncryptedImpl(String path) {
		super("Check encryption");
		_path = path;
	}

	@Override
	public void perform(IOlapProcess process) throws Throwable {
		String path = cleanPath(_path);
		byte[] data=getCore().loadResource(path);
		result=ModelCrypter.isEncrypted(data);
	}

	public boolean getResult() {
		return result;
	}
}
