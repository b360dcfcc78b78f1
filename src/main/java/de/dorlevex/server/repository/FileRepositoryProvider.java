/*
 * Maps slash-separated repository paths onto files and folders under one base folder, with getFile
 * resolving every path string a public method receives and rejecting any that normalizes to a
 * place outside that folder. Listing calls return sorted paths relative to the base, which can be
 * passed straight back to the other methods, as deleteFolder does when it recurses. When
 * versioning is on, storeResource and deleteResource first copy the current content into a
 * .version folder beside the file, and listVersions reads back the timestamps kept there. Locks
 * are separate dot-prefixed files ending in .lock that hold the owning user's name.
 */
package de.dorlevex.server.repository;

import de.dorlevex.util.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class FileRepositoryProvider implements RepositoryProvider {

	private static final String VERSION_FOLDER_NAME = ".version";
	/**
	 * Root folder of the repository; every repository path is resolved against it.
	 */
	private String _basePath;
    /**
     * When false, keepVersion returns at once and no copies are kept.
     */
    private boolean _useVersions = false; 
	
	public FileRepositoryProvider(String basePath, boolean useVersions) {
		_basePath = basePath;
		_useVersions = useVersions;
	}
	
	//------------------------------------------------------------------------------
	
	public String[] listFolders(String path)
		throws IOException
	{
		File folder = getFile(path);
		if (!folder.exists())
			throw new IOException("The resource '"+folder + "' doesn't exist");
		if (!folder.isDirectory())
			throw new IOException("The resource '"+folder + "' is no folder");
		// The TreeSet sorts the paths alphabetically and drops duplicates.
		Set<String> result = new TreeSet<String>();
		
		// listFiles returns null on an I/O error, which yields an empty result instead of an
		// exception.
		File[] files = folder.listFiles();
		if (files != null)
			for (int n=0; n<files.length; n++) {
				if (files[n].isDirectory()) {
					String folderPath = path + "/" + files[n].getName();
					// For the root folder the path is empty, so the joined path starts with a
					// slash that is stripped: listFolders("") gives "docs", while listFolders("a")
					// gives "a/docs".
					if (folderPath.startsWith("/"))
						folderPath = folderPath.substring(1);
					result.add( folderPath );
				}
			} 
		return result.toArray(new String[0]);
	}
	
	//------------------------------------------------------------------------------
	
	public String[] listResources(String path) 
		throws IOException
	{
		File folder = getFile(path);
		if (!folder.exists())
			throw new IOException("The folder '"+folder + "' does not exist");
		if (!folder.isDirectory())
			throw new IOException("'"+folder + "' is no folder");
		Set<String> result = new TreeSet<String>();
		
		File[] files = folder.listFiles();
		if (files != null)
			for (int n=0; n<files.length; n++) {
				// Every non-directory is kept, so .lock files written by lockResource in this
				// folder appear in the listing too.
				if (!files[n].isDirectory()) {
					String filePath = path + "/" + files[n].getName();
					if (filePath.startsWith("/"))
						filePath = filePath.substring(1);
					result.add( filePath );
				}
			}
		return result.toArray(new String[0]);
	}
	
	//------------------------------------------------------------------------------

	public void renameResource(String oldName, String newName)
		throws IOException
	{
		File file = getFile(oldName);
		if (!file.exists())
			throw new IOException("The resource '"+file + "' does not exist");
		// Folders are refused here; renameFolder moves them.
		if (file.isDirectory())
			throw new IOException("Resource is a folder");

		// File.renameTo reports failure only by returning false, which is turned into an exception
		// here.
		if (!file.renameTo( getFile(newName) ))
			throw new IOException("The resource '"+file + "' could not be renamed");
	}

	//------------------------------------------------------------------------------

	public void copyResource(String oldName, String newName)
		throws IOException
	{
		File oldFile = getFile(oldName);
		File newFile = getFile(newName);
		copyResource( oldFile, newFile );
	}

	//------------------------------------------------------------------------------

	private void copyResource(File oldFile, File newFile)
		throws IOException
	{
		// Works on File objects that are already resolved, so copyFolder can call it for nested
		// entries without going through getFile again; no version copy is made.
		if (oldFile.isDirectory())
			throw new IOException("Resource is a folder");
		// An existing target is never overwritten.
		if (newFile.exists())
			throw new IOException("The resource '"+newFile+"' already exists");

		// The whole file is read into one array sized from its length and then written out in a
		// single call.
		byte[] data = new byte[(int)oldFile.length()];

		try (FileInputStream in = new FileInputStream(oldFile)) {
			in.read(data);
		}

		try (FileOutputStream out = new FileOutputStream(newFile)) {
			out.write(data);
		}
	}

	//------------------------------------------------------------------------------

	public void renameFolder(String oldName, String newName)
		throws IOException
	{
		// Unlike renameResource, an existing target is refused before renameTo runs.
		File file = getFile(oldName);
		if (!file.isDirectory())
			throw new IOException("Resource is no folder");
		
		File newFile = getFile(newName);
		if (newFile.exists())
			throw new IOException("Folder '"+newFile+"' already exists");
		if (!file.renameTo( newFile ))
			throw new IOException("Folder '"+file+"' could not be renamed");
	}

	//------------------------------------------------------------------------------

	public void deleteFolder(String folder)
		throws IOException
	{
		File file = getFile(folder);
		if (!file.exists())
			throw new IOException("The folder '"+folder + "' doesn't exist");
		if (!file.isDirectory())
			throw new IOException("Resource is no folder");

		// Files are removed through deleteResource, so each one gets a version copy when
		// versioning is on.
		String[] files = listResources(folder);
		for (int n=0; n<files.length; n++) {
			deleteResource(files[n]);
		}

		// Subfolders are listed only after the files are gone, so a .version folder created here
		// by those deletions is picked up and removed as well.
		String[] subFolders = listFolders(folder);
		for (int n=0; n<subFolders.length; n++) {
			deleteFolder(subFolders[n]);
		}

		file.delete();
	}

	//------------------------------------------------------------------------------

	public void createFolder(String folder)
		throws IOException
	{
		File file = getFile(folder);
		if (file.exists())
			throw new IOException( "The folder '"+folder+"' already exists" );
		// mkdirs also creates any missing parent folders, so createFolder("a/b/c") works when only
		// "a" exists.
		file.mkdirs();
	}

	//------------------------------------------------------------------------------

	public void copyFolder(String oldFolderName, String newFolderName) 
		throws IOException
	{
		File oldFolder = getFile(oldFolderName);
		File newFolder = getFile(newFolderName);
		copyFolder( oldFolder, newFolder );
	}

	//------------------------------------------------------------------------------

	private void copyFolder(File oldFolder, File newFolder)
		throws IOException
	{
		if (!oldFolder.isDirectory())
			throw new IOException("Resource is no folder");
		if (newFolder.exists())
			throw new IOException("The target-folder '"+newFolder+"' already exists");
		
		// The target is created first and each entry is copied into it; subfolders recurse, so
		// every nested target is new and passes the exists check.
		newFolder.mkdirs();

		File[] files = oldFolder.listFiles();
		
		if (files != null)
			for (int n=0; n<files.length; n++) {
				if (files[n].isDirectory())
					copyFolder( files[n], new File(newFolder, files[n].getName()) );
				else
					copyResource( files[n], new File(newFolder, files[n].getName()) );
			}
	}

	//------------------------------------------------------------------------------
	
	public boolean resourceExists(String path) 
		throws IOException
	{
		File file = getFile(path);
		if (!file.exists())
			return false;
		// The existing file's name must match the name its canonical form resolves to, so a path
		// whose last part differs from the stored name, such as different letter case on a file
		// system that ignores case, counts as missing.
		return file.getCanonicalFile().getName().equals( file.getName() );
	}

	//------------------------------------------------------------------------------
	
	public long getResourceTimestamp(String path) 
		throws IOException
	{
		File file = getFile(path);
		// File.lastModified returns 0 for a missing file, so no exception signals that case.
		return file.lastModified();
	}

	//------------------------------------------------------------------------------
	
	public byte[] loadResource(String path) 
		throws IOException
	{
        
        try {
        
    		byte[] result = (byte[])null;
    		File file = getFile(path);
    
    		// Same name comparison as resourceExists: a mismatch gives null instead of the
    		// content.
    		if (!file.getName().equals( file.getCanonicalFile().getName() ))
    			return null;
    		
    		result = new byte[(int)file.length()];
    		
    		try (FileInputStream in = new FileInputStream(file)) {
    			in.read(result);
    		}
    		
    		return result;
    		
        } catch (FileNotFoundException fne) {
            // A file that FileInputStream cannot open surfaces as FileNotFoundException and
            // becomes null; the IOException from getFile for a path outside the repository is not
            // caught and still propagates.
            return null;
        }		
	}

	//------------------------------------------------------------------------------
	
	public void storeResource(String path, byte[] data) 
		throws IOException
	{
		File file = getFile(path);
        // The version copy must be taken before FileOutputStream opens the file, because opening
        // it truncates the old content.
        keepVersion(file);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	//------------------------------------------------------------------------------
	
	public void deleteResource(String path) 
		throws IOException
	{
		File file = getFile(path);
        if (!file.exists())
            throw new IOException( "The resource '"+path+"' doesnt exist" );
            
        // Copying before the delete keeps the removed content in .version.
        keepVersion(file);
		file.delete();
	}

	//------------------------------------------------------------------------------
	
	public void lockResource(String path, String user) 
		throws Exception
	{
		File lockFile = getFile( getLockFilename(path) );

		// createNewFile creates the lock file only if it is absent, so two users cannot both take it.
		if (!lockFile.createNewFile()) {
			FileReader in = new FileReader(lockFile);
			String lockUser = new BufferedReader(in).readLine();
			in.close();
			// A lock held by the same user, or an empty lock file where readLine gives null, lets
			// the call succeed without change, so locking twice is allowed.
			if (lockUser != null && !lockUser.equals(user))
				throw new IOException( "The resource '"+path+"' is already locked" +
						" by the user '"+lockUser+"'" );
		} else {
			FileOutputStream out = new FileOutputStream(lockFile);
			// The name is written in the platform default charset with no line end, and readLine
			// returns it whole.
			out.write( user.getBytes() );
			out.close();
		}
	}
	
	//------------------------------------------------------------------------------
	
	public String getResourceLock(String path) 
		throws Exception
	{
		File lockFile = getFile( getLockFilename(path) );

		if (!lockFile.exists())
			return null;

		FileReader in = new FileReader(lockFile);
		// Only the first line is returned; an empty lock file gives null, the same as no lock.
		String lockUser = new BufferedReader(in).readLine();
		in.close();
		return lockUser;
	}
	
	//------------------------------------------------------------------------------
	
	public void unlockResource(String path) 
		throws Exception
	{
		File lockFile = getFile( getLockFilename(path) );
		// File.delete returns false without throwing when no lock file exists, and the lock is
		// removed whoever owns it.
		lockFile.delete();
	}
	
	//------------------------------------------------------------------------------

	public String getPath() 
		throws Exception
	{
		return _basePath;
	}
	
	//------------------------------------------------------------------------------
	
	private File getFile(String path) 
		throws IOException
	{
		File baseFolder = new File(_basePath);
		File file = new File(baseFolder, path);
		// Both paths are made absolute and normalized so ".." segments are resolved before
		// comparing, and Path.startsWith compares whole name elements: with base /repo, "a/../b"
		// stays inside, "../etc/x" becomes /etc/x and is refused, and /repo2 does not count as
		// inside /repo.
		java.nio.file.Path base = new File(baseFolder, "").toPath().toAbsolutePath().normalize();
		java.nio.file.Path target = file.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base))
			throw new IOException("The resource '"+path+"' is outside of the repository");
		return file;
	}
	
	//------------------------------------------------------------------------------
	
	private String getFolderName(String path)
	{
		// For "a/b/c.txt" this gives "a/b"; a path with no slash lies in the root and gives the
		// empty string.
		int pos = path.lastIndexOf("/");
		if (pos == -1)
			return "";
		return path.substring(0,pos);
	}
	
	//------------------------------------------------------------------------------
	
	private String getFileName(String path)
	{
		// For "a/b/c.txt" this gives "c.txt"; without a slash the whole path is the name.
		int pos = path.lastIndexOf("/");
		if (pos == -1)
			return path;
		return path.substring(pos+1);
	}
	
	//------------------------------------------------------------------------------
	
	private String getLockFilename(String path)
	{
		// "docs/report.txt" becomes "docs/.report.txt.lock", and a name that already starts with a
		// dot, such as ".cfg", becomes ".cfg.lock" without a second dot.
		String fileName = getFileName(path);
		if (!fileName.startsWith("."))
			fileName = "."+fileName;
		String folderName = getFolderName(path);
		if (folderName.length() == 0)
			return fileName+".lock";
		else
			return folderName + "/" + fileName + ".lock";
	}
	
	//------------------------------------------------------------------------------

	private void keepVersion(File file) 
		throws IOException
	{
		// check if versioning is disabled
		if (!_useVersions)
			return;

		// versioning is disabled for hidden files
        if (!FileUtils.isVisible( file.getAbsolutePath() ))
        	return;

        // versioning is disabled within the version folder
		if (isVersionFile( file ))
			return;

		// check if the file exists
		try {
	        // A new file has no earlier content, so nothing is copied.
	        if (!file.exists())
	            return;
	        
	        // build the version-folder name
	        File folder = file.getParentFile();
	        File versionFolder = new File(folder, VERSION_FOLDER_NAME);
	        if (!versionFolder.exists()) {
	        	// folder doesnt exist, create it.
	        	versionFolder.mkdir();
	        }
	
	        // create the version-file
	        String versionFilename = file.getName() + "~" + file.lastModified();
	        // Each copy is named after the file and its last-modified time, for example
	        // report.txt~12345, which listVersions splits apart again.
	        File versionFile = new File(versionFolder, versionFilename);
	
	        org.apache.commons.io.FileUtils.copyFile( file, versionFile );
		} catch (Throwable t) {
			// the versioning is a secondary function. It must not prevent the normal
			// working of the server.
			// So any failure will be ignored. 
        }
	}
	
	//------------------------------------------------------------------------------

	private boolean isVersionFile(File file) 
	{
		// Walks up through the parents and returns true once a directory named .version is found,
		// stopping with false at the base folder or above the file system root.
		if (file == null)
			return false;
        File baseFolder = new File(_basePath);
		if (file.getAbsolutePath().equals( baseFolder.getAbsolutePath() ))
			return false;
		if (file.isDirectory() && file.getName().equals( VERSION_FOLDER_NAME ))
			return true;
		return isVersionFile( file.getParentFile() );
	}
	
	//------------------------------------------------------------------------------
	
	public long[] listVersions(File file)
	{
        // Takes a File rather than a repository path, so it does not pass through getFile.
        File folder = file.getParentFile();
        File versionFolder = new File(folder, VERSION_FOLDER_NAME);
        if (!versionFolder.exists())
        	return new long[0];

        String pattern = file.getName() + "~";

        // find all versions
        File[] files = versionFolder.listFiles();
        // The TreeSet sorts the timestamps ascending and merges duplicates: entries a.txt~100 and
        // a.txt~50 give [50, 100].
        Set<Long> timestamps = new TreeSet<Long>();  
        if (files != null)
	        for (int n=0; n<files.length; n++) {
	            if (files[n].getName().startsWith( pattern )) {
	                String timestamp = files[n].getName().substring(pattern.length());
	                // A suffix after the tilde that is not a number makes the Long constructor
	                // throw NumberFormatException.
	                timestamps.add( new Long(timestamp) );
	            }            
	        }
		long[] result = new long[timestamps.size()]; 
        int pos = 0;
        for (Iterator<Long> iter = timestamps.iterator(); iter.hasNext(); ) {
        	result[pos++] = iter.next();
        }
        return result;
	}

}
