package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTSession;

import pacJnvmApi.NSApi;

/**
 * The page actions of a cloud web session; the page logic is RDTActionImpl's.
 */
public class RDTCloudWebActionImpl extends RDTActionImpl {
  public RDTCloudWebActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    super(testConfig, nsApi, session);
  }
}
