/*
 * Checked exception declared by every ProfilerService method except cleanUp, and serializable so
 * GWT RPC can pass it to the client.
 */
package de.dorlevex.webprofiler.shared;

@SuppressWarnings("serial")
public class GWTException extends Exception implements com.google.gwt.user.client.rpc.IsSerializable
{
   public GWTException()
   {
	   super();
   }

   public GWTException(String message)
   {
	   super(message);
   }

   public GWTException(Throwable e)
   {
	   super(e);
   }
}
