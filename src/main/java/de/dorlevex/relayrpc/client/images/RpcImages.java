/*
 * Declares a GWT client bundle of five notification and tree icons. Its shared instance comes from
 * GWT.create, which generates the implementation at compile time.
 */
package de.dorlevex.relayrpc.client.images;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface RpcImages extends ClientBundle {
	
	public static final RpcImages instance = GWT.create(RpcImages.class);

	public ImageResource icon_info(); 
	public ImageResource icon_error(); 
	public ImageResource icon_tree_leaf(); 
	public ImageResource icon_tree_open(); 
	public ImageResource icon_tree_closed(); 
}
