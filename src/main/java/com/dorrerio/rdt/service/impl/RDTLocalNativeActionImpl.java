package com.dorrerio.rdt.service.impl;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.dorrerio.rdt.dto.RDTSession;

import pacJnvmApi.NSApi;

/**
 * The page actions of a local native session; the page logic is RDTActionImpl's.
 */
public class RDTLocalNativeActionImpl extends RDTActionImpl {
  public RDTLocalNativeActionImpl(RDTTestConfig testConfig, NSApi nsApi, RDTSession session) {
    super(testConfig, nsApi, session);
  }
}
