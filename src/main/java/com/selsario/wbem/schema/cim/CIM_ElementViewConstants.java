package com.selsario.wbem.schema.cim;

/*
 Associates a view with the element that it is a view of.
 */

public class CIM_ElementViewConstants extends CIM_DependencyConstants {

    /**
     * Dependent is the view, a CIM_View, and Antecedent is the element that it views.
     */
    public static final String CCN_NAME = "CIM_ElementView";

    /*
     The view.
     */
    public static final String CCN_DEPENDENT = "CIM_View",

    /*
     The true element that this view is a view of.
     */
    CCN_ANTECEDENT = "CIM_ManagedElement",

    /*
     The true element that this view is a view of.
     */
    CPN_ANTECEDENT = "Antecedent",

    /*
     The view.
     */
    CPN_DEPENDENT = "Dependent";
}
