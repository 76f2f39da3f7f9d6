import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Opens connections by URL scheme and picks per-device storage folders. Each folder is looked up
 * once and cached in its static field. Values from the application properties are returned as they
 * are.
 */
public class ConnectionFactory
{
   /**
    * The alternative store and the RMS thumbnail cache are used on devices only, not in the
    * emulator.
    */
   public final static boolean useAltStore = !DeviceInfo.isEmulator();
   public final static boolean useAltCache = !DeviceInfo.isEmulator();
   public static int readMode = Connector.READ;
   public static int writeMode = Connector.WRITE;
   public static int defaultMode = Connector.READ_WRITE;
   public static String dbInitDir = null;
   public static String photoInitDir = null;
   public static String videoInitDir = null;
   public static String externalInitDir = null;
   private static boolean externalInitDirAbove;
   public static String externalVideoInitDir = null;

   /**
    * Synchronized on the class, so openings from different threads run one at a time.
    */
   public synchronized static Connection openConnection(String url) throws IOException
   {
      return openConnection(url, defaultMode);
   }

   public synchronized static Connection openConnection(String url, int mode) throws IOException
   {
      if (url == null && url.length() < 5)
      {
         throw new IllegalArgumentException("Invalid Address");
      }

      if (url.startsWith(ResourceFile.resPrefix))
      {
         return new ResourceFile(url, readMode);
      }
      else if (url.startsWith("rms://"))
      {
          return new RmsFileAccessor(url, mode);
      }
      else if(url.startsWith("file://"))
      {
         String fcVer = System.getProperty("microedition.io.file.FileConnection.version");
         if(fcVer == null)
         {
            throw new IOException("Couldn't open file system");
         }

         return new FileConnectionImpl(url, mode);
      }
      else if(url.startsWith("http://"))      	   
      {
      	  return new HttpConnectionWrapper(url, mode);
  	   }
      return Connector.open(url, mode);
   }

   /**
    * Compared case-insensitively: false for paths under the photo or video folder, true for all
    * others. path must not be null.
    */
   public static boolean isForeignPath(String path){	   
	   String adjPath = "" + path.toLowerCase();
	   String otherDir = ""+getPhotoDir();
	   otherDir = otherDir.toLowerCase();	   
	   String altDir = ""+getVideoDir();
	   altDir = altDir.toLowerCase();
	   if(adjPath.startsWith(otherDir) || adjPath.startsWith(altDir)){
		   return false;
	   }
	   return true;
   }

   public static String defaultPhotoDir = null;   

   /**
    * Device type 11 uses the A: root instead of the photo folder. The first result is kept for
    * later calls.
    */
   public static String getDefaultDir()
   {      	   
   		if(defaultPhotoDir == null){
   			if(SessionManager.getDeviceType() == 11){
   				defaultPhotoDir = "file:///A:/";   				
   			}
   			else {
   				defaultPhotoDir = getPhotoDir();
   			}
   		}
   		return defaultPhotoDir;
   }
   
   public static String getPhotoDir()
   {
      if (photoInitDir == null)
      {
         photoInitDir = SessionManager.midlet.getAppProperty("Dev-InitDir");

         if(photoInitDir != null)
         {
            return photoInitDir;
         }

         photoInitDir = System.getProperty("fileconn.dir.photos");
         if(photoInitDir != null){
        	   return photoInitDir;
         }
      
         photoInitDir = photoInitDir == null ? "file:///c:/" : photoInitDir;

         if (SessionManager.getDeviceType() == 1)
         {
            photoInitDir = "file:///0:/Pictures/";
         }
         else if (isSemcDevice())
         {
        	 photoInitDir = "file:///c:/pictures/camera_semc/100MSDCF/";
        	 // When c:/camera/ exists, its 100MSDCF folder is used instead.
        	 if(FileCacheUtil.cacheExists("file:///c:/camera/")){
        		 photoInitDir = "file:///c:/camera/100MSDCF/";
        	 }
         }
         else if (SessionManager.getDeviceType() == 4)
         {
            photoInitDir = "file:///PhoneMemory/pictures/camera_semc/100MSDCF/";
         }
         else if (SessionManager.getDeviceType() == 5)
         {
            photoInitDir = "file:///e/mobile/picture/";
         }
         else if (SessionManager.getDeviceType() == 10)
         {
            photoInitDir = "file:///c/mobile/picture/";
         }
         else if (SessionManager.getDeviceType() == 13)
         {
            photoInitDir = "file:///phone/Pictures/";
         }
         else if (SessionManager.getDeviceType() == 6)
         {
            photoInitDir = "file:///images/photos/";
         }
         else if (SessionManager.getDeviceType() == 11)
         {
            photoInitDir = "file:///A:/Photos/";
         }
         else if (SessionManager.getDeviceType() == 8)
         {
            photoInitDir ="file:///Images/Graphics/";
         }
         else if (SessionManager.getDeviceType() == 9)
         {
            photoInitDir = "file:///efs-pictures/";
         }
         else if (SessionManager.getDeviceType() == 12)
         {
            photoInitDir = "file:///PhoneMemory/pictures/camera_semc/100MSDCF/";
         }
         
      }
      return photoInitDir;
   }
   
   public static String getExternalDir()
   {
	   return getExternalDir(true);
   }
   
   public static String getExternalDir(boolean requiresOtherDirAboveIt)
   {
      // The cache is rebuilt when the flag differs from the last call, because some device types
      // give a different folder for each value.
      if (externalInitDir == null || externalInitDirAbove != requiresOtherDirAboveIt)
      {
         externalInitDirAbove = requiresOtherDirAboveIt;
         externalInitDir = SessionManager.midlet.getAppProperty("Dev-ExInitDir");

         if(externalInitDir != null)
         {
            return externalInitDir;
         }

         externalInitDir = "file:///e:/";

         if (SessionManager.getDeviceType() == 1)
         {
            externalInitDir = "file:///4:/Pictures/";
         }
         else if(SessionManager.getDeviceType() == 7)
        {
        	externalInitDir = "file:///e:/Images/";
        }
        else if (isSemcDevice())
        {
           if(requiresOtherDirAboveIt) {
        	   externalInitDir = "file:///e:/DCIM/";
           }else {
        	   externalInitDir = "file:///e:/DCIM/100MSDCF/";
           }
        }
        else if (SessionManager.getDeviceType() == 4)
        {
           externalInitDir = "file:///MemoryStick/DCIM/100MSDCF/";
        }
        else if (DeviceInfo.isSonyEricssonModel())
        {   
           if(requiresOtherDirAboveIt) {
        	   externalInitDir = "file:///MemoryStick/DCIM/";
           }else {
        	   externalInitDir = "file:///MemoryStick/DCIM/100MSDCF/";
           }
           
        }
        else if (SessionManager.getDeviceType() == 5)
        {            
           externalInitDir = "file:///b/mobile/picture/";
        }
        else if (SessionManager.getDeviceType() == 10)
        {
           externalInitDir = "file:///b/mobile/picture/";
        }                
        else if (SessionManager.getDeviceType() == 13)
        {
           externalInitDir = "file:///Memory card/MyPhoto/";
        }
        else if (SessionManager.getDeviceType() == 6)
        {
           externalInitDir = "";
        }
        else if (SessionManager.getDeviceType() == 11)
        {
           externalInitDir = "";
        }
        
        else if (SessionManager.getDeviceType() == 8)
        {
           externalInitDir ="file:///TFlash/Graphics/";
        }
        else if (SessionManager.getDeviceType() == 9)
        {
           externalInitDir = "file:///mmc-pictures/";
        }
        else if (SessionManager.getDeviceType() == 12)
        {
        	externalInitDir = "file:///MemoryStick/DCIM/100MSDCF/";
        }
      }
	   
      try
      {
	      if(externalInitDir != null && requiresOtherDirAboveIt)
	      {
			  Enumeration enumeration = FileSystemRegistry.listRoots();
	
	         while (enumeration.hasMoreElements())
	         {
	        	 String element = "file:///" + enumeration.nextElement();
	        
	        	 if(element != null && externalInitDir.startsWith(element))
	        	 {
	        		 return externalInitDir;
	        	 }
	         }
	         return null;
	      }      
      }
      catch(Exception e)
      {
    	  // A failing root listing yields null, the same as an unmounted card.
    	  SessionManager.getLogger().logError(ConnectionFactory.class, "externalInitDir", e);	
    	  return null;
      }
      return externalInitDir;
   }

   /**
    * Unlike photos, the fileconn.dir.videos value is only a fallback: any matching device type
    * below overrides it.
    */
   public static String getVideoDir()
   {
      if (videoInitDir == null)
      {
         videoInitDir = SessionManager.midlet.getAppProperty("Dev-VidInitDir");

         if(videoInitDir != null)
         {
            return videoInitDir;
         }

         videoInitDir = System.getProperty("fileconn.dir.videos");

         videoInitDir = videoInitDir == null ? "file:///c:/" : videoInitDir;

         if (SessionManager.getDeviceType() == 1)
         {
            videoInitDir = "file:///0:/Videos/";
         }
         else if (isSemcDevice())
         {
        	videoInitDir = "file:///c:/videos/camera/";        	
         }         
         else if (SessionManager.getDeviceType() == 4)
         {
            videoInitDir = "file:///MemoryStick/MSSEMC/Media files/video/camera/";
         }
         else if (SessionManager.getDeviceType() == 5)
         {
            videoInitDir = "file:///e/mobile/video/";
         }
         else if (SessionManager.getDeviceType() == 10)
         {
            videoInitDir = "file:///c/mobile/video/";
         }         
         else if (SessionManager.getDeviceType() == 13)
         {
            videoInitDir = "file:///phone/Video/";
         }
         else if (SessionManager.getDeviceType() == 6)
         {
            videoInitDir = "file:///videos/video clips/";
         }
         else if (SessionManager.getDeviceType() == 11)
         {
            videoInitDir = "file:///A:/Video clips/";
         }
         else if (SessionManager.getDeviceType() == 8)
         {
            videoInitDir ="file:///Videos/Videos/";
         }
         else if (SessionManager.getDeviceType() == 9)
         {
            videoInitDir = "file:///efs-videos/";
         }
      }
      return videoInitDir;
   }
   
   public static String getExternalVideoDir()
   {
      if (externalVideoInitDir == null)
      {
         externalVideoInitDir = SessionManager.midlet.getAppProperty("Dev-VidExInitDir");

         if(externalVideoInitDir != null)
         {
            return externalVideoInitDir;
         }

         externalVideoInitDir = "file:///e:/";

         if (SessionManager.getDeviceType() == 1)
         {
            externalVideoInitDir = "file:///4:/Videos/";
         }
         else if(SessionManager.getDeviceType() == 7)
         {
        	externalVideoInitDir = "file:///e:/Videos/";
         }
         else if (isSemcDevice())
         {
        	externalVideoInitDir = "file:///e:/MSSEMC/Media files/video/camera/";
         }
         else if (SessionManager.getDeviceType() == 5)
         {            
        	externalVideoInitDir = "file:///b/mobile/video/";
         }
         else if (SessionManager.getDeviceType() == 10)
         {
        	externalVideoInitDir = "file:///b/mobile/video/";
         }
         else if (SessionManager.getDeviceType() == 13)
         {
        	externalVideoInitDir = "file:///Memory card/MyVideo/";
         }
         else if (SessionManager.getDeviceType() == 4)
         {
        	externalVideoInitDir = "file:///MemoryStick/MSSEMC/Media files/video/camera/";
         }
         else if (SessionManager.getDeviceType() == 6)
         {
        	externalVideoInitDir = "";
         }
         else if (SessionManager.getDeviceType() == 11)
         {
        	externalVideoInitDir = "";
         }         
         else if (SessionManager.getDeviceType() == 8)
         {
        	externalVideoInitDir ="file:///TFlash/videos/";
         }
         else if (SessionManager.getDeviceType() == 9)
         {
        	externalVideoInitDir = "file:///mmc-videos/";
         }
         /**
          * Check here for the existence of e:/Video Clips and set the default
          * directory to that if it is present
          */
         else if (SessionManager.getDeviceType() == 2 || SessionManager.getDeviceType() == 17)
         {
            // The next-to-last '/'-separated part of fileconn.dir.videos.name is tried as a folder
            // on E:, used only if it exists. Then "Video clips" on E: is tried, then the E: root.
            externalVideoInitDir = null;
            String s = System.getProperty("fileconn.dir.videos.name");
            if(s != null)
            {
               String[] f = TextUtils.split(s, '/');
               if(f.length >= 2)
               {
                  String dp = "file:///E:/" + f[f.length - 2] + "/";
                  if(FileCacheUtil.cacheExists(dp))
                  {
                     externalVideoInitDir = dp;
                  }
                  f = null;
                  s = null;
               }
            }
            if(externalVideoInitDir == null && FileCacheUtil.cacheExists("file:///E:/Video clips/"))
            {
               externalVideoInitDir = "file:///E:/Video clips/";
            }
            if(externalVideoInitDir == null)
            {
               externalVideoInitDir = "file:///E:/";
            }

         }
      }
      return externalVideoInitDir;
   }


   public static String getStorageDir()
   {
      // Saved location 10 skips the card. The card folder is taken without the mount check, and a
      // null falls back to the photo folder.
      String storage = StorageLocationScreen.loadSavedLocation() == 10 ? null : getExternalDir(false); // 10: phone memory
      return storage != null ? storage : getPhotoDir();
   }

   public static String getDbDir()
   {
      if (dbInitDir == null)
      {
         dbInitDir = SessionManager.midlet.getAppProperty("Dev-DBInitDir");

         if(dbInitDir != null)
         {
            return dbInitDir;
         }

         // The photos system property takes precedence over the device table below.
         dbInitDir = System.getProperty("fileconn.dir.photos");

         if(dbInitDir != null)
         {
            return dbInitDir;
         }
         
         if (SessionManager.getDeviceType() == 9)
         {
            dbInitDir = "file:///fs/MyStuff/Pictures/";
         }
         else if ((SessionManager.getDeviceType() == 5) 
           || (SessionManager.getDeviceType() == 10))
         {
            dbInitDir = "file:///a/mobile/picture/";           
         }
         else if(SessionManager.getDeviceType() == 13)
         {
            // Returned without being cached, so this device type looks it up on each call.
            return "file:///phone/Mediabox/";
         }
         else if (SessionManager.getDeviceType() == 6)
         {
            dbInitDir = "file:///A:/";
         }
         else if (SessionManager.getDeviceType() == 12)
         {
            dbInitDir = "file:///PhoneMemory/pictures/camera_semc/100MSDCF/";
         }
         else
         {
            dbInitDir = getPhotoDir();
         }
      }
      return dbInitDir;
   }
   
   /**
    * True only when the photo folder lies under c:/camera/.
    */
   public static boolean isCameraDir(){
	   boolean isCameraDir = false;
	   String photoDir = getPhotoDir();
	   if(photoDir.startsWith("file:///c:/camera/")){
		   isCameraDir = true;
	   }
	   return isCameraDir;
   }
   
   /**
    * The device types treated as SEMC. In the folder tables this test wins over every branch after
    * it.
    */
   public static boolean isSemcDevice(){
	   int dt = SessionManager.getDeviceType();
	   if (dt == 3 || dt == 22 
			   || dt == 15 
			   || dt == 16 
			   || dt == 25
			   || dt == 24
			   || dt == 23){
		   return true;
	   }
	   return false;
   }
      
   /**
    * Picks the store wrapper on devices and the plain store in the emulator, following
    * useAltStore.
    */
   public static RecordStoreAccess openStore(String name, boolean createIfNecessary) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException
   {      
	   RecordStoreAccess rms;
	   if(useAltStore)
	   {
		   rms = RecordStoreWrapper.open(name, createIfNecessary);		   
	   }
	   else
	   {
		   rms = RecordStoreImpl.open(name, createIfNecessary);		   
	   }
	   return rms;
   }
   
   /**
    * On devices the RMS thumbnail cache is wiped first. Then every entry ending in "cogthumb/"
    * under the database folder is deleted. A missing folder ends here without error.
    */
   public static void clearThumbnails() throws Exception
   {
      if (useAltCache) {
         RmsFileAccessor.deleteAll();
      }
      FileAccessor conn = null;
      try
      {
    	  // getDbDir must give a scheme whose connection is a FileAccessor, or this cast fails.
    	  conn = (FileAccessor)openConnection(getDbDir(), Connector.READ);
          if(conn == null || !conn.exists()){
        	  return;
          }
          Enumeration entries = conn.listFiltered("*", true);
          while(entries.hasMoreElements())
          {
             String path = (String)entries.nextElement();
             if(path.endsWith("cogthumb/"))
             {                
                deleteRecursive(conn.getUrl() + path);
             }            	            
          }
      }
      finally
      {
         // Closed in all cases; a close failure is logged, not thrown.
         if(conn != null)
         {
            try
            {
               conn.close();
            }
            catch (IOException e)
            {
               SessionManager.getLogger().logError(ConnectionFactory.class, "clearFiles()", e);	
            }
         }
      }
   }
   
   /**
    * Children are deleted before their folder, since a folder must be empty to delete. Failures
    * are logged and swallowed, so the rest of the tree is still tried.
    */
   private static void deleteRecursive(String path)
   {
	  FileAccessor conn = null;
      try
      {
    	 conn = (FileAccessor)openConnection(path);
         if(conn.isDirectory())
         {
            Enumeration entries = conn.listFiltered("*", true);

            while (entries.hasMoreElements())
            {
               String entry = (String) entries.nextElement();
               deleteRecursive(conn.getUrl() + entry);
            }
         }
         conn.delete();
      }
      catch (Exception ioe)
      {         
    	  SessionManager.getLogger().logError(ConnectionFactory.class, "delete(" + path + ")", ioe);	
      }
      finally
      {
         try
         {
        	// Each level opens and closes its own connection.
        	if(conn != null)
            {
				conn.close();
			}
         }
         catch (IOException e)
         {
        	SessionManager.getLogger().logError(ConnectionFactory.class, "delete(" + path + ")", e);	
         }
      }
   }

}
