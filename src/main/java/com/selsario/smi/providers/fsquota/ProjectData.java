/*
 * Plain value holder for one project: ProjectProvider.getInstrumentationData creates it and fills
 * it through the setters, and generateInstance later reads it back through the getters to build
 * the key properties and the instance. No setter checks or changes its argument, so a null passed
 * in becomes a null-valued CIM property.
 */
package com.selsario.smi.providers.fsquota;

import com.selsario.smi.providers.common.BaseData;

/**
 * Holds one SELSARIO_Project row for ProjectProvider. All fields except mElementName become key
 * properties of the instance path, so those six must be set before the instance is built. Unset
 * fields stay null.
 */
public class ProjectData extends BaseData
{
   /**
    * Set by ProjectProvider from the whole-array scoping system; the FS pair below comes from the
    * local-controller scope instead.
    */
   protected String mCSCreationClassName;
   protected String mCSName;
   protected String mFSCreationClassName;
   protected String mFSName;
   protected String mCreationClassName;
   /**
    * Set to the project's dataset name, while mElementName gets the project name.
    */
   protected String mName;
   protected String mElementName;
   
   /**
    * ProjectProvider passes along the property list of the enumeration request unchanged.
    */
   public ProjectData(String[] pPropertyList)
   {
      super(pPropertyList);
   }
   
   public String getCSCreationClassName()
   {
      return mCSCreationClassName;
   }
   
   public String getCSName()
   {
      return mCSName;
   }
   
   public String getFSCreationClassName()
   {
      return mFSCreationClassName;
   }
   
   public String getFSName()
   {
      return mFSName;
   }
   
   public String getCreationClassName()
   {
      return mCreationClassName;
   }
   
   public String getName()
   {
      return mName;
   }
   
   public String getElementName()
   {
      return mElementName;
   }
   
   public void setCSCreationClassName(String cSCreationClassName)
   {
      mCSCreationClassName = cSCreationClassName;
   }

   public void setCSName(String cSName)
   {
      mCSName = cSName;
   }

   public void setFSCreationClassName(String fSCreationClassName)
   {
      mFSCreationClassName = fSCreationClassName;
   }

   public void setFSName(String fSName)
   {
      mFSName = fSName;
   }

   public void setCreationClassName(String creationClassName)
   {
      mCreationClassName = creationClassName;
   }

   public void setName(String name)
   {
      mName = name;
   }

   public void setElementName(String elementName)
   {
      mElementName = elementName;
   }
}
