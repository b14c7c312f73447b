/*
 * Fills a log object with a timestamp, vendor key and API name, and hands it to
 * ThreadManager.pushLog as soon as it is constructed. Calling publish again pushes the same object
 * once more.
 */
package com.ibm.mmms.models.standard;

import com.ibm.mmms.managers.ThreadManager;

public class DepreciatedLog 
{
  private com.ibm.mmms.models.objects.DepreciatedLog dl;

  static final String copyright() {
      return "\n\nLicensed Materials - Property of Example Holdings\nPackage: com.ibm.mmms\n(C) Copyright Example Holdings 2008. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Holdings.\n\n";
  }

  public DepreciatedLog(long timestamp,String vpk,String api)
  {
    dl = new com.ibm.mmms.models.objects.DepreciatedLog();
    dl.setTimestamp(timestamp);
    dl.setVendorKey(vpk);
    dl.setAPI(api);
    publish();
  }

  public void publish()
  {
    ThreadManager.pushLog(dl);
  }

}
