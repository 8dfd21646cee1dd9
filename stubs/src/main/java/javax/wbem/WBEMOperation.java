// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem;

/**
 * The CIM operations a server carries out, by their operation name.
 */
public enum WBEMOperation {
	ASSOCIATORCLASSES("AssociatorClasses"),
	ASSOCIATORS("Associators"),
	CLOSEENUMERATION("CloseEnumeration"),
	CREATECLASS("CreateClass"),
	CREATEINSTANCE("CreateInstance"),
	CREATEQUALIFIERTYPE("CreateQualifierType"),
	DELETECLASS("DeleteClass"),
	DELETEINSTANCE("DeleteInstance"),
	DELETEQUALIFIERTYPE("DeleteQualifierType"),
	ENUMERATECLASSES("EnumerateClasses"),
	ENUMERATECLASSNAMES("EnumerateClassNames"),
	ENUMERATEINSTANCES("EnumerateInstances"),
	ENUMERATEQUALIFIERTYPES("EnumerateQualifierTypes"),
	EXECUTEQUERY("ExecuteQuery"),
	GETCLASS("GetClass"),
	GETINSTANCE("GetInstance"),
	GETQUALIFIERTYPE("GetQualifierType"),
	INVOKEMETHOD("InvokeMethod"),
	MODIFYCLASS("ModifyClass"),
	MODIFYINSTANCE("ModifyInstance"),
	MODIFYQUALIFIERTYPE("ModifyQualifierType"),
	OPENASSOCIATORS("OpenAssociatorInstances"),
	OPENENUMERATEINSTANCES("OpenEnumerateInstances"),
	OPENQUERYINSTANCES("OpenQueryInstances"),
	OPENREFERENCES("OpenReferenceInstances"),
	PULLINSTANCES("PullInstances"),
	PULLINSTANCESWITHPATH("PullInstancesWithPath"),
	REFERENCECLASSES("ReferenceClasses"),
	REFERENCES("References");

	private final String mName;

	WBEMOperation(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public String toString() {
		return mName;
	}
}
