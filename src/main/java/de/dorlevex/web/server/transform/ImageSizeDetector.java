/*
 * Resolves an image reference against a document path, loads it through a ResourceLoader and
 * records its pixel size. Sizes are cached per resolved url in a static ReferenceMap that all
 * instances share, and every access to it is synchronized on the map. If any step throws, the size
 * is 16 by 16.
 */
package de.dorlevex.web.server.transform;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * ImageSizeDetector determines the size of an image based on an url
 */
public class ImageSizeDetector {

	// URL + Dimension
	private static ReferenceMap _cache = new ReferenceMap(); 
	private int _width;
	private int _height;

	public ImageSizeDetector(ResourceLoader repositoryService, String url, String path) {
		try {
			// A relative url is prefixed with the folder of path, e.g. "img/a.png" with path
			// "/app/rep/page.xml" becomes "/app/rep/img/a.png".
			if (!url.startsWith("/")) {
				int index = path.lastIndexOf("/");
				if (index != -1) {
					url = path.substring(0,index) + "/" + url;
				}
			}
			// Without a scheme, everything up to and including the second slash is dropped, e.g.
			// "/app/rep/img/a.png" becomes "rep/img/a.png". With no second slash the index is -1
			// and the url stays as it is.
			if (url.indexOf("://") == -1) {
				int index = url.indexOf("/",1);
				url = url.substring(index + 1);
			}			
			
			Dimension dimension;
			synchronized (_cache) {
				dimension = (Dimension) _cache.get(url);
			}
			if (dimension == null) {
				InputStream imageData = repositoryService.load(url);
				BufferedImage image;
				try {
					image = ImageIO.read(imageData);
				} finally {
					imageData.close();
				}

				dimension = new Dimension(image.getWidth(), image.getHeight());
				synchronized (_cache) {
					_cache.put(url, dimension);
				}
			}
			
			_width = (int) dimension.getWidth();
			_height = (int) dimension.getHeight();
		}
		catch (Exception e) {
			_width = 16;
			_height = 16;
		}
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}
}
