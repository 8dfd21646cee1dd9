/*
 * Wraps one CopyTask and flattens its fields into an ordered list of name, value and flag triplets
 * that identify the event. Each call to getEventIdentificationData builds a fresh list from the
 * task's current getter values, so changes to the task show up on the next call.
 */
package com.selsario.skywalk.notificationSystem.events.copy;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.replication.dto.CopyTask;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class CopyEventData implements IEventSpecificDataIF
{
   /**
    * Stored without a null check, so a null task makes getEventIdentificationData throw
    * NullPointerException.
    */
   private CopyTask copyTask;
   
   public CopyEventData(CopyTask copyTask)
   {
      this.copyTask = copyTask;
   }
   
   public CopyTask getCopyTask()
   {
      return copyTask;
   }
   
   @Override
   public List<Triplet<String, String, Boolean>> getEventIdentificationData()
   {
      // Entries are added in a fixed order with snake_case keys, and every entry carries true as
      // its third value.
      List<Triplet<String, String, Boolean>> tripletList = new ArrayList<Triplet<String, String, Boolean>>();
      tripletList.add(new Triplet<String, String, Boolean>("task_guid", copyTask.getTaskGUID(), true));
      // getStatus() must not return null here, since name() is called on its result directly.
      tripletList.add(new Triplet<String, String, Boolean>("status", copyTask.getStatus().name(), true));
      tripletList.add(new Triplet<String, String, Boolean>("partner_host", copyTask.getPartnerHost(), true));
      tripletList.add(new Triplet<String, String, Boolean>("source_pool", copyTask.getSourcePool(), true));
      tripletList.add(new Triplet<String, String, Boolean>("source_project", copyTask.getSourceProject(), true));
      String sourceDataset = copyTask.getSourceDataset();
      // Spring's StringUtils.isEmpty treats both null and "" as empty, so source_dataset is left
      // out rather than added blank; the other string fields are added whatever their value.
      if (!StringUtils.isEmpty(sourceDataset))
      {
         tripletList.add(new Triplet<String, String, Boolean>("source_dataset", sourceDataset, true));
      }
      tripletList.add(new Triplet<String, String, Boolean>("snapshot", copyTask.getSnapshot(), true));
      tripletList.add(new Triplet<String, String, Boolean>("start_time", String.valueOf(copyTask.getStartTime()), true));
      tripletList.add(new Triplet<String, String, Boolean>("end_time", String.valueOf(copyTask.getEndTime()), true));
      tripletList.add(new Triplet<String, String, Boolean>("total", String.valueOf(copyTask.getTotal()), true));
      tripletList.add(new Triplet<String, String, Boolean>("completed", String.valueOf(copyTask.getCompleted()), true));
      tripletList.add(new Triplet<String, String, Boolean>("target_pool_name", copyTask.getPoolName(), true));
      tripletList.add(new Triplet<String, String, Boolean>("target_project_name", copyTask.getProjectName(), true));
      List<String> subProjectNames = copyTask.getSubProjectNames();
      if (!CollectionUtils.isEmpty(subProjectNames))
      {
         // The value is the list's toString form, so a standard list holding a and b gives "[a,
         // b]"; the key is left out when the list is null or empty.
         tripletList.add(new Triplet<String, String, Boolean>("sub_project_names", subProjectNames.toString(), true));
      }
      tripletList.add(new Triplet<String, String, Boolean>("percent_complete", String.valueOf(copyTask.getPercentComplete()), true));
      tripletList.add(new Triplet<String, String, Boolean>("error_code", copyTask.getErrorCode(), true));
      
      return tripletList;
   }
}
