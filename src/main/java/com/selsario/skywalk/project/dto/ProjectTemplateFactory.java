/*
 * Turns a project purpose string into the matching ProjectTemplate subclass and passes the summary
 * page map to its constructor. An unknown purpose gives null, so callers must check the result.
 */
package com.selsario.skywalk.project.dto;

import java.util.HashMap;
import java.util.Map;

public class ProjectTemplateFactory {
    
    public static ProjectTemplate getProjectTemplate(String purpose, Map<String, HashMap<String,String>> summaryPageInfo) {
        ProjectTemplate pt = null;
        // A switch on a String throws NullPointerException when purpose is null.
        switch  (purpose) {
          
          case "sql_server":
              pt = new SQLServerProjectTemplate(summaryPageInfo);
              break;
          
          case "virtual_server":
              pt = new VirtualServerProjectTemplate(summaryPageInfo);
              break;
          
          case "vmware_vdi":
              pt = new VMWareVDIProjectTemplate(summaryPageInfo);
              break;
          
          case "exchange_2007_server":
              pt = new ExchangeServer2007ProjectTemplate(summaryPageInfo);
              break;
          
          // This purpose builds the combined 2010/2013 template.
          case "exchange_2010_server":
              pt = new ExchangeServer20102013ProjectTemplate(summaryPageInfo);
              break;
          
          case "hyperv_vdi":
              pt = new HyperVVDIProjectTemplate(summaryPageInfo);
              break;
          
          // "custom" maps to the generic template.
          case "custom":
              pt = new GenericProjectTemplate(summaryPageInfo);
              break;
          
          // Any other purpose leaves pt null, and null is returned.
          default: break;
        }
        return pt;
    }

}
