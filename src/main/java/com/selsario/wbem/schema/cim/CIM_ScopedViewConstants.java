package com.selsario.wbem.schema.cim;

/**
 * CIM_ScopedViewConstants represents the set of all classes, 
 * and property names that are part of the CIM_ScopedView class in the CIM Schema. 
 *
 */

public class CIM_ScopedViewConstants extends CIM_DependencyConstants {

    /**
     * The Name for CIM_ScopedView class.
     */
    public final static String CCN_NAME = "CIM_ScopedView";

    /**
     * The Name for CIM_View class.
     */
    public final static String CCN_DEPENDENT = "CIM_View";

    /**
     * The Name for CIM_System class.
     */
    public final static String CCN_ANTECEDENT = "CIM_System";

    /**
     * The Name for usage of Antecedent.
     */
    public final static String CPN_ANTECEDENT = "Antecedent";

    /**
     * The Name for usage of Dependent.
     */
    public final static String CPN_DEPENDENT = "Dependent";

}
