/*
 * Adds key loaders and a cron pattern to a dimension and decides from them whether it needs
 * synchronizing. In offline mode no synchronization is needed. Otherwise, when the cron pattern
 * has triggered since the last rebuild, a synchronization is needed if no loaders are registered
 * or if any loader's check reports true.
 */
package de.dorlevex.server.model.dimension;

import de.dorlevex.server.Engine;
import de.dorlevex.server.IOlapException;
import de.dorlevex.server.keyloader.KeyLoader;
import de.dorlevex.server.model.Model;
import de.dorlevex.util.cron.CronChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base class for all dimensions which load/reload their members automatically.
 */
public abstract class BasicLoadableDimension extends BasicDimensionImpl
{
   private List<KeyLoader> keyLoaders;
   
   private String cronPattern = null;
   
   public BasicLoadableDimension(Model model, String name, String caption, boolean isFactDimension, String identifier, String defaultTextAttribute, String bookmarkAttribute, String cronPattern, boolean cacheAccessRules)
   {
      super(model, name, caption, isFactDimension, identifier, defaultTextAttribute, bookmarkAttribute, cacheAccessRules);
      this.keyLoaders = new ArrayList<KeyLoader>();
      this.cronPattern = cronPattern;
   }
   
   public String getCronPattern()
   {
      return this.cronPattern;
   }
   
   public void addKeyLoader(KeyLoader keyLoader)
   {
      this.keyLoaders.add(keyLoader);
   }
   
   public Collection<KeyLoader> getKeyLoaders()
   {
      return keyLoaders;
   }
   
   /**
    * For example, when the cron pattern triggered and the second of three loaders reports true,
    * the loop stops there and the result is true; if none reports true the result is false, and
    * without a trigger it is false regardless of loaders.
    */
   public boolean needsSynchronize() throws IOlapException
   {
      if(Engine.getConfig().isOffline())
      {
         return false;
      }
      
      boolean outaged = false;
      
      // When in offline-mode, do not perform any checking on synchronize.
      if(!Engine.getConfig().isOffline())
      {
         // Check the cron-job-outage itself...
         CronChecker cronChecker = new CronChecker(getLastRebuild(), System.currentTimeMillis(), getCronPattern());
         outaged = cronChecker.checkTrigger();
      }
      
      // ..and all KeyLoaders (if Cron-check itself is ok)
      if(outaged == true)
      {
         boolean anyCheck = false;
         boolean anyLoader = false;
         for(KeyLoader loader : getKeyLoaders())
         {
            anyLoader = true;
            if(loader.check())
            {
               anyCheck = true;
               break;
            }
         }
         
         // With no loaders registered, the cron trigger alone demands synchronization.
         outaged = !anyLoader || anyCheck;
      }
      
      return outaged;
   }
}
