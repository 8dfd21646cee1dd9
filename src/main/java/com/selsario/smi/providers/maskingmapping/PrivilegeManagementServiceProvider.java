/*
 * Publishes a single privilege-management service instance for the whole array and answers its
 * extrinsic methods. initialize must run first, because it fetches the cluster service that
 * getInstrumentationData later uses for the scoping system name and for the host name and address
 * placed in Name and ElementName. generateInstance builds each instance from that data: getKeys
 * supplies the four key properties, and getProperties reuses them by position. invokeMethod sends
 * AssignAccess through parsing in assignAccess, validation in assignAccessCheckParameters and
 * execution in assignAccessExec, and returns the resulting status as an unsigned 32-bit value.
 * RemoveAccess and any other method name end in an exception.
 */
package com.selsario.smi.providers.maskingmapping;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.smi.library.StorageArrayLibrary;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider.SMI_LOG_LEVEL;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.common.SMIConst.MethodStatus;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;

import java.util.ArrayList;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

/**
 * Provider for SELSARIO_PrivilegeManagementService. It exposes one service instance scoped to the
 * whole array and handles the AssignAccess extrinsic method.
 */
public class PrivilegeManagementServiceProvider
        extends BaseProvider<PrivilegeManagementServiceData> {

    /**
     * Set only by initialize, and getInstrumentationData dereferences it, so enumeration depends
     * on initialize having run first.
     */
    private ClusterService clusterService = null;

    @Override
    public void initialize(ProviderHandle pProviderHandle) throws WBEMException {
        super.initialize(pProviderHandle);
        try {
            // Any failure here is logged and rethrown as a WBEMException, so initialize does not
            // return normally. This includes a bean of another type making the cast throw.
            clusterService = (ClusterService) SpringApplicationContext.getBean("clusterService");
        } catch (Throwable pT) {
            log(SMI_LOG_LEVEL.error, "Unable to talk to instrumentation. initialize ", pT);
            throw GenericOperationErrors.getOtherFailureException(
                    new CIMObjectPath(CLASS_NAME),
                    pT, "EnumerateInstances", "initialize");
        }
    }

    @Override
    protected CIMInstance generateInstance(
            CIMObjectPath pOP, PrivilegeManagementServiceData pDeviceSvcData) throws WBEMException {

        // The requested class name is passed on to getProperties, while the new path itself takes
        // its class from mClassName.
        String classname = pOP.getObjectName();
        try {
            CIMProperty<?>[] keys = getKeys(pDeviceSvcData);
            // The path keeps the caller's scheme, host, port and namespace but takes its keys from
            // the data object, so the returned instance carries the provider's key values rather
            // than whatever keys the request held.
            CIMObjectPath op = new CIMObjectPath(
                    pOP.getScheme(),
                    pOP.getHost(),
                    pOP.getPort(),
                    pOP.getNamespace(),
                    mClassName,
                    keys);

            // The same key array is passed in, so the four key properties appear in the instance
            // exactly as they do in its path.
            CIMProperty<?>[] props = getProperties(pDeviceSvcData, classname, keys);
            CIMInstance ci = new CIMInstance(op, props);
            return (ci);
        } catch (Throwable th) {
            // Catch real exception, make WBEMException with CIM_ERR_FAILED
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
        }
    }

    @Override
    protected void getInstrumentationData(
            CloseableAddableIterator<PrivilegeManagementServiceData> pIter,
            String[] pPropertyList) {

        // Set up data values.
        try {
            // Both scoping values are computed for SystemScope.EntireArray, so
            // SystemCreationClassName and SystemName name the array-wide scoping system.
            String scopingClass = StorageArrayLibrary.getScopingSystemClass(SMIConst.SystemScope.EntireArray);
            String scopingName = StorageArrayLibrary.getScopingSystemName(clusterService, SMIConst.SystemScope.EntireArray);

            // Exactly one data object is built and added per call, so enumeration yields a single
            // instance.
            PrivilegeManagementServiceData svcData = new PrivilegeManagementServiceData(pPropertyList);
            svcData.SetSystemCreationClassName(scopingClass);
            svcData.SetSystemName(scopingName);
            svcData.SetCreationClassName(getClassName());
            // Name is the schema, a colon, the class suffix, then the host name and address,
            // joined by underscores. For schema "X", suffix "Y", host "h" and address "a" it is
            // "X:Y_h_a", so nodes with different host names or addresses get different Name keys.
            String name = String.format("%s:%s_%s_%s",
                    getClassSchema(),
                    getClassSuffix(),
                    clusterService.getLocalHostName(),
                    clusterService.getLocalHostAddress());
            svcData.SetName(name);
            // ElementName uses the same pieces with "Element" after the suffix, giving
            // "X:YElement_h_a" for the example above.
            String elementName = String.format("%s:%sElement_%s_%s",
                    getClassSchema(),
                    getClassSuffix(),
                    clusterService.getLocalHostName(),
                    clusterService.getLocalHostAddress());
            svcData.SetElementName(elementName);
            pIter.add(svcData);
        } finally {
            // done is called in finally so the iterator is closed even when a lookup throws; the
            // exception itself still leaves this method because there is no catch.
            pIter.done();
        }
    }

    //
    // Validates the input arguments of AssignAccess.
    //
    private MethodStatus assignAccessCheckParameters(
            CIMObjectPath subject,
            Boolean privilegeGranted, // True for assignment if Privilege is null
            UnsignedInteger16[] activities,
            String[] activityQualifiers,
            UnsignedInteger16[] qualifierFormats,
            CIMObjectPath target,
            CIMObjectPath privilege // overrides other parameters
    ) {

        // Checks run in a fixed order and stop at the first failure, so only one warning is logged
        // and later arguments are not examined.
        MethodStatus status = MethodStatus.CompletedOK;

        // Subject must be non-null. Each later check requires that exactly one of privilege and
        // the named argument is non-null, so a call passes either privilege alone or all four of
        // privilegeGranted, activities, activityQualifiers and qualifierFormats. For example,
        // privilege null with qualifierFormats missing fails at the qualifierFormats check.
        if (null == subject) {
            status = MethodStatus.InvalidParameter;
            log(SMI_LOG_LEVEL.warn, "assignAccess was called with invalid null subject argument", null);
        } else if ((null != privilegeGranted && null != privilege)
                || (null == privilegeGranted && null == privilege)) {
            status = MethodStatus.InvalidParameter;
            log(SMI_LOG_LEVEL.warn, "assignAccess was called with invalid privilegeGranted argument", null);
        } else if ((null != activities && null != privilege)
                || (null == activities && null == privilege)) {
            status = MethodStatus.InvalidParameter;
            log(SMI_LOG_LEVEL.warn, "assignAccess was called with invalid activities argument", null);
        } else if ((null != activityQualifiers && null != privilege)
                || (null == activityQualifiers && null == privilege)) {
            status = MethodStatus.InvalidParameter;
            log(SMI_LOG_LEVEL.warn, "assignAccess was called with invalid activitiesQualifiers argument", null);
        }// TODO - verify that ActivityQualifiers is a valid set based on Activities
        else if ((null != qualifierFormats && null != privilege)
                || (null == qualifierFormats && null == privilege)
                // TODO - verify that QualifierFormats is a valid set based on Activities
                ) {
            status = MethodStatus.InvalidParameter;
            log(SMI_LOG_LEVEL.warn, "assignAccess was called with invalid qualifierFormats argument", null);
        }

        // CompletedOK comes back only when every check passed; the target argument takes no part
        // in any check.
        return status;
    }

    //
    // Executes AssignAccess; currently grants nothing.
    //
    private MethodStatus assignAccessExec(
            ArrayList<CIMObjectPath> outAuthPrivileges, // OUT - OutputAuthorizedPrivileges
            CIMObjectPath subject,
            Boolean privilegeGranted, // True for assignment if Privilege is null
            UnsignedInteger16[] activities,
            String[] activityQualifiers,
            UnsignedInteger16[] qualifierFormats,
            CIMObjectPath target,
            CIMObjectPath privilege) { // overrides other parameters

        // Returns CompletedOK without adding to outAuthPrivileges, so assignAccess writes no
        // OutputAuthorizedPrivileges argument after it.
        return MethodStatus.CompletedOK;
    }

    //
    // Parses, validates and executes AssignAccess.
    //
    private MethodStatus assignAccess(CIMObjectPath hdr, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) {

        // Starts as InvalidParameter, but every path below either returns early or overwrites it
        // with the validation result.
        MethodStatus status = MethodStatus.InvalidParameter;

        // Input arguments
        CIMObjectPath subject = null;
        Boolean privilegeGranted = null; // True for assignment if Privilege is null
        UnsignedInteger16[] activities = null;
        String[] activityQualifiers = null;
        UnsignedInteger16[] qualifierFormats = null;
        CIMObjectPath target = null;
        CIMObjectPath privilege = null; // overrides other parameters

        // Transform input arguments
        for (CIMArgument<?> inArg : inArgs) {
            // Each argument is matched by exact, case-sensitive name. A repeated name overwrites
            // the earlier value, and a value of the wrong type makes its cast throw
            // ClassCastException.
            String argName = inArg.getName();
            // A null or empty name, or any name not listed below, ends parsing at once with
            // InvalidParameter, before validation runs.
            if (StringUtils.isEmpty(argName)) {
                log(SMI_LOG_LEVEL.error, "assignAccess called with invalid null or empty parameter name", null);
                return MethodStatus.InvalidParameter;
            } else if (SubjectArgName.equals(argName)) {
                // Subject and Target are assigned even when their value is null; a null subject is
                // then rejected by assignAccessCheckParameters.
                subject = (CIMObjectPath) inArg.getValue();
            } else if (PrivilegeGrantedArgName.equals(argName)) {
                // A null value leaves the variable null, which validation treats the same as an
                // absent argument.
                if (null != inArg.getValue()) {
                    privilegeGranted = (Boolean) inArg.getValue();
                }
            } else if (ActivitiesArgName.equals(argName)) {
                if (null != inArg.getValue()) {
                    activities = (UnsignedInteger16[]) inArg.getValue();
                }
            } else if (ActivityQualifiersArgName.equals(argName)) {
                if (null != inArg.getValue()) {
                    activityQualifiers = (String[]) inArg.getValue();
                }
            } else if (QualifierFormatsArgName.equals(argName)) {
                if (null != inArg.getValue()) {
                    qualifierFormats = (UnsignedInteger16[]) inArg.getValue();
                }
            } else if (TargetArgName.equals(argName)) {
                target = (CIMObjectPath) inArg.getValue();
            } else if (PrivilegeArgName.equals(argName)) {
                if (null != inArg.getValue()) {
                    privilege = (CIMObjectPath) inArg.getValue();
                }
            } else {
                log(SMI_LOG_LEVEL.error,
                        String.format("assignAccess was called with invalid parameter name: %s", argName),
                        null);
                return MethodStatus.InvalidParameter;
            }
        }

        // Verify that input arguments are valid
        status = assignAccessCheckParameters(
                subject,
                privilegeGranted,
                activities,
                activityQualifiers,
                qualifierFormats,
                target,
                privilege);

        // Validation failures are returned directly, so assignAccessExec never runs on an argument
        // set that failed the checks.
        if (MethodStatus.CompletedOK != status) {
            return status;
        }

        // Filled by assignAccessExec with the privileges that were granted.
        ArrayList<CIMObjectPath> outAuthPrivileges = new ArrayList<>();

        // Execute
        status = assignAccessExec(
                outAuthPrivileges,
                subject,
                privilegeGranted,
                activities,
                activityQualifiers,
                qualifierFormats,
                target,
                privilege);

        if (MethodStatus.CompletedOK != status) {
            return status;
        }

        // Output OutputAuthorizedPrivileges ...
        if (outAuthPrivileges.size() > 0) {
            // A reference-array type whose element class is this provider's class name and whose
            // length matches the list.
            CIMDataType cdt = new CIMDataType(getClassName(), outAuthPrivileges.size());
            // The caller must supply an outArgs array with at least one slot whenever privileges
            // are returned.
            outArgs[0] = new CIMArgument<>(
                    "OutputAuthorizedPrivileges",
                    cdt,
                    outAuthPrivileges.toArray(new CIMObjectPath[outAuthPrivileges.size()]));
        }

        return status;
    }

    private MethodStatus removeAccess(
            CIMObjectPath subject,
            CIMObjectPath privilege,
            CIMObjectPath target
    ) {

        // Returns CompletedOK without using its arguments, and invokeMethod discards the result.
        return MethodStatus.CompletedOK;
    }

    /**
     * Method called for extrinsic methods.
     *
     * @param opControllerConfigurationService
     * @param pMethodName The name of the method we are invoking
     * @param pInArgs     The input arguments to the method
     * @param pOutArgs    The output arguments for the method
     * @return the return value of the instrument
     * @throws WBEMException
     */
    @Override
    public Object invokeMethod(
            CIMObjectPath opControllerConfigurationService,
            String pMethodName,
            CIMArgument<?>[] pInArgs,
            CIMArgument<?>[] pOutArgs) throws WBEMException {

        // Execute the correct Extrinsic method
        //
        MethodStatus status = MethodStatus.CompletedOK;
        // Method names are compared exactly and case-sensitively. For AssignAccess, the
        // MethodStatus value is wrapped in the UnsignedInteger32 returned to the client.
        if ("AssignAccess".equals(pMethodName)) {
            status = assignAccess(opControllerConfigurationService, pInArgs, pOutArgs);
            return new UnsignedInteger32(status.getValue());
        } else if ("RemoveAccess".equals(pMethodName)) {
            // This branch parses Subject, Target and Privilege and calls removeAccess, then always
            // throws the method-not-supported error, so RemoveAccess never returns a status.
            CIMObjectPath subject = null;
            CIMObjectPath privilege = null;
            CIMObjectPath target = null;

            // Transform input arguments
            for (CIMArgument<?> inArg : pInArgs) {
                // Unlike assignAccess, unknown argument names are skipped here rather than
                // rejected, and null values are stored as they are.
                if ("Subject".equals(inArg.getName())) {
                    subject = (CIMObjectPath) inArg.getValue();
                } else if ("Target".equals(inArg.getName())) {
                    target = (CIMObjectPath) inArg.getValue();
                } else if ("Privilege".equals(inArg.getName())) {
                    privilege = (CIMObjectPath) inArg.getValue();
                }
            }
            // TODO: Verify that subject, target or privilege is valid.
            removeAccess(subject, privilege, target);

            // TODO run this command and return appropriate data.
            throw GenericOperationErrors.getMethodNotSupportedException(
                    opControllerConfigurationService, pMethodName, "InvokeMethod");

        }

        // If we got here, then the method does not exist.
        throw GenericOperationErrors.getNoSuchMethodException(
                opControllerConfigurationService, pMethodName, "InvokeMethod");
    }

    /**
     * getProperties copies these entries by index 0 to 3, so the array must keep exactly these
     * four key properties. The final true marks each one as a key.
     */
    private CIMProperty<?>[] getKeys(PrivilegeManagementServiceData pSvcData) {
        CIMProperty<?>[] keys = new CIMProperty<?>[]{
                new CIMProperty<>("SystemCreationClassName",
                        CIMDataType.STRING_T,
                        pSvcData.getSystemCreationClassName(),
                        true),
                new CIMProperty<>("SystemName",
                        CIMDataType.STRING_T,
                        pSvcData.getSystemName(), true),
                new CIMProperty<>("CreationClassName",
                        CIMDataType.STRING_T,
                        pSvcData.getCreationClassName(), true),
                new CIMProperty<>("Name", CIMDataType.STRING_T,
                        pSvcData.getName(), true)};
        return keys;
    }

    private CIMProperty<?>[] getProperties(
            PrivilegeManagementServiceData pSvcData,
            String pClassname,
            CIMProperty<?>[] pKeys) {

        // The four key properties are followed by ElementName, the only non-key property, which is
        // built without the key flag.
        CIMProperty<?>[] props = new CIMProperty<?>[]{
                pKeys[0],
                pKeys[1],
                pKeys[2],
                pKeys[3],
                new CIMProperty<>("ElementName", CIMDataType.STRING_T,
                        pSvcData.getElementName())};
        return props;
    }

    @Override
    protected String getClassName() {
        // Also supplies CreationClassName in the instance data and the element class of the
        // OutputAuthorizedPrivileges reference array.
        return CLASS_NAME;
    }

    private static final String CLASS_NAME = "SELSARIO_PrivilegeManagementService";

    /**
     * These names are matched exactly in assignAccess; the RemoveAccess branch of invokeMethod
     * uses the same strings as literals.
     */
    private static final String SubjectArgName = "Subject";
    private static final String PrivilegeGrantedArgName = "PrivilegeGranted";
    private static final String ActivitiesArgName = "Activities";
    private static final String ActivityQualifiersArgName = "ActivityQualifiers";
    private static final String QualifierFormatsArgName = "QualifierFormats";
    private static final String TargetArgName = "Target";
    private static final String PrivilegeArgName = "Privilege";
}
