package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AffectedJobElement
 */
public class CIM_AffectedJobElementConstants {
   /** Class CIM_AffectedJobElement class name */
   public static final String CCN_NAME = "CIM_AffectedJobElement";
   /** Class CIM_AffectedJobElement CIM_Job affectingelement name */
   public static final String CCN_AFFECTINGELEMENT = "CIM_Job";
   /** Class CIM_AffectedJobElement CIM_ManagedElement affectedelement name */
   public static final String CCN_AFFECTEDELEMENT = "CIM_ManagedElement";


   /** Property AffectedElement name */
   public static final String CPN_AFFECTEDELEMENT = "AffectedElement";

   /** Property AffectingElement name */
   public static final String CPN_AFFECTINGELEMENT = "AffectingElement";

   /** Property ElementEffects name */
   public static final String CPN_ELEMENTEFFECTS = "ElementEffects";

   /** Property OtherElementEffectsDescriptions name */
   public static final String CPN_OTHERELEMENTEFFECTSDESCRIPTIONS = "OtherElementEffectsDescriptions";

}
