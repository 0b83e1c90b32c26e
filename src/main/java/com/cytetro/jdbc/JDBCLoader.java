package com.cytetro.jdbc;

import com.cytetro.lassopro.LassoJavaModule;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loader class for the JDBC connector.  It looks in the subfolder JDBCDrivers
 * for all ZIP and JAR files in that folder.  For each file the driver class is
 * taken from the Storage Manager if known, otherwise the file is searched for a
 * class implementing java.sql.Driver that can be instantiated.  Each driver
 * found is registered through a JDBCDataSource.
 */
public final class JDBCLoader implements LassoJavaModule {

  /**
   * Name of the folder where the JDBC drivers are located.
   */
  static final String DRIVER_DIR = "JDBCDrivers";

  private static int driverCount = 0;
  
  /**
   * Turns on or off debug logging.
   */
  private static boolean _debugging = false;
  
  /**
   * Executes a native routine to access the Storage Manager.
   * 
   * @param query (String) The SQL statement to pass to SM.
   * @return (String[][]) The results of the SM query.
   */
  private static native String[][] StoreManExecute(String query);
  
	/**
	 * Prints a line to standard output.
	 * 
	 * @param newStuff (String) String to output.
	 */
   private void println(String newStuff) {
     System.out.println(newStuff);
   }

  /**
   * Initializes the JDBC connector with use by the Lasso. Reads through the
   * installed drivers in the JDBCDrivers folder and registers each one.
   */
  public void registerLassoModule() {
    //check for drivers
    File folder = new File(DRIVER_DIR);
    // The relative path resolves against the process working directory, so the folder must sit
    // beside wherever the host was started.
    if (! folder.exists()) {
      println("[JDBC Bridge] JDBCDrivers folder not found.");
      return;
    }                             
    File[] drivers = folder.listFiles();
    if (drivers.length == 0) {
      println("[JDBC Bridge] No drivers found in JDBCDrivers folder.");
      return;
    }
    
    // When no row comes back, debugging keeps its previous value, which starts as off.
    String[][] prefs = StoreManExecute("SELECT data FROM lasso_internal.global_prefs WHERE store_key = 'jdbc_debug_enabled';");
    if (prefs != null && prefs.length > 0) {
      _debugging = prefs[0][0].equalsIgnoreCase("Y");
      println("JDBC Connector debugging is "+(_debugging ? "ON" : "OFF"));
    }
    
    String fileSelectSQL = "SELECT driver_name, certified FROM lasso_internal.jdbc_drivers WHERE file_name = '";
    
    for (int i = 0; i < drivers.length; i++) {
      File driverFile = drivers[i];
      
      //determine file name
      String fname = driverFile.getName(); //file name inside jdbc drivers folder
      // A name without a dot gives an index of -1, so ext becomes the whole name, and such files
      // are skipped unless named exactly "zip" or "jar".
      String ext = fname.substring(fname.lastIndexOf('.') + 1).toLowerCase();
      
      //if folder or using extension other than ZIP or JAR, skip it
      boolean uncertifiedDriver = false;
      if (driverFile.isDirectory() || 
          (! ext.equalsIgnoreCase("zip") && ! ext.equalsIgnoreCase("jar")) ) {
        continue;
      } 
      
      Class<?> driverClass = null;
      
      // quotes in the file name are doubled so they stay inside the SQL literal
      prefs = StoreManExecute(fileSelectSQL + fname.replace("'", "''") + "'");
      // Only the first row's driver_name is used, and certified is never read.
      if (prefs != null && prefs.length > 0) {
        String driver = prefs[0][0];
        if (driver != null && driver.length() > 0) {
          try {
            // If the recorded class cannot be loaded, the file is scanned below as though it had
            // no record.
            driverClass = Class.forName(driver);
          }
          catch (Exception | LinkageError e) {
            if (_debugging) {
              println("[JDBC Loader] "+e.getMessage());
              e.printStackTrace();
            }
            // try to load driver class from the JAR itself below
          }
        }
      }
      
      if (driverClass == null) {
        //Try to load the driver class from this jar file and make this a new driver
        driverClass = findDriverClassIn(driverFile);
        if (driverClass == null) {
          continue;
        }
        // A driver found by scanning rather than from the Storage Manager record is registered as
        // uncertified.
        uncertifiedDriver = true;
      }
      
      try {
        // have a class.  get the data source going
        JDBCDataSource jdbcDS = new JDBCDataSource(driverClass, fname, uncertifiedDriver, _debugging);
        if (jdbcDS == null) {
          System.out.println("[JDBC] Couldn't create JDBC datasource.");
        }
        else {
          jdbcDS.registerLassoModule();
        }
      }
      catch (Exception e) {
        System.err.println("[JDBC Loader] "+e.getMessage());
        if (_debugging) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Finds a Class from the given file that implements java.sql.Driver.
   *
   * @param driverFile The file to find the Class in.
   * @return Representation of a JDBC Driver class (null if not found)
   */
  private Class<?> findDriverClassIn(File driverFile) {
    Class<?> result = null;
    Vector<Class<?>> drivers = new Vector<Class<?>>();
    ZipFile zip = null;
    try {
      final Class<?> DRIVER_CLASS  = Class.forName("java.sql.Driver");
      ZipEntry entry = null;
      zip = new ZipFile(driverFile);
      Enumeration<?> entries = zip.entries();
      while (entries.hasMoreElements()) {
        entry = (ZipEntry)entries.nextElement();
        String cname = entry.getName();
        if (! entry.getName().endsWith(".class")) {
          continue;
        }
                  
        // For example, "org/x/MyDriver.class" becomes "org.x.MyDriver", which Class.forName
        // resolves only through this class's own loader.
        cname = cname.substring(0, cname.lastIndexOf('.')).replace('/', '.');
        Class<?> c = null;
        try {
          // Class.forName also runs each class's static initializers, so every class in the
          // archive is initialized, not only the driver.
          c = Class.forName(cname);
        }
        catch (NoClassDefFoundError e) {
          println("[JDBC Loader] Class not found: "+ cname);
        }
        catch (Exception | LinkageError e) {
          println("[JDBC Loader] "+e.getMessage() );
        }
        if (c != null) {
          // Interfaces and abstract classes cannot be instantiated, so they are never candidates.
          if (DRIVER_CLASS.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
            drivers.addElement(c);
            if (_debugging) {
              println("[JDBC Loader] Discovered JDBC driver class: " + c.getName());
            }
          }
        }
      }
      
      // The first candidate in archive entry order whose no-argument constructor succeeds wins,
      // and later ones are never tried.
      for (int i=0; i < drivers.size(); i++) {
        Class<?> clazz = drivers.elementAt(i);
        try {
          clazz.newInstance();
          if (_debugging) {
            println("[JDBC Loader] Using JDBC driver: " + clazz.getName());
          }
          result = clazz;
          break;
        }
        catch (Exception e) {
          if (_debugging) {
            println("[JDBC Loader] Couldn't instantiate class " + clazz.getName());
            e.printStackTrace();
          }
        }
      }
    }
    catch ( ClassNotFoundException e) {
        System.err.println("[JDBC Loader] "+e.getMessage() );
      }
      catch ( Throwable t) {
        System.err.println("[JDBC Loader] "+t.getMessage() );
        t.printStackTrace();
      }
      finally {
        // A failure while closing is ignored because the result has already been chosen.
        try { 
          if (zip != null) {
            zip.close();
          } 
        } 
        catch (Exception e) {}
      }
    return result;
  }
}
