package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTSession;

import pacJnvmApi.NSApi;

/**
 * The page actions of a local web session; the page logic is RDTActionImpl's.
 */
public class RDTLocalWebActionImpl extends RDTActionImpl {
  public RDTLocalWebActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    super(testConfig, nsApi, session);
  }
}
