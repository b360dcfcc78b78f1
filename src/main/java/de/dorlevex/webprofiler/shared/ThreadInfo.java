/*
 * Identifies one thread by id and name, with its state as an int code.
 */
package de.dorlevex.webprofiler.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.io.Serializable;

public class ThreadInfo implements Serializable, IsSerializable
{
   /**
    * Values for the state field, numbered 0 to 5.
    */
   public static final int STATE_NEW = 0;
   public static final int STATE_RUNNING = 1;
   public static final int STATE_WAITING = 2;
   public static final int STATE_TIMED_WAITING = 3;
   public static final int STATE_BLOCKED = 4;
   public static final int STATE_TERMINATED = 5;
   
   public long id;
   public String name;
   public int state;
}
