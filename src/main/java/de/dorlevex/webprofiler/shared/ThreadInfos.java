/*
 * Thread list returned by getThreadInfos, with one start and width value for the whole set.
 */
package de.dorlevex.webprofiler.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class ThreadInfos implements Serializable, IsSerializable
{
   public ThreadInfo[] infos;
   public long start, width;
}
