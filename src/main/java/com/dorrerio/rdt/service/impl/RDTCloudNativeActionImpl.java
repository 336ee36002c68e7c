package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTSession;

import pacJnvmApi.NSApi;

/**
 * The page actions of a cloud native session; the page logic is RDTActionImpl's.
 */
public class RDTCloudNativeActionImpl extends RDTActionImpl {
  public RDTCloudNativeActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    super(testConfig, nsApi, session);
  }
}
