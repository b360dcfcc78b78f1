/*
 * Exposes repository operations as a service: each method builds one worker from its arguments,
 * hands it to the inherited perform, and, where the operation returns something, reads the
 * worker's getResult afterwards. Path cleaning, access checks and repository calls live in the
 * workers, so this class adds no logic of its own apart from ping and getRepositoryPath. A new
 * worker is created for each call and none is reused, so one call's result cannot appear in
 * another. If perform throws, the method exits before getResult is read.
 */
package de.dorlevex.ws.repository;

import de.dorlevex.server.Engine;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.BaseServiceImpl;
import de.dorlevex.ws.interfaces.RepositoryService;
import de.dorlevex.ws.repository.impl.CheckAccessImpl;
import de.dorlevex.ws.repository.impl.CopyFolderImpl;
import de.dorlevex.ws.repository.impl.CopyResourceImpl;
import de.dorlevex.ws.repository.impl.CreateFolderImpl;
import de.dorlevex.ws.repository.impl.DecryptResourceImpl;
import de.dorlevex.ws.repository.impl.DeleteFolderImpl;
import de.dorlevex.ws.repository.impl.DeleteResourceImpl;
import de.dorlevex.ws.repository.impl.EncryptResourceImpl;
import de.dorlevex.ws.repository.impl.GetResourceLockImpl;
import de.dorlevex.ws.repository.impl.GetResourceTimestampImpl;
import de.dorlevex.ws.repository.impl.IsEncryptedImpl;
import de.dorlevex.ws.repository.impl.ListCrontabsImpl;
import de.dorlevex.ws.repository.impl.ListFoldersImpl;
import de.dorlevex.ws.repository.impl.ListResourcesImpl;
import de.dorlevex.ws.repository.impl.LoadResourceImpl;
import de.dorlevex.ws.repository.impl.LockResourceImpl;
import de.dorlevex.ws.repository.impl.RenameFolderImpl;
import de.dorlevex.ws.repository.impl.RenameResourceImpl;
import de.dorlevex.ws.repository.impl.ResourceExistsImpl;
import de.dorlevex.ws.repository.impl.SetTemporaryResourceImpl;
import de.dorlevex.ws.repository.impl.StoreResourceImpl;
import de.dorlevex.ws.repository.impl.UnlockResourceImpl;

public class RepositoryServiceImpl extends BaseServiceImpl implements RepositoryService {

	/**
	 * Static factory returning a fresh instance typed as the RepositoryService interface.
	 */
	public static RepositoryService create() {
		return new RepositoryServiceImpl();
	}

	/**
	 * Has an empty body, so the call can only confirm that the service answers.
	 */
	@Override
	public void ping() throws SOAPException {
	}

	@Override
	public String[] listFolders(String path, String access) throws SOAPException {
		ListFoldersImpl worker=new ListFoldersImpl(path, access);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public String[] listResources(String path, String access) throws SOAPException {
		ListResourcesImpl worker=new ListResourcesImpl(path, access);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public void renameResource(String oldName, String newName) throws SOAPException {
		RenameResourceImpl worker=new RenameResourceImpl(oldName,newName);
		perform(worker);
	}

	@Override
	public void copyResource(String oldName, String newName) throws SOAPException {
		CopyResourceImpl worker=new CopyResourceImpl(oldName,newName);
		perform(worker);
	}

	@Override
	public void renameFolder(String oldName, String newName) throws SOAPException {
		RenameFolderImpl worker=new RenameFolderImpl(oldName,newName);
		perform(worker);
	}

	@Override
	public void deleteFolder(String folder) throws SOAPException {
		// The worker requires admin access on the folder before deleting it.
		DeleteFolderImpl worker=new DeleteFolderImpl(folder);
		perform(worker);
	}

	@Override
	public void createFolder(String folder) throws SOAPException {
		CreateFolderImpl worker=new CreateFolderImpl(folder);
		perform(worker);
	}

	@Override
	public void copyFolder(String oldFolderName, String newFolderName) throws SOAPException {
		// The worker rejects copies of a folder into itself or into one of its own subfolders.
		CopyFolderImpl worker=new CopyFolderImpl(oldFolderName,newFolderName);
		perform(worker);
	}

	@Override
	public boolean resourceExists(String path) throws SOAPException {
		ResourceExistsImpl worker=new ResourceExistsImpl(path);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public long getResourceTimestamp(String path) throws SOAPException {
		GetResourceTimestampImpl worker=new GetResourceTimestampImpl(path);
		perform(worker);
		// Returns the long the worker read from the repository for the cleaned path; no access
		// check is involved.
		return worker.getResult();
	}

	@Override
	public byte[] loadResource(String path) throws SOAPException {
		LoadResourceImpl worker=new LoadResourceImpl(path);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public void storeResource(String path, byte[] data) throws SOAPException {
		StoreResourceImpl worker=new StoreResourceImpl(path,data);
		perform(worker);
	}

	@Override
	public void encryptResource(String path, String password) throws SOAPException {
		// The password goes to the worker unchanged; the worker encrypts only when the stored
		// bytes are not already recognised as encrypted.
		EncryptResourceImpl worker=new EncryptResourceImpl(path,password);
		perform(worker);
	}

	@Override
	public void decryptResource(String path, String password) throws SOAPException {
		// The worker decrypts only bytes recognised as encrypted, so a second call leaves the
		// resource as it is.
		DecryptResourceImpl worker=new DecryptResourceImpl(path,password);
		perform(worker);
	}

	@Override
	public boolean isEncrypted(String path) throws SOAPException {
		IsEncryptedImpl worker=new IsEncryptedImpl(path);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public void deleteResource(String path) throws SOAPException {
		DeleteResourceImpl worker=new DeleteResourceImpl(path);
		perform(worker);
	}

	@Override
	public boolean checkAccess(String action, String resource) throws SOAPException {
		// Argument order is action first, then resource path; the worker cleans the path before
		// checking.
		CheckAccessImpl worker=new CheckAccessImpl(action,resource);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public String[] listCrontabs(boolean onActive) throws SOAPException {
		// onActive becomes the worker's onlyActive flag: when true, only crontabs whose XML marks
		// the crontab and at least one of its tasks active are listed. The result is null, not an
		// empty array, if the repository has no .crontabs resource.
		ListCrontabsImpl worker=new ListCrontabsImpl(onActive);
		perform(worker);
		return worker.getResult();
	}

	@Override
	public void lockResource(String path) throws SOAPException {
		LockResourceImpl worker=new LockResourceImpl(path);
		perform(worker);
	}
	
	@Override
	public String getResourceLock(String path) throws SOAPException {
		// Returns whatever the repository reports as the lock for the cleaned path; the worker
		// makes no access check.
		GetResourceLockImpl worker=new GetResourceLockImpl(path);
		perform(worker);
		return worker.getResult();
	}
	
	@Override
	public void unlockResource(String path) throws SOAPException {
		UnlockResourceImpl worker=new UnlockResourceImpl(path);
		perform(worker);
	}
	
	@Override
	public String setTemporaryResource(String data, String extension) throws SOAPException {
		SetTemporaryResourceImpl worker=new SetTemporaryResourceImpl(data, extension);
		perform(worker);
		return worker.getResult();
	}

	/**
	 * Unlike every other operation here, this reads the repository path straight from the engine
	 * configuration without a worker or perform, and declares Exception rather than SOAPException.
	 */
	@Override
	public String getRepositoryPath() throws Exception {
		IRepository r = Engine.getConfig().getRepository();
		return r.getPath();
	}

}
