/*
 * One domain-list entry: a host name, des, and cache, which must be 1 to allow preloading.
 */
package com.elvenor.advlib.__remote__.framework.DownloadManUtils;

import java.io.Serializable;

public class DomainConfigEntity implements Serializable {
  public String name;
  
  public String des;
  
  public int cache;
}
