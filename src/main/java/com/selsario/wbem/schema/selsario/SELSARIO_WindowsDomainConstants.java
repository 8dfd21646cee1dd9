/*
 * Names a domain class and one property whose text, unlike the other property names here, is all
 * lower case.
 */
package com.selsario.wbem.schema.selsario;

public class SELSARIO_WindowsDomainConstants
{
   public SELSARIO_WindowsDomainConstants()
   {
   }

   public static final String            CCN_NAME = "SELSARIO_WindowsDomain";

   public static final String            CPN_NAME = "name";
}
