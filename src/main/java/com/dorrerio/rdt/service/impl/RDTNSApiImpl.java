/*
 * Wraps an existing NSApi and forwards each overridden call to it. The identity, page and status
 * getters and setters therefore read and write the wrapped object's state. NSApi methods not
 * overridden here run on this object's own inherited fields.
 */
package com.dorrerio.rdt.service.impl;

import pacJnvmApi.NSApi;

/**
 * Made around the NVM's own NSApi: passes each call that RDT makes on an NSApi on to the one it
 * wraps, so RDT runs against the NVM's api object.
 */
public class RDTNSApiImpl extends NSApi {
  private final NSApi nsApi;

  public RDTNSApiImpl(NSApi nsApi) {
    this.nsApi = nsApi;
    // Copies the wrapped object's messageFactory field, because code that reads the field directly
    // on this object would otherwise see whatever value NSApi's own constructor left in it.
    this.messageFactory = nsApi.messageFactory;
  }

  @Override public int ns_get_testid() { return nsApi.ns_get_testid(); }
  @Override public int ns_get_nvmid() { return nsApi.ns_get_nvmid(); }
  @Override public int ns_get_userid() { return nsApi.ns_get_userid(); }
  @Override public int ns_get_sessinst() { return nsApi.ns_get_sessinst(); }
  @Override public int ns_get_groupid() { return nsApi.ns_get_groupid(); }
  @Override public int ns_get_sessid() { return nsApi.ns_get_sessid(); }
  @Override public int ns_get_host_id() { return nsApi.ns_get_host_id(); }
  @Override public int ns_get_js_profiling() { return nsApi.ns_get_js_profiling(); }
  @Override public int ns_get_pageId() { return nsApi.ns_get_pageId(); }
  @Override public int ns_get_pageInstance() { return nsApi.ns_get_pageInstance(); }
  /**
   * Page id and page status are both set and read through the wrapped object, so a setPageId here
   * is seen by ns_get_pageId on either object.
   */
  @Override public void setPageId(int pageId) { nsApi.setPageId(pageId); }
  @Override public String ns_eval_string(String str) { return nsApi.ns_eval_string(str); }
  @Override public int ns_set_assert_status(String name, int status) { return nsApi.ns_set_assert_status(name, status); }
  @Override public void setPageStatus(int status) { nsApi.setPageStatus(status); }
  @Override public int getPageStatus() { return nsApi.getPageStatus(); }
  @Override public void ns_set_page_loadTime(long loadTime) { nsApi.ns_set_page_loadTime(loadTime); }
  @Override public void setRDTDeviceName(String name) { nsApi.setRDTDeviceName(name); }
  @Override public String getRDTDeviceName() { return nsApi.getRDTDeviceName(); }
}
