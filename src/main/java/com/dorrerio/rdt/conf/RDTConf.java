/*
 * Object form of the JSON config file, filled by Gson in RDTFileConfig, so field names must match
 * the JSON keys (recording_mode, cloud, local, excludeUrlPatterns and so on). Config holds the
 * recording mode, a cloud section and a local section. The cloud section names a vendor and
 * carries one Cloud entry per vendor, and getCloud returns the entry that vendor selects. Each
 * Cloud holds a hub address, credentials, an optional API base, device types and a network type
 * map.
 */
package com.dorrerio.rdt.conf;

import java.util.HashMap;
import java.util.List;

public class RDTConf 
{
  Config config;
  /**
   * URL patterns from the file's excludeUrlPatterns key; null when the key is absent.
   */
  List<String> excludeUrlPatterns;
  
   
  public Config getConfig()
  {
    return config;
  }
  public void setConfig(Config configObject)
  {
    this.config = configObject;
  }
  public void setExcludeUrlPatterns(List<String> excludeUrlPatterns)
  {
    this.excludeUrlPatterns = excludeUrlPatterns;
  }
  public List<String> getExcludeUrlPatterns()
  {
    return excludeUrlPatterns;
  }
  @Override
  public String toString()
  {
    return "RDTConf [ConfigObject=" + config + ", excludeUrlPatterns=" + excludeUrlPatterns + "]";
  }

  /**
   * Maps the config key; cloud is read from key cloud and local from key local, and both are
   * optional.
   */
  public class Config
  {
    String recording_mode;
    CloudConfig cloud;
    Cloud local;
    
    public String getRecordingMode()
    {
      return recording_mode;
    }

    public CloudConfig getCloudConfig()
    {
      return cloud;
    }
    
    /**
     * Picks the vendor's entry by case-insensitive name: "sl" or "saucelabs" gives sl, and "bs" or
     * "browserstack" gives bs, so "BrowserStack" returns getBs(). A missing cloud section or an
     * empty or unknown vendor returns null, and so does a selected entry that is absent.
     */
    public Cloud getCloud()
    {
      if(cloud != null)
      {
        String vendor = cloud.getVendor();
        
        if(vendor != null && !vendor.isEmpty())
        {
          if(vendor.equalsIgnoreCase("sl") || vendor.equalsIgnoreCase("saucelabs"))
            return cloud.getSl();
          else if(vendor.equalsIgnoreCase("bs") || vendor.equalsIgnoreCase("browserstack"))
            return cloud.getBs();
        }
      }
      return null;
    }

    /**
     * The local entry uses the same Cloud shape, and getCloud never consults it.
     */
    public Cloud getLocal()
    {
      return local;
    }

    
    public void setRecordingMode(String recording_mode )
    {
      this.recording_mode = recording_mode;
    }

    public void setCloud(CloudConfig cloudObject )
    {
      this.cloud = cloudObject;
    }

    public void setLocal(Cloud localObject )
    {
      this.local = localObject;
    }

    @Override
    public String toString()
    {
      return "Config [recording_mode=" + recording_mode + ", CloudConfigObject=" + cloud + ", LocalObject="
             + local + "]";
    }
  }
  /**
   * Vendor name plus the per-vendor entries under keys sl and bs.
   */
  public class CloudConfig
  {
    private String vendor;
    private Cloud sl;
    private Cloud bs;
    
    public String getVendor()
    {
      return vendor;
    }
    public Cloud getSl()
    {
      return sl;
    }
    public Cloud getBs()
    {
      return bs;
    }
    public void setVendor(String vendor)
    {
      this.vendor = vendor;
    }
    public void setSl(Cloud sl)
    {
      this.sl = sl;
    }
    public void setBs(Cloud bs)
    {
      this.bs = bs;
    }
    @Override
    public String toString()
    {
      return "CloudConfig [vendor=" + vendor + ", sl=" + sl + ", bs=" + bs + "]";
    }
    
  }
  /**
   * Device strings per app type; the native value comes from the JSON key nativeApp, since Gson
   * maps by field name and not by getter.
   */
  public class Devices
  {
    private String nativeApp;
    private String web;
    
    public String getNative()
    {
      return nativeApp;
    }
    public String getWeb()
    {
      return web;
    }
    public void setNative(String nativeApp)
    {
      this.nativeApp = nativeApp;
    }
    public void setWeb(String web)
    {
      this.web = web;
    }
    @Override
    public String toString()
    {
      return "Devices [nativeApp=" + nativeApp + ", web=" + web + "]";
    }
  }
  /**
   * Connection details for one Selenium hub, used both for each cloud vendor and for the local
   * setup.
   */
  public class Cloud
  {
    private String hubUrl;
    private String username;
    private String passkey;
    /**
     * Base of the vendor's REST calls in place of the vendor's own addresses; optional.
     */
    private String apiUrl;
    
    Devices devices;
    /**
     * Network type entries as string pairs, kept as read from the file.
     */
    HashMap<String,String> networkType;

    public HashMap<String, String> getNetworkType()
    {
      return networkType;
    }
    public void setNetworkType(HashMap<String, String> networkType)
    {
      this.networkType = networkType;
    }
    public String getHubUrl()
    {
      return hubUrl;
    }
    public String getUsername()
    {
      return username;
    }
    public String getPasskey()
    {
      return passkey;
    }
    public String getApiUrl()
    {
      return apiUrl;
    }
    public Devices getDevices()
    {
      return devices;
    }
    public void setHubUrl(String hubUrl)
    {
      this.hubUrl = hubUrl;
    }
    public void setUsername(String username)
    {
      this.username = username;
    }
    public void setPasskey(String passkey)
    {
      this.passkey = passkey;
    }
    public void setDevices(Devices devicesObject)
    {
      this.devices = devicesObject;
    }
    
    /**
     * apiUrl and networkType are left out of the printed form.
     */
    @Override
    public String toString()
    {
      // The passkey is masked so it does not end up in logs
      return "Cloud [hubUrl=" + hubUrl + ", username=" + username + ", passkey=" + (passkey == null ? null : "****") + ", DevicesObject="
             + devices + "]";
    }
    
    
    
  }
}
