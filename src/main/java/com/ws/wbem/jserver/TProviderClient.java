package com.ws.wbem.jserver;

import java.util.ArrayList;
import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;

/**
 * This class implements the ProviderHandle object for a provider
 */
public class TProviderClient implements ProviderHandle {

    private final TServer mServer;

    /**
     * True only when the public constructor created the server. close shuts down only servers this
     * client owns, so a server passed to the package constructor stays open for its other users.
     */
    private final boolean mCalled;

    /**
     * Inheritable, so threads started after setThreadData see the same user and session ID as the
     * thread that started them. The value is copied when a child thread is created, so a later
     * setThreadData on the parent is not seen by children that are already running.
     */
    private final InheritableThreadLocal<ThreadData> mThreadData;

    /**
     * Creates a client on top of an existing server. Closing this client
     * leaves the server open.
     * @param server the initial server
     */
    TProviderClient(TServer server) {
        // The server is shared, so close leaves it open.
        mCalled = false;
        mServer = server;
        // Starts empty, so getUser and getSessionID return null until setThreadData runs on this
        // thread or on the thread that created it.
        mThreadData = new InheritableThreadLocal();
    }

    /**
     * Creates a client with its own server for the given host.
     * Closing this client closes that server.
     * @param hostname the host, or null for "."
     * @throws javax.wbem.WBEMException if the server cannot be created
     */
    public TProviderClient(String hostname) throws WBEMException {
        try {
            final String host;
            if (hostname == null) {
                // A null host becomes ".", so new TProviderClient(null) and new
                // TProviderClient(".") create the same kind of server.
                host = ".";
            } else {
                host = hostname;
            }
            // Get the CIMOM handle
            mServer = new TServer(null, host, "10");
        } catch (Exception ex) {
            // Any failure while building the server, not only a WBEMException, is wrapped as
            // CIM_ERR_FAILED. The original exception is kept as the cause, and no client is
            // constructed.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, ex.getMessage(), (CIMInstance[]) null, ex);
        }
        // Set only after the server was built. If construction fails, the throw above means no
        // object exists, so a client never owns a server it could not create.
        mCalled = true;
        mThreadData = new InheritableThreadLocal();
    }

    /**
     * Returns the association classes of the given object.
     *
     * @param objectPath The path of the source class to associate.
     * @param assocClass Valid CIM association class name. Only instances
     *                   of this class and its subclasses will be included
     *                   in the results. If null, all association classes
     *                   are included.
     * @param sourceClass Valid CIM class name. Only instances related to
     *                    objectPath by an association from (or to)
     *                    instances of this class and its subclasses will
     *                    be included in the results. If null, all classes
     *                    are included.
     * @param role Valid property name. Must represent a reference
     *             property of associationClass. Only instances of
     *             associationClass that reference sourceObject through
     *             this reference property are included in the result.
     * @param resultRole Valid property name. Must represent a reference
     *                   property of associationClass. Only instances of
     *                   associationClass whose resultRole reference property
     *                   references a returned instance are included in the
     *                   result.
     * @param includeQualifiers indicates this operation must include the
     *                          qualifiers of the class in the result
     * @return iterator of CIMClass objects representing the associations.
     * @throws WBEMException on error
     */
     public CloseableIterator<CIMClass> associatorClasses (
            CIMObjectPath objectPath,
            String assocClass,
            String sourceClass,
            String role,
            String resultRole,
            boolean includeQualifiers) throws WBEMException {

        // Arguments go to the server unchanged. Unlike getClass, no filtering is applied here, so
        // the server alone decides what includeQualifiers removes.
        return mServer.intassociatorClasses(objectPath, assocClass, sourceClass,
            role, resultRole, includeQualifiers);
    }


    /**
     * Returns the instances associated with the given object.
     *
     * @param objectPath The path of the source class to associate.
     * @param assocClass Valid CIM association class name. Only instances
     *                   of this class and its subclasses will be included
     *                   in the results. If null, all association classes are
     *                   included.
     * @param sourceClass Valid CIM class name. Only instances related to
     *                    objectPath by an association from (or to)
     *                    instances of this class and its subclasses will
     *                    be included in the results. If null, all classes
     *                    are included.
     * @param role Valid property name. Must represent a reference property
     *             of associationClass. Only instances of associationClass
     *             that reference sourceObject through this reference
     *             property are included in the result.
     * @param resultRole Valid property name. Must represent a reference
     *                   property of associationClass. Only instances of
     *                   associationClass whose resultRole reference property
     *                   references a returned instance are included in the
     *                   result.
     * @param propertyList A list of property names. If not null and not
     *                     empty, each result instance includes only the
     *                     properties in the list. If null, all properties
     *                     are included.
     * @return iterator of CIMInstance objects representing the associations.
     * @throws WBEMException on error
     */
    public CloseableIterator<CIMInstance> associatorInstances (
            CIMObjectPath objectPath,
            String assocClass,
            String sourceClass,
            String role,
            String resultRole,
            String[] propertyList) throws WBEMException {

        return mServer.intassociatorInstances(objectPath, assocClass, sourceClass,
            role, resultRole, propertyList);

    }

    /**
     * Implements the operational version of the associators method contained in
     * the WBEMClient Interface. The WBEM Client method for this operation
     * overloads this method with other parameter subsets.
     *
     * @param objectPath The object path to associate.
     * @param assocClass Valid CIM class name. If not null, this parameter
     *                      must represent an association CIM class.
     *                      Only instances of this class and its subclasses
     *                      may be included in the results. If null, all
     *                      association classes shall be applicable.
     * @param sourceClass (Optional) valid CIM class name. The target object
     *                      must be an instance of class, or of a subclass of
     *                      class. If null, no class filtering shall be applied.
     * @param role Valid property name. Must represent a reference property
     *             of assocClass. Only instances of assocClass that reference
     *             targetObject through this reference property are included
     *             in the result. If null, no role filtering shall be applied.
     * @param resultRole (Optional). Valid property name. Must represent a
     *                   reference property of assocClass. Only instances of
     *                   assocClass whose resultRole reference property references
     *                   a returned instance are included in the result.
     *                   If null, no resultRole filtering shall be applied.
     * @param propertyList Valid property names.  If not null and not empty,
     *                     only those properties that are included in the list
     *                     or that are described as key properties shall be
     *                     included in any returned objects.
     * @param filterQuery a filter query string expressing the scope of the
     *                    associations in the search. If null, no filtering is
     *                    implied.
     * @param filterLanguage The name of the filter query language used in the
     *                       filterQuery. If filterQuery is null,
     *                       filterQueryLanguage must be null.
     * @param maxObjectCount maximum number of objects to return in the
     *                      initial response from the server.
     * @param includeQualifiers the operation shall include QUALIFIER elements
     *                          in the response
     * @param timeout Timeout for the operation.
     * @return EnumerateResponse with the CIMInstance objects that were
     *         returned
     * @throws WBEMException on error
     */
    public EnumerateResponse<CIMInstance> associators(
                    CIMObjectPath objectPath,
                    String assocClass,
                    String sourceClass,
                    String role,
                    String resultRole,
                    String[] propertyList,
                    String filterQuery,
                    String filterLanguage,
                    UnsignedInteger32 maxObjectCount,
                    boolean includeQualifiers,
                    UnsignedInteger32 timeout) throws WBEMException {
        return mServer.intassociators(objectPath, assocClass, sourceClass,
             role, resultRole, propertyList, filterQuery, filterLanguage,
             maxObjectCount, includeQualifiers, timeout);
    }

    /**
     * Close the server if this client created it
     */
    public void close() {
        // A client built on a shared server never closes it. For an owned server, every call to
        // close calls the server's close again, because nothing here tracks whether it already
        // ran.
        if (mCalled == true) {
            mServer.close();
        }
    }

    /**
     * Close an enumeration
     * @param path the path the enumeration was opened on
     * @param enumContext non-null enumeration context string
     * @throws WBEMException if error occurs
     */
     public void closeEnumeration (CIMObjectPath path, String enumContext) throws WBEMException {
         mServer.intCloseEnumeration(path, enumContext);
     }

    /**
     * Create a new class in the repository. The client method for this operation
     * overloads this method with other subsets of parameters.
     * @param newClass CIMClass to be created in the repository
     * @throws WBEMException on error
     */
    public void createClass(CIMClass newClass) throws WBEMException {
        mServer.intCreateClass(newClass);
    }

    /**
     * Create a new instance in the repository. The client method for this operation
     * overloads this method with other subsets of parameters.
     * @param newInstance CIMInstance to be created.
     * @return CIMObjectPath of the newly created instance
     * @throws WBEMException on error
     */

     public CIMObjectPath createInstance(CIMInstance
          newInstance) throws WBEMException {
         return mServer.intCreateInstance(newInstance);
    }

    /**
     * Create a new qualifier in the repository.
     * @param qualifier CIMQualifierType to be created in the repository.
     * @throws WBEMException on error
     */
    public void createQualifierType(CIMQualifierType qualifier) throws WBEMException {
        // Creating and modifying a qualifier type both go through intSetQualifierType, so at this
        // layer the two operations are the same call.
        mServer.intSetQualifierType(qualifier);
    }

    /**
     * This operation is used to delete a class in the repository.
     * @param objectPath Valid namespace and CIM Class path.
     * @throws WBEMException on error
     */
     public  void deleteClass(CIMObjectPath objectPath)
           throws WBEMException{
         mServer.intdeleteClass(objectPath);
     }

    /**
     * This operation is used to delete an instance in the repository.
     * @param objectPath Valid namespace and CIM instance path.
     * @throws WBEMException on error
    */

     public void deleteInstance(CIMObjectPath objectPath) throws WBEMException {
         mServer.intdeleteInstance(objectPath);
    }


    /**
     * This operation is used to delete a qualifier in the repository.
     * @param objectPath path of the qualifier type
     * @throws WBEMException on error
     */
    public void deleteQualifierType(CIMObjectPath objectPath) throws WBEMException {
            mServer.intdeleteQualifierType(objectPath);
    }

    /**
     * Delivers an event through the server.
     * @param indication the event instance
     * @param bookmarks the instances passed along with the event
     */

    public void deliverEvent(CIMInstance indication, CIMInstance[] bookmarks) {
        mServer.deliverEvent(indication, bookmarks);
    }


     /**
     * Does nothing; this client needs no initialization.
     * @param namespace ignored
     * @param subject ignored
     * @param locales ignored
     * @throws WBEMException never
     */

    public void initialize(CIMObjectPath namespace, Subject subject,
            Locale[] locales) throws WBEMException {

    }

    /**
     * Enumerates class definitions based on the naming information in
     * the specified objectPath.
     * @param objectPath must be non-null and must contain a valid namespace
     *                   the object name part identifies the target namespace.
     * @param recurse whether subclasses are enumerated recursively
     * @param localOnly if true the response may omit inherited properties
     * @param includeQualifiers all included class qualifiers must be
     *                          returned in each Class.
     * @return an iterator of CIMClass objects
     * @throws WBEMException on error
     */
    @Override
    public CloseableIterator<CIMClass> enumerateClasses(
        CIMObjectPath objectPath,  boolean recurse, boolean localOnly,
        boolean includeQualifiers) throws WBEMException {
        return mServer.intenumClass(objectPath, recurse, localOnly, includeQualifiers);
    }

    /**
     * An instance enumeration operation to implement the client version.
     * The enumeration is always deep.
     *
     * @param objectPath must be non-null and must contain a valid namespace
     *                   the object name part identifies the target namespace.
     * @param propertyList optional list of property names that will be
     *                     returned in response
     * @return iterator of CIMInstances
     * @throws WBEMException on error
     */
    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath objectPath,
            String[] propertyList) throws WBEMException {
        return mServer.intenumInstances(objectPath, true, propertyList);
    }

    /**
     * Performs the WBEM operational version the enumerateInstances command.
     * The enumeration is always deep.
     * @param objectPath Fully qualified object path expressed as a CIMObjectPath
     *         The provided path object contain namespace information. The
     *         Namespace information must be included in the request to identify
     *         the target namespace.
     * @param propertyList optional list of property names that will be
     *                  returned in response
     * @param filterQuery a filter query string expressing the required
     *                associations to the instances traversed for each returned
     *                instance. If null, no filtering is implied.
     * @param filterQueryLanguage the name of the filter query language used
     *                      in the filterQuery. If filterQuery is null,
     *                      filterQueryLanguage must be null.
     * @param maxObjectCount maximum number of objects to return in the
     *                      initial response from the server.
     * @param includeQualifiers the operation shall include QUALIFIER elements
     *                      in the response
     * @param timeout Timeout for the operation.
     * @return EnumerateResponse with the CIMInstance objects that
     *     were returned
     * @throws WBEMException on error
     */
    public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath objectPath,
            String[] propertyList,
            String filterQuery,
            String filterQueryLanguage,
            UnsignedInteger32 maxObjectCount,
            boolean includeQualifiers,
            UnsignedInteger32 timeout) throws WBEMException {
        return mServer.intenumInstances(objectPath, true, propertyList,
            filterQuery, filterQueryLanguage, maxObjectCount,
            includeQualifiers, timeout);
    }

    /**
     * Enumerates the qualifier types available on this namespace
     * @param objectPath The namespace to enumerate the qualifierTypes
     * @return iterator of CIMQualifierType
     * @throws WBEMException on error
     */

    public CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(CIMObjectPath objectPath) throws WBEMException {
        return mServer.intenumQualifierTypes(objectPath);
    }

    /**
     * Executes an query on the namespace and return the results as an iterator.
     *
     * @param objectPath the target namespace
     * @param queryLanguage language used
     * @param query query to be processed
     * @return iterator of CIMInstances
     * @throws WBEMException on error
     */

    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath objectPath, String queryLanguage,
            String query) throws WBEMException {
        return mServer.intexecQuery(objectPath, queryLanguage, query);
    }


    /**
     * Executes an query on the namespace and return the results.
     * @param objectPath Fully qualified object path expressed as a CIMObjectPath
     * @param queryLanguage language used such as WQL
     * @param query query to be processed
     * @param returnQueryResultClass whether the query result class is returned
     * @param maxObjectCount maximum number of objects to return in the
     *                initial response from the server.
     * @param includeQualifiers if true, the provider must include the
     *                          qualifiers for all the returned objects.
     * @param timeout  Timeout for the operation
     * @param resultClass the query result class
     * @return EnumerateResponse with the CIMInstance objects that were
     *         returned
     * @throws WBEMException on error
     */
      public EnumerateResponse<CIMInstance> execQueryInstances(CIMObjectPath objectPath,
              String queryLanguage, String query, boolean returnQueryResultClass,
              UnsignedInteger32 maxObjectCount, boolean includeQualifiers,
              UnsignedInteger32 timeout, CIMClass resultClass)
              throws WBEMException {

          return mServer.intExecQueryInstances(objectPath, queryLanguage,
                  query, returnQueryResultClass, maxObjectCount, includeQualifiers,
                  timeout, resultClass);
      }

    /**
     * Retrieve the class definition selected by the objectPath
     * parameter, filtered by localOnly and includeQualifiers.
     * @param objectPath Fully qualified object path expressed as a CIMObjectPath
     *        The provided path object must contain
     *                   the namespace and the classname parts of the path .
     * @param localOnly If true, any properties, qualifiers not explicitly
     *                  defined in this class is removed. If false, the entire
     *                  definition is returned.
     * @param includeQualifiers must include all class qualifiers
     *                          if either properties, parameters or
     *                          methods are included.
     * @return the filtered CIMClass
     * @throws WBEMException on error
     */
     @Override
     public CIMClass getClass(CIMObjectPath objectPath, boolean localOnly,
             boolean includeQualifiers) throws WBEMException {
         // The server's result is filtered again here with the same flags, so the returned class
         // follows localOnly and includeQualifiers whatever the server did. The server must return
         // a non-null class, since the filter is called on it directly.
         final CIMClass cim = mServer.intgetClass(objectPath, localOnly, includeQualifiers);
         // Filter the results
         return cim.filterProperties(localOnly, includeQualifiers);
    }

    private String getClient() {
        return null;
    }

    /**
     * Get a handle to an Indication provider for the indication class.
     * @param objectPath indication class in which interface is needed.
     * @return the indication provider
     * @throws WBEMException on error
     */
    public IndicationProvider getIndicationProvider(CIMObjectPath objectPath) throws WBEMException {
        return mServer.getIndicationProvider(objectPath);
    }

    /**
     * Get the instance specified by the objectPath parameter, filtered to
     * the given properties.
     * @param objectPath Fully qualified object path expressed as a CIMObjectPath
     *        The provided path object must contain namespace and the
     *                   classname parts of the path . The object path
     *                   includes all key property values to identify the
     *                   unique instance of the class.
     * @param propertyList the properties to keep
     * @return the filtered CIMInstance
     * @throws WBEMException on error
     */

      @Override
      public CIMInstance getInstance(CIMObjectPath objectPath, String[] propertyList)
          throws WBEMException {
          // Filtered again with the same propertyList, as in getClass. The instance the server
          // returns must therefore not be null.
          return mServer.intgetInstance(objectPath, propertyList)
              .filterProperties(propertyList);
    }

      /**
       * Passes the path, namespace and timeout to the server unchanged. Unlike getInstance, no
       * property filtering is applied on this side.
       */
      public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath objectPath,
              String namespace,
              UnsignedInteger32 timeout)
      throws WBEMException {
          return mServer.intGetInstances(objectPath, namespace,
          timeout);
      }

      /**
       * Like getInstances, but through intGetInstancesWithPath. The server's response is returned
       * unfiltered.
       */
      public EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath objectPath,
                String namespace,
              UnsignedInteger32 timeout)
      throws WBEMException {

          return mServer.intGetInstancesWithPath(objectPath, namespace,
              timeout);
    }

    /**
     * Retrieve the value of the property specified. Supported are
     * the principal, the session ID and the client host.
     * @param propName String [Required] The name of the property to
     *                get the value for. This property must not be null.
     * @return the property value requested.
     * @throws IllegalArgumentException if the property is not supported
     */

   @Override
   public String getProperty(String propName) {
      // A null propName throws NullPointerException here, before any name is compared. Names must
      // match exactly, including case.
      if (propName.equals("javax.wbem.provider.Principal")) {
         // Principal and session ID come from the calling thread's data. Both are null when
         // setThreadData never ran on this thread or on the thread that created it.
         return getUser();
      } else if (propName.equals("javax.wbem.provider.SessionID")) {
           return getSessionID();
      } else if (propName.equals("javax.wbem.provider.ClientHost")) {
          // The client host is always null, because getClient returns null.
          return getClient();
      } else {
          // Any other name is rejected without a message. setProperty rejects every name, so all
          // three supported properties are read-only.
          throw new IllegalArgumentException();
      }
    }

    /**
     * Returns the server's qualifier type as is, with no filtering on this side.
     */
    public CIMQualifierType getQualifierType(CIMObjectPath objectPath) throws WBEMException {
      return mServer.intgetQualifierType(objectPath);
    }

    /**
     * Gets the locales effective for this request. Requested locales
     * are not tracked, so this always returns null.
     *
     * @return null
     */

    public Locale[] getRequestedLocales() {
        return null;
    }

    /**
     * Returns null when the current thread has no thread data.
     */
    private String getSessionID() {
        // Find the session ID in the thread data
        final ThreadData data = mThreadData.get();
        final String sessionID;
        if (data != null) {
            sessionID = data.getSessionID();
        } else {
            sessionID = null;
        }
        return sessionID;
    }

    /**
     * Same lookup as getSessionID; returns null when the current thread has no thread data.
     */
    private String getUser() {
        final ThreadData data = mThreadData.get();
        final String user;
        if (data != null) {
            user = data.getUser();
        } else {
            user = null;
        }
        return user;
    }
    /**
     * Invoke method allows a provider defined action to be executed and values
     * reported.
     * <p><b>Input/output parameter notes</b><br/> Some parameters are
     * provided to the invokeMethod operation as <i>inParameters</i> or
     * <i>outParameters</i>. Parameters flagged as IN in a MOF file are
     * provided as an <i>inParameter</i> and parameters flagged as OUT
     * in a MOF file are provided as <i>outParameters</i>
     * </p><p><b>Null parameters</b><br/> Some parameters are flagged as
     * &quot;optional&quot; and may therefore be "not supplied" by passing
     * a null value or an array containing only nulls, as appropriate.
     * For example a <i>description</i> parameter flagged as "optional"
     * is only set in a method call if the description is known.</p>
     * @param objectPath an instance of class provides the method (e.g.
     *        alarm instance to acknowledge)
     * @param methodName the name of the method
     * @param inParams input parameters (may be null for void methods)
     * @param outParams output parameters (may be null for void methods)
     * @return object the return value of the method (may be null if none
     *         specified)
     * @throws WBEMException if the invocation fails.
     */
    public Object invokeMethod(CIMObjectPath objectPath, String methodName,
        CIMArgument<?>[] inParams,
        CIMArgument<?>[] outParams) throws WBEMException {

        try {
        // The server fills this list with the output arguments. It is created fresh on every call,
        // so outputs from one call never appear in another.
        final ArrayList<CIMArgument<?>> list = new ArrayList<CIMArgument<?>>();
            final Object ret = mServer.intinvokeMethod(objectPath, methodName,
                inParams, list);
            final CIMArgument<?>[] out = list.toArray(new CIMArgument<?>[list.size()]);
            if (outParams != null) {
                // Copies only as many outputs as both arrays can hold. If the server returns 3
                // outputs and outParams has length 2, the first two are copied and the third is
                // dropped. If it returns 1 output into an array of length 2, the second slot keeps
                // whatever the caller put there. A null outParams discards every output, but the
                // return value is still passed back.
                System.arraycopy(out, 0, outParams, 0, Math.min(out.length, outParams.length));
            }
            return ret;
        } catch (final Exception ex) {
            // Every failure inside the try, including a WBEMException raised by the server, is
            // rethrown as CIM_ERR_FAILED with only the message. The original error code and cause
            // are not carried over.
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, ex.getMessage());
        }
    }

    /**
     * Modify a class in the repository.
     * @param cimClass the modified class
     * @throws WBEMException on error
     */

    public void modifyClass(CIMClass cimClass) throws WBEMException {
        mServer.intModifyClass(cimClass);
    }

    /**
     * Modifies the properties and qualifiers of an existing instance
     * <p>
     * The instance is indentified by the class and key attributes of instance.
     * @param instance the modified instance
     * @param propertyList the properties to modify
     * @throws WBEMException on error
     */

    public void modifyInstance(CIMInstance instance,
            String[] propertyList)
            throws WBEMException {
        mServer.intModifyInstance(instance, propertyList, true);
    }

    /**
     * Modify a qualifier in the repository.
     * @param qualifier the modified CIMQualifierType.
     * @throws WBEMException on error
     */
    public void modifyQualifierType(CIMQualifierType qualifier) throws WBEMException {
        // Same server call as createQualifierType.
        mServer.intSetQualifierType(qualifier);
    }

    /**
     * Get the sources of the association based upon the parameters.
     * @param objectPath reference to the remote object
     * @param resultClass The returned objects must be members of the
     *                    association class or one of its subclasses.
     *                    If null, The result objects may be instances of any
     *                    association class.
     * @param role Valid property name. Must represent a reference property
     *             of associationClass. Only instances of associationClass
     *             that reference sourceObject through this reference property
     *             are included in the result. If null, this parameter shall
     *                    be ignored.
     * @param includeQualifiers cause qualifiers to be returned if true
     * @return an iterator of CIMClass objects that satisfy the match
     *          criteria
     * @throws WBEMException on error
     */
    public CloseableIterator<CIMClass> referenceClasses(
        CIMObjectPath objectPath,
        String resultClass,
        String role,
        boolean includeQualifiers)
        throws WBEMException {
        return mServer.intreferenceClasses(objectPath, resultClass,
            role, includeQualifiers);
    }


    /**
     * This method returns all instances that references the remote object
     * @param objectPath the object realising the association
     * @param resultClass The returned objects must be members of the association class or one of its subclasses. If null, the result objects may be instances of any association class.
     * @param role Valid property name Must represent a reference property of associationClass. If not null. Only instances of associationClass that reference sourceObject through this reference property are included in the result. If null, all reference instances shall be returned.
     * @param propertyList the properties to return
     * @return Iterator over CIMInstance objects realising this association
     * @throws WBEMException on error
     */
    public CloseableIterator<CIMInstance> referenceInstances(
        CIMObjectPath objectPath,
        String resultClass,
        String role,
        String[] propertyList)
        throws WBEMException {
        return mServer.intreferenceInstances(objectPath, resultClass,
            role, propertyList);

    }

   /**
     * This method returns all instances that references the remote object
     * @param objectPath the object reference the remote object
     * @param resultClasses The returned objects must be members of the association class or one of its subclasses. If null, the result objects may be instances of any association class.
     * @param role Valid property name Must represent a reference property of associationClass. If not null. Only instances of associationClass that reference sourceObject through this reference property are included in the result. If null, all reference instances shall be returned.
     * @param propertyList the properties to return
     * @param filterQuery a filter query string
     * @param filterQueryLanguage the language of filterQuery
     * @param maxObjectCount maximum number of objects to return in the initial response from the server.
     * @param includeQualifiers If true all qualifiers shall be included
     * @param timeout Timeout for the operation
     * @return EnumerateResponse with the CIMInstance objects realising this association
     * @throws WBEMException on error
     */
    public EnumerateResponse<CIMInstance> references(
        CIMObjectPath objectPath,
        String resultClasses,
        String role,
        String[] propertyList,
        String filterQuery,
        String filterQueryLanguage,
        UnsignedInteger32 maxObjectCount,
        boolean includeQualifiers,
        UnsignedInteger32 timeout)
        throws WBEMException {
        return mServer.intreferences(objectPath, resultClasses,
            role, propertyList, filterQuery, filterQueryLanguage,
            maxObjectCount, includeQualifiers, timeout);
    }

    /**
     * Setting locales is not supported.
     * @param locales ignored
     * @throws UnsupportedOperationException always
     */
    public void setLocales(Locale[] locales) {
        throw new UnsupportedOperationException();
    }

    /**
     * Setting properties is not supported.
     * @param propName ignored
     * @param value ignored
     * @throws IllegalArgumentException always
     */
    public void setProperty(String propName,
                 String value) {
        throw new IllegalArgumentException();
    }

    /**
     * Records the user and session ID for the current thread and the
     * threads it creates.
     */
    protected void setThreadData(String user, String sessionID) {
        // A new ThreadData replaces the previous one as a whole, so user and session ID are always
        // set together and never mixed from two calls. Either value may be null and is stored as
        // given.
        final ThreadData data = new ThreadData(user, sessionID);
        mThreadData.set(data);
    }

    /**
     * Holds one user and session ID pair for a thread. As an inner class, each instance also keeps
     * a reference to its TProviderClient. Child threads receive the same object as their parent,
     * not a copy.
     */
    class ThreadData {
        String user;
        String sessionID;

        ThreadData(String user, String sessionId) {
            this.user = user;
            this.sessionID = sessionId;
        }

        String getSessionID() {
            return this.sessionID;
        }

        String getUser() {
            return this.user;
        }

    }
}
