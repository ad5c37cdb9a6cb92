package oracle.dbtools.raptor.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import oracle.dbtools.win32.WindowsSupport;

/**
 * Utility methods for Windows platform. 
 */
public class WindowsUtility {
  
  /**
   * Registry root handles; these two are the only roots the readers below accept.
   */
  public static final int HKEY_CURRENT_USER = 0x80000001;
  public static final int HKEY_LOCAL_MACHINE = 0x80000002;
  
  /**
   * @return Windows account user name
   */
  public static String getUser(){
    return System.getProperty("user.name");
  }
  
  /**
   * @return Windows domain
   */
  public static String getDomain(){
    return WindowsSupport.instance().domain();
  }
  
  /**
   * @return Windows account user name with domain
   */
  public static String getUserWithDomain(){
    return getDomain() + "\\" + getUser();
  }
  
  private WindowsUtility(){}
  
  /**
   * Windows registry.
   * 
   * @param hkey root key
   * @param key key
   * @param valueName value name
   * @return string value
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public static String readString(int hkey, String key, String valueName)
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    // Any other root is refused here before the native registry is touched.
    if(hkey != HKEY_LOCAL_MACHINE && hkey != HKEY_CURRENT_USER){
      throw new IllegalArgumentException("hkey=" + hkey);
    }
    
    return WindowsSupport.instance().registry().readString(hkey, key, valueName);
  }
  
  /**
   * Windows registry.
   * 
   * @param hkey root key
   * @param key key
   * @return list of sub key names
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public static List<String> readStringSubKeys(int hkey, String key)
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    // Same root check as readString.
    if(hkey != HKEY_LOCAL_MACHINE && hkey != HKEY_CURRENT_USER){
      throw new IllegalArgumentException("hkey=" + hkey);
    }

    return WindowsSupport.instance().registry().readStringSubKeys(hkey, key);
  }
  
}
