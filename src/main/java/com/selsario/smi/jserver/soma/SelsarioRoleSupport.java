/*
 * Grants or refuses a CIM operation name for one of three privilege levels, each a fixed list
 * built from shared operation groups. The constructor concatenates the groups per role, and
 * authorizeRole either returns quietly or logs to both loggers and throws an access-denied
 * WBEMException. SelsarioAuthService builds a fresh instance for each request it authorizes.
 */
package com.selsario.smi.jserver.soma;

import com.ws.wbem.GenericOperationErrors;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

import org.slf4j.LoggerFactory;

/**
 * Holds the CIM operation names each role may run, matched exactly and case-sensitively.
 * JSERVER_ROLE's declaration order sets privilege, most first, and SelsarioAuthService relies on it,
 * so reordering the enum changes who gets what.
 */
class SelsarioRoleSupport {

	/* Administrator: root, Operator: .*(operate)
	 * The arrays below list the CIM operations allowed for each role.
	 */
	public enum JSERVER_ROLE {ROLE_ADMINISTRATOR, ROLE_OPERATOR, ROLE_READONLY};
		
	/**
	 * Schema read operations, granted to all three roles.
	 */
	private static final String[] SchemaOps = {
		"AssociatorClasses",
		"AssociatorClassPaths",
		"EnumerateClasses",
		"EnumerateClassNames",
		"EnumerateQualifierTypes",
		"GetClass",
		"GetQualifierType",
		"ReferenceClasses",
		"ReferenceClassPaths"
	};
	
	/**
	 * Class and qualifier changes, included only in the administrator list.
	 */
	private static final String[]SchemaOperatorOps = {
		"CreateClass",
		"CreateQualifierType",
		"DeleteClass",
		"DeleteQualifierType",
		"ModifyClass",
		"ModifyQualifierType"
	};
	
	/**
	 * Instance writes and method calls, granted to the administrator and operator roles.
	 */
	private static final String[] OperatorOps = {
		"CreateInstance",
		"DeleteInstance",
		"InvokeMethod",
		"InvokeStaticMethod",
		"ModifyInstance"
	};
	
	/**
	 * Instance reads, enumerations and pulls, granted to all three roles.
	 */
	private static final String[] ReadInstanceOps = {
		"AssociatorNames",
		"Associators",
		"CloseEnumeration",
		"EnumerateInstanceNames",
		"EnumerateInstances",
		"EnumerationCount",
		"ExecuteQuery",
		"GetInstance",
		"OpenAssociatorPaths",
		"OpenAssociators",
		"OpenEnumerateInstancePaths",
		"OpenEnumerateInstances",
		"OpenQueryInstances",
		"OpenReferencePaths",
		"OpenReferences",
		"PullInstancePaths",
		"PullInstances",
		"PullInstancesWithPath",
		"ReferenceNames",
		"References"
	};
	
	/**
	 * These are fixed-size lists from Arrays.asList, and contains does a linear, exact,
	 * case-sensitive match.
	 */
	private final List<String> mAdministratorRole;
	private final List<String> mOperatorRole;
	private final List<String> mReadOnlyRole;
	
	public SelsarioRoleSupport(){
		/**
		 * for any of CIM role, 
		 * allowed operations = SchemaOps + ReadOps + any specific permitted Ops in each role 
		 */
		mAdministratorRole = Arrays.asList(concatAll(SchemaOps, SchemaOperatorOps, OperatorOps, ReadInstanceOps));
		// The operator list is 9 schema + 5 operator + 20 read = 34 names, and the administrator
		// list adds the 6 schema-change names for 40. The read-only list has 29.
		mOperatorRole = Arrays.asList(concatAll(SchemaOps, OperatorOps, ReadInstanceOps));
		mReadOnlyRole = Arrays.asList(concatAll(SchemaOps, ReadInstanceOps));
	}

	/**
	 * Each refusal is written to both the java.util.logging logger, under the server's logger
	 * name, and the slf4j logger for this class.
	 */
	private static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
	private final org.slf4j.Logger logger = LoggerFactory.getLogger(SelsarioRoleSupport.class);
	/**
	 * Returns normally when the operation is in the role's list; otherwise control falls through
	 * to the refusal. Example: ROLE_OPERATOR with ModifyClass is not among its 34 names, so it is
	 * refused.
	 */
	protected void authorizeRole( JSERVER_ROLE roleName, String operation )
	        throws WBEMException 
	        {
	    // A null roleName makes this switch throw NullPointerException instead of reaching the
	    // refusal below.
	    switch( roleName ) 
	    {
	        case ROLE_ADMINISTRATOR:
	        	if (mAdministratorRole.contains(operation))
	                return;
	        	break;
	        case ROLE_OPERATOR:
	        	if (mOperatorRole.contains(operation)) 
	                return;
	        	break;
	        case ROLE_READONLY:
	        	if (mReadOnlyRole.contains(operation)) 
	                return;
	        	break;
	        default: 
	        	break;
	        }
	    // This is reached for any operation missing from the role's list, including a null
	    // operation, since contains finds no null entry.
	    mLogger.log( Level.SEVERE, "Failed to authorize role " + roleName + " for operation " + operation +
	                                ". Access denied. " );
	    logger.error("Failed to authorize role " + roleName + " for operation " + operation + 
	    		". JServer access denied. ");
	    throw GenericOperationErrors.getAccessDeniedException();
	}
	
	/**
	 * Copies first into an array sized to the total length, then appends each rest array in order.
	 * For the administrator call, 9+6+5+20 gives 40 slots, with the arrays placed at offsets 0, 9,
	 * 15 and 20.
	 */
	private static String[] concatAll(String[] first, String[] ... rest) {
		  int totalLength = first.length;
		  for (String[] array : rest) {
		    totalLength += array.length;
		  }
		  String[] result = Arrays.copyOf(first, totalLength);
		  int offset = first.length;
		  for (String[] array : rest) {
		    System.arraycopy(array, 0, result, offset, array.length);
		    offset += array.length;
		  }
		  return result;
	}
}
