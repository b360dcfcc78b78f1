/*
 * Collects resource names from the configured repository, walking folders recursively. It lists a
 * folder's own resources first, then descends into each subfolder that FileUtils reports as
 * visible. This gives a depth-first order where a folder's files come before those of its
 * subfolders.
 */
package de.dorlevex.server.util;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.util.file.FileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileLister {

	public static interface Filter {
		public boolean accept(String name);
	}

	// SINGLETON

	private static FileLister instance;

	/**
	 * Lazily creates the single instance; the synchronized keyword keeps concurrent first calls
	 * from creating two.
	 */
	public static synchronized FileLister getInstance() {
		if (instance == null) {
			instance = new FileLister();
		}
		return instance;
	}

	// PUBLIC

	public String[] listFiles(String folder, Filter filter) throws Exception {
		Collection<String> result = listFiles(filter, folder);
		return result.toArray(new String[0]);
	}

	// PRIVATE

	private Collection<String> listFiles(Filter filter, String folder) throws Exception, IOlapException {
		List<String> result = new ArrayList<String>();
        IRepository repository = Engine.getConfig().getRepository();
        
        // Files...
        String[] fileNames = repository.listResources(folder, null);
        for (int n=0; n<fileNames.length; n++) {
        	String fileName = fileNames[n];
        	// Null entries are skipped rather than passed to the filter, so filters never receive
        	// null.
        	if (fileName != null && filter.accept(fileName)) {
        		result.add(fileName);
        	}
        }
		
		// Subfolders...
        String[] folderNames = repository.listFolders(folder, null);
        for (int n=0; n<folderNames.length; n++) {
        	String subFolder = folderNames[n];
            if (subFolder != null && FileUtils.isVisible(subFolder)) {
                // The same filter is applied at every depth, and subfolder results are appended
                // after the current folder's files.
                result.addAll(listFiles(filter, subFolder));
            }
        }
		return result;
	}

}
