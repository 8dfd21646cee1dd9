package com.ws.wbem.jserver;

import com.ws.logging.FailSafeLog;
import com.ws.utilities.WSIStandardMessages;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.embed.RequestHandler;
import com.ws.wbem.jserver.utils.WBEMExecutor;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMClassProperty;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.Provider;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class TServer implements WBEMServer {
	private static final String CQN_OUT = "OUT";
    private static final String TRACE1_INITIALIZE_SERVICES_COMPLETED = "Initialize Services Completed.";
    private static final String TRACE_PROVIDER_CALL = "Calling {0} for {1}";
    private static final String TRACE_PROVIDER_RETURN = "{0} for {1} returned.";
    private static final int DEFAULT_ITERATOR_TIMEOUT = 30;
    private AuthService mSecurityService;
    private Logger mLogger;
    private static CIMRepository mRepository;
    private TProviderClient mProviderClient;
    private ProviderAdapterFactory mProvFactory;
    private JServerServices mServices;
    private PullOperations mPullOperations;
    private ExecutorService mExecutor;
    private URLClassLoader dynClassLoader;
    private int mMaxObjectForNonPull;
    
    public void restartJWBEMServer(JServerProperties props) throws Exception {
    	String pDir = JServerProperties.getPropertiesDirectory();
        String rDir = JServerProperties.getRepositoryDirectory(); 		
    	String numProvidersS = JServerProperties.getNumberProviderThreads(); 
        
        JServerTrace.initTrace();
        mLogger = Logger.getLogger("com.ws.wbem.jserver");
        int providerThreads = 10;
        try {
            providerThreads = Integer.parseInt(numProvidersS);
        } catch (NumberFormatException nfe) {
            LogRecord lr = new LogRecord(Level.WARNING, "Unable to parse property {0}, defaulting to 10");
            Object[] params = new Object[1];
            params[0] = "com.ws.jserver.providerthreads";
            lr.setParameters(params);
            lr.setThrown(nfe);
            mLogger.log(lr);
        }

		mExecutor = new ThreadPoolExecutor(1, 20, 20L, TimeUnit.SECONDS, new SynchronousQueue(), getProviderThreadFactory()); 
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        mMaxObjectForNonPull = JServerProperties.getMaxObjectsPerNonPullRequest();
        
		mProviderClient = new TProviderClient(this);
		mPullOperations = new PullOperations();

        initializeRepository(pDir, rDir);
        
        mProvFactory = new ProviderAdapterFactory(mProviderClient);
        
    	ClassLoader cl = getClass().getClassLoader();
	
		if (cl.getClass().isAssignableFrom(URLClassLoader.class)) {
			dynClassLoader = (URLClassLoader) cl;
		} 
        
        initializeServices();
        
        if (JServerSettings.isEmbedded()) {
        	ProtocolParsers parsers = new ProtocolParsers();
        	if (null != parsers) {
        		ProtocolParsers.Parser p[] = parsers.getParsers();
        		if (p.length < 1) {
                	mServices.close();
                	mServices = null;
                	mSecurityService.close();
                	mSecurityService = null;
                	throw new Exception("No embedded protocol parsers found");        			
        		} else {
        			RequestHandler rh = null;
        			for(ProtocolParsers.Parser parser : p) {
        				rh = parser.getRequestHandler(this);
        				JServerSettings.getEmbeddedData().setParser(rh.getHandlerName(), rh);
        			}        			
        		}
        	} 
        } 
    }
    
    /**
     * Creates an object of TServer
     *
     * @param props The properties that will customize the JWBEMServer
     * @throws Exception  
     */
    public TServer(JServerProperties props) throws Exception {
        this(JServerProperties.getPropertiesDirectory(), JServerProperties.getRepositoryDirectory(),
        		JServerProperties.getNumberProviderThreads());
        ClassLoader cl = getClass().getClassLoader();
		if (cl.getClass().isAssignableFrom(URLClassLoader.class)) {
			dynClassLoader = (URLClassLoader) cl;
		}         
        initializeServices();
        if (JServerSettings.isEmbedded()) {
        	ProtocolParsers parsers = new ProtocolParsers();
        	if (null != parsers) {
        		ProtocolParsers.Parser p[] = parsers.getParsers();
        		if (p.length < 1) {
                	mServices.close();
                	mServices = null;
                	mSecurityService.close();
                	mSecurityService = null;
                	throw new Exception("No embedded protocol parsers found");
        		} else {
        			RequestHandler rh = null;
        			for(ProtocolParsers.Parser parser : p) {
        				rh = parser.getRequestHandler(this);
        				JServerSettings.getEmbeddedData().setParser(rh.getHandlerName(), rh);
        			}
        		}
        	} 
        }        
    }
       
    /**
     * Creates an object of JWBEMServer.
     *
     * @param String propertiesdirectory Directory with properties information
     * @param String repositorydirectory
     **/
     protected TServer(String propertiesdirectory, String repositorydirectory,
    		 String numProvidersS) throws Exception {
    	 
        JServerTrace.initTrace();
        mLogger = Logger.getLogger("com.ws.wbem.jserver");
        int providerThreads = 10;
        try {
            providerThreads = Integer.parseInt(numProvidersS);
        } catch (NumberFormatException nfe) {
            LogRecord lr = new LogRecord(Level.WARNING, "Unable to parse property {0}, defaulting to 10");
            Object[] params = new Object[1];
            params[0] = "com.ws.jserver.providerthreads";
            lr.setParameters(params);
            lr.setThrown(nfe);
            mLogger.log(lr);
        }

		mExecutor = new ThreadPoolExecutor(1, 20, 20L, TimeUnit.SECONDS, new SynchronousQueue(), getProviderThreadFactory()); 
		Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        mMaxObjectForNonPull = JServerProperties.getMaxObjectsPerNonPullRequest();
        
		mProviderClient = new TProviderClient(this);
		mPullOperations = new PullOperations();

        initializeRepository(propertiesdirectory, repositorydirectory);
        
        mProvFactory = new ProviderAdapterFactory(mProviderClient);
    }

    public CloseableIterator<CIMClass> associatorClasses(CIMObjectPath objectName,
            String assocClass, 
            String resultClass, 
            String role, 
            String resultRole, boolean includeQualifiers, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;
        
        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.ASSOCIATORCLASSES);
            return intassociatorClasses(objectName, assocClass, resultClass, role, resultRole, includeQualifiers);
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            if (t.getCause() instanceof WBEMException) {
                throw (WBEMException)t.getCause();
            }
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.ASSOCIATORCLASSES, null);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath objectName,
            String assocClass, 
            String resultClass, 
            String role, 
            String resultRole, String[] propertyList, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;
        
        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.ASSOCIATORS);
            return intassociatorInstances(objectName, assocClass, resultClass, role, resultRole, propertyList);	            
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.ASSOCIATORS, null);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }
    
    public EnumerateResponse<CIMInstance> associators(CIMObjectPath objectName,
            String assocClass, 
            String resultClass, 
            String role, 
            String resultRole, String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            UnsignedInteger32 timeout,
            boolean continueOnError,
            UnsignedInteger32 maxObjectCount, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;
        
        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.ASSOCIATORS);
            return intassociators(objectName, assocClass, resultClass, 
                                 role, resultRole, propertyList, filterQueryLanguage, filterQuery, 
                                 timeout, continueOnError, maxObjectCount);
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            if (t.getCause() instanceof WBEMException) {
                throw (WBEMException)t.getCause();
            }
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
            		WBEMOperation.ASSOCIATORS, null);            
            
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }
    
    /**
     * Authenticates and then tries authorization
     * @param auth
     * @param objectname
     * @param op the operation (only used in authorization layer)
     * @return sessionID associated with the authentication. Can be used as a parameter in the
     * sessionCompleted call
     * @throws WBEMException
     */
    private String authenticateThenAuthorize(WBEMServerAuthentication auth, CIMObjectPath objectname,
                                             WBEMOperation op) throws WBEMException {
        
        mProviderClient.setThreadData(null,null);
        String sessionID = mSecurityService.authenticate(auth.getSubject(), auth.getHost());
        mSecurityService.authorizeRequest(auth.getSubject(), op.getName(), sessionID, objectname);
        mProviderClient.setThreadData(auth.getUserName(), sessionID);
        return sessionID;
    }
    
    private void checkMemory(CIMObjectPath op, WBEMOperation wbemop, String param) throws WBEMException {
        Runtime r = Runtime.getRuntime();
        // If less than 1MB left, try a GC.
        mLogger.fine("Check Memory called");
        mLogger.log(Level.FINE,"FREE MEMORY {0}",Long.valueOf(r.freeMemory()));
        mLogger.log(Level.FINE, "TOTAL MEMORY {0}",Long.valueOf(r.totalMemory()));
        mLogger.log(Level.FINE,"MAX ALLOCATABLE MEMORY {0}",Long.valueOf(r.maxMemory()));
        if (r.freeMemory() < 1000000) {
            r.gc();
            if (r.freeMemory() < 1000000) {
                mLogger.fine("Check Memory called");
                mLogger.log(Level.FINE,"FREE MEMORY {0}",Long.valueOf(r.freeMemory()));
                mLogger.log(Level.FINE, "TOTAL MEMORY {0}",Long.valueOf(r.totalMemory()));
                mLogger.log(Level.FINE,"MAX ALLOCATABLE MEMORY {0}",Long.valueOf(r.maxMemory()));
                if ((r.totalMemory()*1.1) >= r.maxMemory()) {
                    throw WBEMOperationErrors.getWBEMServerExceedsLimitsException(op, wbemop, param);
                }
            } 
        } 
    }

    public void close() {
    	
        if (null != mLogger) {
        	mLogger.info( "Shutdown called!");
        }
        
        if (null != mServices) {
            mServices.close();
            mServices = null;
        } 
        
        try {
            if (null != mLogger) {
                mLogger.info("Call close on all providers");
            }
            mProvFactory.shutdown();
        } catch (Exception e) {
            if (null != mLogger) {            	
                mLogger.log(Level.SEVERE, "Exception shutting down provider factories", e);
            }
        }
        try {
            if (null != mLogger) {
                mLogger.info("Shutting down the log service");
            }
            JServerTrace.close();
        } catch (Exception e) {
            FailSafeLog.failSafe(e);
        }

        try {
            if (null != mRepository) {
                mRepository.shutdown();
            } 
        } catch (Exception e) {
            FailSafeLog.failSafe(e);
        }

        if (null != mSecurityService) {
            mSecurityService.close();            
        }
        
        if (null != mExecutor) {
        	mExecutor.shutdownNow();
        }
        
        try {
        	if (null != dynClassLoader) {
        		dynClassLoader.close();
        	}
        } catch (IOException ioe) {
        	// ok to ignore exception
        } 
        dynClassLoader = null;
       
    }

    public void closeEnumeration(CIMObjectPath objectName,
            String enumerationContext, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;
        
        try { 
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.CLOSEENUMERATION);
            intCloseEnumeration(objectName, enumerationContext);
        }  finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public void createClass(CIMClass cc, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;
        
        try {
            sessionID = authenticateThenAuthorize(auth, cc.getObjectPath(), WBEMOperation.CREATECLASS);
            checkMemory(cc.getObjectPath(),WBEMOperation.CREATECLASS,null);
            intCreateClass(cc);	
        }  finally {
            mSecurityService.sessionCompleted(sessionID);
        }

    }

    public CIMObjectPath createInstance(CIMInstance cimInstance, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;
        
        try {
            sessionID = authenticateThenAuthorize(auth, cimInstance.getObjectPath(), WBEMOperation.CREATEINSTANCE);
            checkMemory(cimInstance.getObjectPath(), WBEMOperation.CREATEINSTANCE,null);
            return intCreateInstance(cimInstance);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public void createQualifierType(CIMQualifierType cq,WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;
        
        try {
            sessionID = authenticateThenAuthorize(auth, cq.getObjectPath(), WBEMOperation.CREATEQUALIFIERTYPE);
            checkMemory(cq.getObjectPath(),WBEMOperation.CREATEQUALIFIERTYPE,null);
            intSetQualifierType(cq);
        }  finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /**
     * Creates or modifies an instance
     *
     * @param cimInstance     the instance to be created or modified
     * @param modify          true if modifying, false if creating
     * @param propertyList    the list of properties to be modified, this can be NULL
     * @param includeQualifiers true if the qualifier of the properties should be modified
     * @return The CIM object path of the created instance, or NULL if it was a modify
     * @throws WBEMException
     */

    private CIMObjectPath csInstance(CIMInstance cimInstance, boolean modify, String propertyList[],
                                     boolean includeQualifiers) throws WBEMException {

        try {
            CIMClass cur;
            cur = null;
            CIMObjectPath newop = cimInstance.getObjectPath();
            PullInstanceProvider pip = null;
            try {
                cur = intgetClass(newop, false, true);
            } catch (WBEMException e) {
                throw e;
            }
            try {
                pip  = mProvFactory.getPullInstanceProvider(cimInstance.getObjectPath(), cur);
            } catch (WBEMException e) {
                throw e;
            }
            if (null == pip) {
                throw WBEMOperationErrors.getOtherFailureException(cimInstance.getObjectPath(),
                                                                              WSIStandardMessages.getMessage("ERROR_PROVIDER_NOT_REGISTERED", cur.getName()),                                    modify ? WBEMOperation.MODIFYINSTANCE:WBEMOperation.CREATEINSTANCE, null);
            }
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.MODIFYINSTANCE, cur.getName()});
            }
            if (modify) {
                pip.modifyInstance(cimInstance, propertyList);
                return null;
            }
            CIMObjectPath op = pip.createInstance(cimInstance);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                        new Object[]{WBEMOperation.MODIFYINSTANCE, cur.getName()});
            }
            return op;
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(cimInstance.getObjectPath(), getUnderlyingCause(t),
                                                                          modify?WBEMOperation.MODIFYINSTANCE:WBEMOperation.CREATEINSTANCE, null);
        }
    }

    public void deleteClass(CIMObjectPath objectName,
                            WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.DELETECLASS);
            intdeleteClass(objectName);
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.DELETECLASS, null);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }

    }

    public void deleteInstance(CIMObjectPath objectName,
                               WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.DELETEINSTANCE);
            intdeleteInstance(objectName);
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.DELETEINSTANCE, null);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public void deleteQualifierType(CIMObjectPath objectName,WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.DELETEQUALIFIERTYPE);
            checkMemory(objectName,WBEMOperation.DELETEQUALIFIERTYPE, null);
            intdeleteQualifierType(objectName);
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.DELETEQUALIFIERTYPE, null);

        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public void deliverEvent(CIMInstance indicationInstance, CIMInstance[] indicationTemplates) {
        mLogger.info("deliverEvent Called");

        for (JServerEventService eventService : mServices.getEventServices()) {
        	try {
        		eventService.deliverEvent(indicationInstance, indicationTemplates);
        	} catch(Throwable t) {
        		mLogger.log(Level.WARNING, "Caught exception from EventService.deliverEvent", t);
        	}
        }
    }

    public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath objectName,
                                                        boolean deep, 
                                                        boolean includeQualifiers,
                                                        boolean includeClassOrigin, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.ENUMERATECLASSES);
            return intenumClass(objectName, deep, includeQualifiers, includeClassOrigin);
        }  finally {
            mSecurityService.sessionCompleted(sessionID);
        }

    }

    public CloseableIterator<CIMObjectPath> enumerateClassNames(CIMObjectPath objectName, boolean deep, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.ENUMERATECLASSNAMES);
            return intenumClassNames(objectName, deep);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath objectName,
            boolean deep, String[] propertyList,
            String filterQueryLanguage,
            String filterQuery,
            UnsignedInteger32 timeout,
            boolean continueOnError,
            UnsignedInteger32 maxObjectCount, WBEMServerAuthentication auth)
                throws WBEMException {
    	
        String sessionID = null;

		try {
			sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.ENUMERATEINSTANCES);
			return intenumInstances(objectName, deep, propertyList, filterQueryLanguage,
					filterQuery, timeout, continueOnError, maxObjectCount);			
		} catch (WBEMException w) {
			throw w;
		} catch (Throwable t) {
			if (t.getCause() instanceof WBEMException) {
				throw (WBEMException)t.getCause();
			}
			throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
					WBEMOperation.ENUMERATEINSTANCES, null);
		} finally {
            mSecurityService.sessionCompleted(sessionID);
		}        
    	
    }
    
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath objectName, boolean deep,
                                                             String[] propertyList, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.ENUMERATEINSTANCES);
            return intenumInstances(objectName, deep, propertyList);	            
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.ENUMERATEINSTANCES, auth.getHost()); 
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public CloseableIterator<CIMQualifierType<?>> enumQualifierTypes(CIMObjectPath objectName,
                                                                     WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.ENUMERATEQUALIFIERTYPES);
            return intenumQualifierTypes(objectName);	            
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.ENUMERATEQUALIFIERTYPES,null); 

        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath objectName, String query,
                                                    String queryLanguage, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.EXECUTEQUERY);												  
            return intexecQuery(objectName,query,queryLanguage);
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.EXECUTEQUERY, null);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }
    
    
    public EnumerateResponse<CIMInstance> execQueryInstances(
            CIMObjectPath objectName, String query, String queryLanguage,
            boolean deep,
            UnsignedInteger32 timeout,
            boolean continueOnError,
            UnsignedInteger32 maxObjectCount,
            CIMClass secondaryClass,
            WBEMServerAuthentication auth)
                throws WBEMException {
    	
        String sessionID = null;
        
        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.EXECUTEQUERY);
            return intExecQueryInstances(objectName, queryLanguage, query,
                    deep, timeout, continueOnError, maxObjectCount,
                    secondaryClass);
            
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            if (t.getCause() instanceof WBEMException) {
                throw (WBEMException)t.getCause();
            }
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
            		WBEMOperation.EXECUTEQUERY, null);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        } 
    }

    public CIMClass getClass(CIMObjectPath objectName, boolean localOnly, boolean includeQualifiers, WBEMServerAuthentication auth)
        throws WBEMException {

        CIMClass cc;
        String sessionID = null;
        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.GETCLASS);
            cc = intgetClass(objectName, localOnly,  includeQualifiers);	            
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
        return cc;
    }

    public IndicationProvider getIndicationProvider(CIMObjectPath objectName) throws WBEMException {
        CIMClass cc = intgetClass(objectName,false,true);	
        return mProvFactory.getCIMIndicationProvider(cc);        
    }

    public CIMInstance getInstance(CIMObjectPath objectName, String[] propertyList,WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
	        sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.GETINSTANCE);
	        CIMInstance result = intgetInstance(objectName,propertyList);
	        if (result == null) {
	            throw WBEMOperationErrors.getClassNotFoundException(objectName,WBEMOperation.GETINSTANCE,null);
	        }
	        return result;
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                    					WBEMOperation.GETINSTANCE, auth.getHost()); 
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }

    }

    public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath objectName,
    		String context, UnsignedInteger32 maxObjectCount, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try { 
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.PULLINSTANCES);
            return intGetInstances(objectName, context, maxObjectCount);
        }  finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }
    
    public EnumerateResponse<CIMInstance> getInstancesWithPath(CIMObjectPath objectName,
    		String context, UnsignedInteger32 maxObjectCount, WBEMServerAuthentication auth)
            throws WBEMException {

        String sessionID = null;

        try { 
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.PULLINSTANCESWITHPATH);
            return intGetInstancesWithPath(objectName, context, maxObjectCount);
        }  finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /*
     * This method will attempt to get an instance of the class specified 
     * and return a ThreadFactory that this can be used with the provider thread pool
     * 
     */
    
    private ThreadFactory getProviderThreadFactory() {
    	ThreadFactory result = null;
    	String threadFactory = JServerProperties.getProviderThreadFactory();
    	
    	if (null != threadFactory) {
	    	try {
	    		result = (ThreadFactory) Class.forName(threadFactory).newInstance();
	    	} catch (Throwable t) {
	    		mLogger.log(Level.SEVERE, "Error loading custom ThreadFactory for providers, using default", t);
	    		result = null;
	    	}
    	}
    	
    	if (null == result) {
    		result = new DaemonThreadFactory();
    	}
    	
    	return result;
    }
 
    public CIMQualifierType getQualifierType(CIMObjectPath objectName,WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.GETQUALIFIERTYPE);
            return intgetQualifierType(objectName);
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.GETQUALIFIERTYPE,null); 

        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }
    
    /**
     * The undelying cause can be a number of nested exceptions. But we don't want them obscured to
     * the overall client. So we advance down the tree to reach the most beneficial diagnostic exception
     * 
     * @param t
     * @return
     */
    private Throwable getUnderlyingCause(Throwable t) {
    	Throwable parent = t;
    	while (null != parent.getCause()) {
    		parent = parent.getCause();
    		if (parent instanceof WBEMException) {
    			break;
    		}
    	}
    	return parent;
    }
    
    private void initializeRepository(String dir, String repositorydirectory) throws Exception {
        try {
            mRepository = JServerRepositoryAdapterFactory.getAdapter(JServerProperties.getRepositoryAdapter());
            mRepository.init(repositorydirectory, mProviderClient);
        } catch (Exception e) {
            FailSafeLog.failSafe(WSIStandardMessages.getMessage("ERROR_CIMOM_REPOSITORY_INIT", (Object[]) null), e);
            throw e;
        }
    }

    private void initializeServices() throws Exception {
        mLogger.info( "Starting J WBEM Server...");
        mSecurityService = JServerSecurityAdapterFactory.getAdapter(JServerProperties.getSecurityPlugin());
        mSecurityService.initialize(mProviderClient);
        
        // Load up the services
        
        mServices = new JServerServices();
        mServices.initialize(this, mProviderClient, mLogger);
        mLogger.info(TRACE1_INITIALIZE_SERVICES_COMPLETED);
        
    }
    
    protected CloseableIterator<CIMClass> intassociatorClasses(CIMObjectPath objectName, 
            String assocClass, 
            String resultClass, 
            String role, 
            String resultRole, boolean includeQualifiers) throws WBEMException {

        try {
            intgetClass(objectName, false, false);
        } catch (WBEMException e) {
            if (e.getID() == WBEMException.CIM_ERR_INVALID_NAMESPACE) {
                throw e;
            }
            return new CloseableAddableIterator(Collections.<CIMClass>emptyList());
        }
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                    new Object[]{WBEMOperation.ASSOCIATORCLASSES, assocClass});
            if (mLogger.isLoggable(Level.FINE)) {
                mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1}, ResultRole: {2}, ResultClass: {3}",
                        new Object[]{WBEMOperation.ASSOCIATORCLASSES, role, resultRole, resultClass});
            }
        }
        CloseableIterator<CIMClass> c = mRepository.associatorClasses(objectName, assocClass, resultClass, role,
                                                                      resultRole, includeQualifiers);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                    new Object[]{WBEMOperation.ASSOCIATORCLASSES, assocClass});
        }
        return c;
    }

    protected CloseableIterator<CIMInstance> intassociatorInstances(CIMObjectPath objectName, 
															 String assocClass, 
															 String resultClass, 
															 String role, 
															 String resultRole, String[] propertyList) throws WBEMException {
    	
    	CloseableAddableIterator<CIMInstance> newiterator =  new CloseableAddableIterator<CIMInstance>(5, mMaxObjectForNonPull);
        
        
        try {
            mExecutor.execute(new ProcessOldStyleProviderRequest(this, newiterator, objectName, assocClass,
            														  resultClass, role, resultRole, propertyList));
        } catch (Throwable t) {
        	mLogger.log(Level.SEVERE, t.getMessage());
        	newiterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage()));
        	newiterator.done();
        }
        return newiterator;
    }
    
    protected EnumerateResponse<CIMInstance> intassociators(CIMObjectPath objectName,
            String assocClass, String resultClass, String role,
            String resultRole, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjectCount) throws WBEMException {
    	
    	// In order for the run to run when several providers are running we need to create a 
    	// thread pool
    	if (continueOnError) {
    		throw WBEMOperationErrors.getContinuationOnErrorNotSupportedException(objectName, WBEMOperation.OPENASSOCIATORS, null);
    	}
    	validateTimeout(timeout, objectName, WBEMOperation.ASSOCIATORS);
    	if ((null == objectName) || (objectName.getKeys() == null) || (objectName.getKeys().length == 0)) {
    		return new EnumerateResponse<CIMInstance>(null, null, true);
    	}
    	
    	CloseableAddableIterator<CIMInstance> newiterator =  new CloseableAddableIterator<CIMInstance>(5);
        ArrayList<Callable<Boolean>> todo = new ArrayList<Callable<Boolean>>();
        CloseableIterator<CIMClass> iter = mRepository.referenceClasses(objectName, assocClass, role, resultClass, true);
        
        while(iter.hasNext()) {
            CIMClass assocName = iter.next();
        	CIMObjectPath newop = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(), objectName.getNamespace(), assocName.getName(), (CIMProperty[])null);        	
        	PullAssociatorProvider apr = null;
        	try {
        		apr = mProvFactory.getPullAssociatorProvider(assocName.getObjectPath(), assocName);
        	} catch (WBEMException w) {
        		throw WBEMOperationErrors.getOtherFailureException(assocName.getObjectPath(), w, WBEMOperation.ASSOCIATORS,null);
        	} 
            if (null != apr) {
                Callable<Boolean> runme = new AssociatorsThread(newop, objectName, 
                						resultClass, role, resultRole, propertyList,
                                        filterQueryLanguage, filterQuery, continueOnError, apr, newiterator);
                todo.add(runme);
            }        	

        }
        
        processCallList(objectName, todo, newiterator, WBEMOperation.ASSOCIATORS);
        return mPullOperations.openInstanceWithPathEnumeration(newiterator, maxObjectCount, 
        							(null != timeout)?timeout:new UnsignedInteger32(30)); 	
    }    
    
    protected void intCloseEnumeration(CIMObjectPath objectName, String enumerationContext)
            throws WBEMException {
    	mPullOperations.closeEnumeration(objectName, enumerationContext);
    }
    
    void intCreateClass(CIMClass cc) throws WBEMException {
        try {
            mRepository.createClass(cc);
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(cc.getObjectPath(), getUnderlyingCause(t),
                                                                          WBEMOperation.CREATECLASS,null); 

        }

    }

    protected CIMObjectPath intCreateInstance(CIMInstance cimInstance) throws WBEMException {
        return csInstance(cimInstance, false, null, true);
    }

    void intdeleteClass(CIMObjectPath objectName) throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                    new Object[]{WBEMOperation.DELETECLASS, objectName.getObjectName()});
        }
        mRepository.deleteClass(objectName);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                    new Object[]{WBEMOperation.DELETECLASS, objectName.getObjectName()});
        }
    }

    void intdeleteInstance(CIMObjectPath objectName) throws WBEMException {
        PullInstanceProvider pip = null;
        try {
        	pip = mProvFactory.getPullInstanceProvider(objectName, null);
        } catch (WBEMException w) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, w,  WBEMOperation.DELETEINSTANCE, null);
        }
        if (null != pip) {
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                        new Object[]{WBEMOperation.DELETEINSTANCE, objectName.getObjectName()});
            }
            pip.deleteInstance(objectName);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                        new Object[]{WBEMOperation.DELETEINSTANCE, objectName.getObjectName()});
            }
        } else {
            throw WBEMOperationErrors.getOtherFailureException(objectName,
                    						WSIStandardMessages.getMessage("ERROR_PROVIDER_NOT_REGISTERED", objectName.getObjectName()),
                    						WBEMOperation.DELETEINSTANCE, null);
        }

    }

    protected void intdeleteQualifierType(CIMObjectPath objectname) throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                    new Object[]{WBEMOperation.DELETEQUALIFIERTYPE, objectname.getObjectName()});
        }
        mRepository.deleteQualifierType(objectname);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                    new Object[]{WBEMOperation.DELETEQUALIFIERTYPE, objectname.getObjectName()});
        }
    }

    protected CloseableIterator<CIMClass> intenumClass(CIMObjectPath objectName, boolean deep,
                                                       boolean includeQualifiers, boolean includeClassOrigin) throws WBEMException {
        mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                new Object[]{WBEMOperation.ENUMERATECLASSES, objectName.getObjectName()});
        CloseableIterator<CIMClass> e =
                mRepository.enumerateClasses(objectName, deep, includeQualifiers, includeClassOrigin);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                    new Object[]{WBEMOperation.ENUMERATECLASSES, objectName.getObjectName()});
        }
        return e;
    }

    protected CloseableIterator<CIMObjectPath> intenumClassNames(CIMObjectPath objectName, boolean deep) throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                    new Object[]{WBEMOperation.ENUMERATECLASSNAMES, objectName.getObjectName()});
        }
        CloseableIterator<CIMObjectPath> e = mRepository.enumerateClassNames(objectName, deep);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                    new Object[]{WBEMOperation.ENUMERATECLASSNAMES, objectName.getObjectName()});
        }
        return e;
    }

    protected CloseableIterator<CIMInstance> intenumInstances(CIMObjectPath objectname, boolean deep,
                                                              String[] propertyList) throws WBEMException {
       	
    	CloseableAddableIterator<CIMInstance> newiterator =  new CloseableAddableIterator<CIMInstance>(5, mMaxObjectForNonPull);
        
        
        try {
            mExecutor.execute(new ProcessOldStyleProviderRequest(this, newiterator, objectname, deep, propertyList));
        } catch (Throwable t) {
        	mLogger.log(Level.SEVERE, t.getMessage());
        	newiterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage()));
        	newiterator.done();
        }
        return newiterator;      
    }
    
    // Fill an iterator by calling the providers of the class and its subclasses and adding the
    // responses as they complete, then open a pull enumeration on that iterator.
    
    
    protected EnumerateResponse<CIMInstance> intenumInstances(CIMObjectPath objectName, boolean deep,
            String propertyList[], String filterQueryLanguage, String filterQuery,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjectCount) throws WBEMException {
    	
    	if (continueOnError) {
    		throw WBEMOperationErrors.getContinuationOnErrorNotSupportedException(objectName, WBEMOperation.OPENENUMERATEINSTANCES, null);
    	}
    	validateTimeout(timeout, objectName, WBEMOperation.ENUMERATEINSTANCES);
    	
    	String deepPropertyList[];
    	ArrayList<String> p = new ArrayList<String>();
    	
    	if (!deep) {
            CIMClass cc = intgetClass(objectName, false, false);
    		CIMClassProperty[] tss = cc.getProperties();
            for(int x = 0, m = tss.length; x < m; x++) {
    			p.add(tss[x].getName());
    		}
    	}
    	deepPropertyList = new String[p.size()];        	
    	p.toArray(deepPropertyList);
    	    	
    	// We need to get the list of the possible subclasses and then construct a pool of calls to the iterator.
    	
    	CloseableIterator<CIMObjectPath> paths = intenumClassNames(objectName, true);        	
    	CloseableAddableIterator<CIMInstance> newiterator =  new CloseableAddableIterator<CIMInstance>(5, maxObjectCount.intValue());

        ArrayList<Callable<Boolean>> todo = new ArrayList<Callable<Boolean>>();
                       
    	// The requested class comes first, then its subclasses
    	int iter = 0;
        
    	while(((iter == 0) || (paths.hasNext()))) {
    		CIMObjectPath c1;
    		if (iter == 0) {
    			iter++;
    			c1 = objectName;
    		} else {
    			c1 = paths.next();
    		}
        	try {
        		PullInstanceProvider pip = null;
        		pip = mProvFactory.getPullInstanceProvider(c1,null);
            
        		if (null != pip) {
        			Callable<Boolean> runme = new EnumerateInstancesThread(c1, deep, propertyList, deepPropertyList,
        															   filterQueryLanguage, filterQuery, 
        															   continueOnError, pip,
        															   newiterator);
        			todo.add(runme);
        		} 
            } catch (WBEMException w) {
            	throw WBEMOperationErrors.getOtherFailureException(c1, w,  WBEMOperation.ENUMERATEINSTANCES, null);            	
            }
    	}
    	// Run the provider calls on the thread pool
    	processCallList(objectName, todo, newiterator, WBEMOperation.ENUMERATEINSTANCES);
        return mPullOperations.openInstanceWithPathEnumeration(newiterator, maxObjectCount, 
        							(null != timeout)?timeout:new UnsignedInteger32(30));    	    	
    }     
    
    protected CloseableIterator<CIMQualifierType<?>> intenumQualifierTypes(CIMObjectPath objectName)
            throws WBEMException {
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                    new Object[]{WBEMOperation.ENUMERATEQUALIFIERTYPES, objectName.getObjectName()});
        }
        CloseableIterator<CIMQualifierType<?>> query = mRepository.enumerateQualifierTypes(objectName);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                    new Object[]{WBEMOperation.ENUMERATEQUALIFIERTYPES, objectName.getObjectName()});
        }
        return query;
    }

    protected CloseableIterator<CIMInstance> intexecQuery(CIMObjectPath objectName, String query, String queryLanguage)
            throws WBEMException {
        WBEMQuery q;

        try {
            q = WBEMQueryLanguageFactory.getQuery(queryLanguage);
        } catch (Exception e) {
            throw WBEMOperationErrors.getUnknownQueryLanguageException(objectName, queryLanguage,null, WBEMOperation.EXECUTEQUERY);
        }
        if (!q.initialize(query)) {
            throw WBEMOperationErrors.getInvalidQueryException(objectName, queryLanguage, query, WBEMOperation.EXECUTEQUERY, null);            
        }
        objectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), objectName.getPort(),
                objectName.getNamespace(), q.getFromClassName(), (CIMProperty[]) null);
        ArrayList<CIMInstance> results = new ArrayList<CIMInstance>();
        Iterator<CIMInstance> res = null;
        // The query goes to the providers of the class and of all its subclasses.
        CloseableIterator<CIMObjectPath> i = intenumClassNames(objectName, true);
        boolean firstClass = true;
        while (i.hasNext() || firstClass) {
            CIMObjectPath op;
            if (firstClass) {
                op = objectName;
                firstClass = false;
            } else {
                CIMObjectPath op1 = i.next();
                op = new CIMObjectPath(op1.getScheme(), op1.getHost(), op1.getPort(),
                        op1.getNamespace(), op1.getObjectName(), objectName.getKeys());
            }
            PullInstanceProvider ip = null;
            try {
            	ip = mProvFactory.getPullInstanceProvider(op, null);
            } catch (WBEMException w) {
                throw WBEMOperationErrors.getOtherFailureException(op, w, WBEMOperation.EXECUTEQUERY, null);
            }
            if (null != ip) {
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                            new Object[]{WBEMOperation.EXECUTEQUERY, op.getObjectName()});
                    if (mLogger.isLoggable(Level.FINE)) {
                        mLogger.log(Level.FINE,
                                "Parameters passed to {0}: ObjectPath: {1}, Query: {2}, QueryLanguage: {3}",
                                new Object[]{WBEMOperation.EXECUTEQUERY, op, query, queryLanguage});
                    }
                }
                res = ip.execQuery(op, query, queryLanguage);
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                            new Object[]{WBEMOperation.EXECUTEQUERY, op.getObjectName()});
                }
            }
            if (null != res) {
                while (res.hasNext()) {
                    results.add(res.next());
                }
            }
        }
        return new CloseableAddableIterator<CIMInstance>(results);
    }
    

    
    @SuppressWarnings("unused")
	public EnumerateResponse<CIMInstance> intExecQueryInstances(
    		CIMObjectPath objectName, String queryLanguage, String query,
            boolean deep,
            UnsignedInteger32 timeout,
            boolean continueOnError,
            UnsignedInteger32 maxObjectCount,
            CIMClass secondaryClass) throws WBEMException {
    	
    	throw WBEMOperationErrors.getOperationNotSupportedByWBEMServerException(objectName, WBEMOperation.OPENQUERYINSTANCES, null);
    }    
    
    protected CIMClass intgetClass(CIMObjectPath objectName,
                                          boolean localOnly,
                                          boolean includeQualifiers) throws WBEMException {
      
		  CIMClass cim;
		  try {
	          if (mLogger.isLoggable(Level.INFO)) {
	              mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.GETCLASS, objectName.getObjectName()});
	          }
	          cim = mRepository.getClass(objectName, localOnly, includeQualifiers);
	          if (mLogger.isLoggable(Level.INFO)) {
	              mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.GETCLASS, objectName.getObjectName()});
	          }
		  } catch (WBEMException w) {
			  throw w;
		  } catch (Throwable t) {
			  throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                      WBEMOperation.GETCLASS,  null);    
		  }
          return cim;
    }

    /*
     * This method will check to see if the instance requested has a provider.
     * If it does, the instance is requested from that provider.
     * 
     */
    
    protected CIMInstance intgetInstance(CIMObjectPath objectName, String[] propertylist) throws WBEMException {
        PullInstanceProvider pip = null;
        try {
            pip = mProvFactory.getPullInstanceProvider(objectName, null);
        } catch (WBEMException w) {
            throw w;
        }
        if (null != pip) {
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.GETINSTANCE, objectName.getObjectName()});
                if (mLogger.isLoggable(Level.FINE)) {
                    mLogger.log(Level.FINE, "Parameters passed to {0}: ObjectPath: {1}, PropertyList: {2}",
                            new Object[]{WBEMOperation.GETINSTANCE, objectName.getObjectName(), Arrays.toString(propertylist)});
                }
            }
            CIMInstance instance = pip.getInstance(objectName, propertylist);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.GETINSTANCE, objectName.getObjectName()});
            }
            return instance;
        } 
        throw WBEMOperationErrors.getOtherFailureException(objectName,
                WSIStandardMessages.getMessage("ERROR_PROVIDER_NOT_REGISTERED", objectName.getObjectName()),
                WBEMOperation.GETINSTANCE, null);
    }    

    public EnumerateResponse<CIMInstance> intGetInstances(CIMObjectPath objectName,
                                                          String context, UnsignedInteger32 maxObjectCount)
            throws WBEMException {
    	
    	// Get Instances is like OpenEnumerate instance as the CIM Operation
    	// will return an iterator
        return mPullOperations.getMaxObjects(objectName, context, maxObjectCount, OperationIteratorType.INSTANCE);
    }
    
    public EnumerateResponse<CIMInstance> intGetInstancesWithPath(CIMObjectPath objectName,
            String enumerationContext, UnsignedInteger32 maxObjectCount)
            throws WBEMException {

		// Get Instances is like OpenEnumerate instance as the CIM Operation
		// will return an iterator

		return mPullOperations.getMaxObjects(objectName,
				enumerationContext, maxObjectCount, OperationIteratorType.INSTANCEWITHPATH);
	}

    protected CIMQualifierType intgetQualifierType(CIMObjectPath objectName) throws WBEMException {
    	CIMQualifierType cqt;
        
        if (mLogger.isLoggable(Level.INFO)) {
			mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.GETQUALIFIERTYPE, objectName.getObjectName()});
		}
		cqt = mRepository.getQualifierType(objectName);
		if (mLogger.isLoggable(Level.INFO)) {
			mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.GETQUALIFIERTYPE, objectName.getObjectName()});
		}
		return cqt;	     
    }

    Object intinvokeMethod(CIMObjectPath objectName,
                           String methodName,
                           CIMArgument<?>[] inParams,
                           ArrayList<CIMArgument<?>> outParams) throws WBEMException {
        CIMClass ci;
        Object returnValue;

        try {
        	if ((null == objectName) || (null == objectName.getObjectName())) {
        		throw WBEMOperationErrors.getInstanceNotFoundException(objectName, WBEMOperation.INVOKEMETHOD, methodName);
        	}
            ci = intgetClass(objectName,false,true);
            CIMMethod methodInfo = ci.getMethod(methodName.substring(methodName.indexOf(".") + 1, methodName.length()));
            if (methodInfo == null) {
                throw WBEMOperationErrors.getNoSuchMethodException(objectName,
                                                        methodName,
                                                        WBEMOperation.INVOKEMETHOD);
            }
            CIMParameter m[] = methodInfo.getParameters();
            // Use the method info to get the number of out parameters 
            int outArgCount = 0;
            for(int i1 = 0, i2 = m.length; i1 < i2; i1++) {
            	// OUT equals true 
                if (isTrueQual(m[i1].getQualifier(CQN_OUT))) {
                    outArgCount++;
                }
            }

            CIMArgument<?>[] outParamValues = new CIMArgument<?>[outArgCount];
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.INVOKEMETHOD, ci.getName()});
                if (mLogger.isLoggable(Level.FINE)) {
                    mLogger.log(Level.FINE, "Parameters passed to {0}: Method: {1}, IN Arguments: {2}",
                            new Object[]{WBEMOperation.INVOKEMETHOD, methodName, Arrays.toString(inParams)});
                }
            }
            PullInstanceProvider pip = null;
            try {
            	pip = mProvFactory.getPullInstanceProvider(objectName, ci);
            } catch (WBEMException w) {
            	throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(w),
                        WBEMOperation.INVOKEMETHOD,  null);    
            }
            if (null == pip) {
                throw WBEMOperationErrors.getOtherFailureException(objectName,
                        WSIStandardMessages.getMessage("ERROR_PROVIDER_NOT_REGISTERED", ci.getName()),
                        WBEMOperation.INVOKEMETHOD, null);
            }
            returnValue = pip.invokeMethod(objectName, methodName, inParams, outParamValues);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.INVOKEMETHOD, ci.getName()});
            }
            for(CIMArgument a : outParamValues){
                outParams.add(a);
            }
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
        	throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                               WBEMOperation.INVOKEMETHOD,  null);    
        }
        return returnValue;
    }

    protected void intModifyClass(CIMClass cc) throws WBEMException {
        // This gets the reference class to be modified and should compare all differences with the new class definition

        try {
            CIMClass cc1 = intgetClass(cc.getObjectPath(), false,true).filterProperties(true, true);
            CloseableIterator<CIMObjectPath> subclasses = intenumClassNames(cc.getObjectPath(), false);
            if (subclasses.hasNext()) {
                throw WBEMOperationErrors.getClassHasSubClassesException(cc.getObjectPath(), WBEMOperation.MODIFYCLASS, null);
            }
            CloseableIterator<CIMInstance> instances = mRepository.enumerateInstances(cc.getObjectPath(), new String[]{}, null, null, false);
            if (instances.hasNext()) {
                throw WBEMOperationErrors.getClassHasInstancesException(cc.getObjectPath(), WBEMOperation.MODIFYCLASS, null);
            }
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL,
                        new Object[]{WBEMOperation.MODIFYCLASS, cc.getName()});
                if (mLogger.isLoggable(Level.FINE)) {
                    mLogger.log(Level.FINE, "Parameters for {0}: New Class: {1}",
                            new Object[]{WBEMOperation.MODIFYCLASS, cc});
                }
            }
            mRepository.modifyClass(cc);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN,
                        new Object[]{WBEMOperation.MODIFYCLASS, cc.getName()});
            }
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(cc.getObjectPath(), getUnderlyingCause(t),
                                                                          WBEMOperation.MODIFYCLASS,  null);
        }
    }

    /**
     * Modifies an instance of a class
     *
     * @param cimInstance  the CIMInstance to be modified
     * @param propertylist the list of properties to be modified, this can be NULL
     * @param includeQualifiers true if the qualifier of the properties should be modified
     * @throws WBEMException
     */


    protected void intModifyInstance(CIMInstance cimInstance, String propertylist[],boolean includeQualifiers) throws WBEMException {
    	csInstance(cimInstance, true, propertylist, includeQualifiers);
    }


    protected CloseableIterator<CIMClass> intreferenceClasses(CIMObjectPath objectName, 
            String assocClass, String role, boolean includeQualifiers) throws WBEMException {

        try {
            intgetClass(objectName, false,false);
        } catch (WBEMException e) {
            if (WBEMException.CIM_ERR_INVALID_NAMESPACE == e.getID()) {
                throw e;
            }
            return new CloseableAddableIterator<CIMClass>(Collections.<CIMClass>emptyList());
        }
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.REFERENCECLASSES, objectName.getObjectName()});
        }
        CloseableIterator<CIMClass> c =
                mRepository.referenceClasses(objectName, assocClass, role, "", includeQualifiers);
        if (mLogger.isLoggable(Level.INFO)) {
            mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.REFERENCECLASSES, objectName.getObjectName()});
        }
        return c;
    }

	protected CloseableIterator<CIMInstance> intreferenceInstances(CIMObjectPath objectname, 
							   String assocClass, String role, String[] propertyList) throws WBEMException {
    	
    	CloseableAddableIterator<CIMInstance> newiterator =  new CloseableAddableIterator<CIMInstance>(5, mMaxObjectForNonPull);
    	try {
    		mExecutor.execute(new ProcessOldStyleProviderRequest(this, newiterator, objectname, assocClass,
                             								 role, propertyList));
    	} catch (Throwable t) {
        	mLogger.log(Level.SEVERE, t.getMessage());
        	newiterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage()));
        	newiterator.done();
    	}
    	return newiterator;
    }
    
    protected EnumerateResponse<CIMInstance> intreferences(CIMObjectPath objectName,
            String assocClass, String role, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjectCount) throws WBEMException {
    	// In order for the run to run when several providers are running we need to create a 
    	// thread pool
    	if (continueOnError) {
    		throw WBEMOperationErrors.getContinuationOnErrorNotSupportedException(objectName, WBEMOperation.OPENREFERENCES, null);
    	}
    	validateTimeout(timeout, objectName, WBEMOperation.REFERENCES);
    	
    	if ((null == objectName) || (objectName.getKeys() == null) || (objectName.getKeys().length == 0)) {
    		throw WBEMOperationErrors.getInstanceNotFoundException(objectName, WBEMOperation.REFERENCES, null);
    	}
    	
    	CloseableAddableIterator<CIMInstance> newiterator =  new CloseableAddableIterator<CIMInstance>(5);
        ArrayList<Callable<Boolean>> todo = new ArrayList<Callable<Boolean>>();
        CloseableIterator<CIMClass> iter = mRepository.referenceClasses(objectName, assocClass, role, "", true);
        while(iter.hasNext()) {
        
        	CIMClass assocName = iter.next();
    		PullAssociatorProvider apr = null;
    		try {
    			apr = mProvFactory.getPullAssociatorProvider(assocName.getObjectPath(), null);
    		} catch (WBEMException w) {
    			throw WBEMOperationErrors.getOtherFailureException(assocName.getObjectPath(), w, WBEMOperation.REFERENCES, null);
    		}
    		if (null != apr) {
    			Callable<Boolean> runme = new ReferencesThread(assocName.getObjectPath(), objectName, role, propertyList,
            	                                 filterQueryLanguage, filterQuery, continueOnError, apr, newiterator);
    			todo.add(runme);
    		}
        }
        processCallList(objectName, todo, newiterator, WBEMOperation.REFERENCES);
        return mPullOperations.openInstanceWithPathEnumeration(newiterator, maxObjectCount, 
        							(null != timeout)?timeout:new UnsignedInteger32(30)); 		
    }

    protected void intSetQualifierType(CIMQualifierType cq) throws WBEMException {
        CIMQualifierType cq1;
        try {

            cq1 =  mRepository.getQualifierType(cq.getObjectPath());
        } catch (WBEMException w) {
            if (w.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.CREATEQUALIFIERTYPE, cq.getName()});
                    if (mLogger.isLoggable(Level.FINE)) {
                        mLogger.log(Level.FINE, "Parameters passed to {0}, Qualifier: {1}",
                                new Object[]{WBEMOperation.CREATEQUALIFIERTYPE, cq});
                    }
                }

                mRepository.createQualifierType(cq);
                if (mLogger.isLoggable(Level.INFO)) {
                    mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.CREATEQUALIFIERTYPE, cq.getName()});
                }
                return;
            }
            throw w;
        }
        if (cq1 == null || cq1.equals(cq)) {
            return;
        }
        mRepository.modifyQualifierType(cq);
    }
    
    public Object invokeMethod(CIMObjectPath objectName, String methodName, CIMArgument<?>[] inparms,ArrayList<CIMArgument<?>> outparms,
                               WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.INVOKEMETHOD);
            return intinvokeMethod(objectName, methodName, inparms, outparms);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }


    }

    private boolean isTrueQual(CIMQualifier<?> q) {
        if (q == null) {
            return false;
        }
        Object o = q.getValue();
        if (o == null || o.equals(Boolean.TRUE)) {
            return true;
        }
        return false;
    }


    public void modifyClass(CIMClass cc, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, cc.getObjectPath(), WBEMOperation.MODIFYCLASS);
            checkMemory(cc.getObjectPath(), WBEMOperation.MODIFYCLASS,null);
            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.MODIFYCLASS, cc.getName()});
                if (mLogger.isLoggable(Level.FINE)) {
                    mLogger.log(Level.FINE, "Parameters passed to {0}: ObjectPath: {1}, Class: {2}",
                            new Object[]{WBEMOperation.MODIFYCLASS, cc.getObjectPath(), cc});
                }
            }
            intModifyClass(cc);

            if (mLogger.isLoggable(Level.INFO)) {
                mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.MODIFYCLASS, cc.getName()});
            }
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }

    }

    public void modifyInstance(CIMInstance cimInstance,String propertylist[], WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;
        
        try {
            sessionID = authenticateThenAuthorize(auth, cimInstance.getObjectPath(), WBEMOperation.MODIFYINSTANCE);
            
            checkMemory(cimInstance.getObjectPath(), WBEMOperation.MODIFYINSTANCE,null);
            intModifyInstance(cimInstance, propertylist,true);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    public void modifyQualifierType(CIMQualifierType cq, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, cq.getObjectPath(), WBEMOperation.MODIFYQUALIFIERTYPE);
            checkMemory(cq.getObjectPath(),WBEMOperation.MODIFYQUALIFIERTYPE,null);
            intSetQualifierType(cq);
        }  finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }

    /*
     * Hands the provider calls to a WBEMExecutor on the thread pool. If there is
     * nothing to run, the iterator is marked done right away.
     */

	private void processCallList(CIMObjectPath objectName, 
			ArrayList<Callable<Boolean>> todo, CloseableAddableIterator newiterator, WBEMOperation op) {

		boolean process = true;
		try {
			if (todo.size() > 0) {		
				try {
					mExecutor.execute(new WBEMExecutor(mExecutor, todo, newiterator));		        			        		
				} catch (Throwable t) {
					mLogger.log(Level.SEVERE, t.getMessage());
					newiterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, t.getMessage()));
					return;
				}
				process = false;
			} 
 				
		} finally {
			if (process) {
				newiterator.done();
			}
		}
	}
    
    public CloseableIterator<CIMClass> referenceClasses(CIMObjectPath objectName, 
            String assocClass, String role,  boolean includeQualifiers, WBEMServerAuthentication auth) throws WBEMException {

        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.REFERENCECLASSES);
            return intreferenceClasses(objectName, assocClass, role,includeQualifiers);	            
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                    WBEMOperation.REFERENCECLASSES,null);    
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }

    }
    
    public CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath objectName, 
            String assocClass, String role, String[] propertylist, WBEMServerAuthentication auth) throws WBEMException {
        String sessionID = null;

        try {
            sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.REFERENCES);
            return intreferenceInstances(objectName, assocClass, role, propertylist);
	            
        } catch (WBEMException w) {
            throw w;
        } catch (Throwable t) {
            throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                                                                          WBEMOperation.REFERENCES,null);
        } finally {
            mSecurityService.sessionCompleted(sessionID);
        }

    }
    
    public EnumerateResponse<CIMInstance> references(CIMObjectPath objectName,
            String assocClass, String role, String[] propertyList,
            String filterQueryLanguage, String filterQuery,
            UnsignedInteger32 timeout, boolean continueOnError,
            UnsignedInteger32 maxObjectCount,  WBEMServerAuthentication auth) throws WBEMException {
    	
    	String sessionID = null;
    	
    	try {
    		sessionID = authenticateThenAuthorize(auth, objectName, WBEMOperation.REFERENCES);
    		return intreferences(objectName, assocClass, role, propertyList,
                                 filterQueryLanguage, filterQuery, timeout, continueOnError, maxObjectCount);
    		
    	} catch (WBEMException w) {
            throw w;
    	} catch (Throwable t) {
    		if (t.getCause() instanceof WBEMException) {
    			throw (WBEMException)t.getCause();
    		}
    		throw WBEMOperationErrors.getOtherFailureException(objectName, getUnderlyingCause(t),
                    WBEMOperation.REFERENCES, null);    
    	} finally {
            mSecurityService.sessionCompleted(sessionID);
        }
    }
    
    private void validateTimeout(UnsignedInteger32 timeout, CIMObjectPath cop, WBEMOperation op) throws WBEMException {
    	long to = DEFAULT_ITERATOR_TIMEOUT;    	
    	if (null != timeout) {
    		to = timeout.longValue();
    	}
    	if ((to < 1) || (to > 60)) {
    		throw WBEMOperationErrors.getInvalidTimeoutException(cop, to, op, null);
    	}
    }
    
    private abstract class EnumerateThread implements Callable<Boolean> {
		protected CIMObjectPath mOP;
		protected String mFilterQueryLanguage;
		protected String mFilterQuery;
		protected boolean mContinueOnError;
		protected Provider mProvider;
	    
	    protected final String mUserName;
	    protected final String mSessionID;
	    protected Authentication mAuthentication;
		
    	public EnumerateThread(CIMObjectPath op, Provider provider,
    			String filterQueryLanguage, String filterQuery,
    			boolean continueOnError) {
    		
    		mOP = op;
    		mProvider = provider;
    		mFilterQueryLanguage = filterQueryLanguage;
    		mFilterQuery = filterQuery;
    		mContinueOnError = continueOnError;
    		// Capture the caller's identity for the worker thread
    		mUserName = mProviderClient.getProperty("javax.wbem.provider.Principal");
    		mSessionID = mProviderClient.getProperty("javax.wbem.provider.SessionID");
    		mAuthentication = SecurityContextHolder.getContext().getAuthentication();
    	}   
    	
    	protected void grantAuthentication() {
    		SecurityContextHolder.getContext().setAuthentication(mAuthentication);
    	}
    	
    	protected void removeAuthentication() {
    		SecurityContextHolder.getContext().setAuthentication(null);
    	}
    }
    
    private class EnumerateInstancesThread extends EnumerateThread {
    	protected boolean mDeep;
    	protected String[] mPropertyList;
    	protected String[] mDeepPropertyList;
    	private final CloseableAddableIterator<CIMInstance> mCAIterator;

    	public EnumerateInstancesThread(CIMObjectPath op, boolean deep,
    			String[] propertyList, String[] deepPropertyList,
    			String filterQueryLanguage, String filterQuery,
    			boolean continueOnError, Provider pip,
    			CloseableAddableIterator<CIMInstance> iterator) {
    		
    		super(op, pip, filterQueryLanguage, filterQuery, continueOnError);
    		mDeep = deep;
    		mPropertyList = propertyList;
    		mDeepPropertyList = deepPropertyList;
    		mCAIterator = iterator;
    	}

    	@Override
    	public Boolean call() throws Exception {
    		
    		// Run the provider call under the caller's authentication
    		grantAuthentication();
    		mProviderClient.setThreadData(mUserName, mSessionID);
    		Thread t = Thread.currentThread();
    		String tName = t.getThreadGroup().getName();
    		t.setName(tName + ":EnumerateInstancesThread - " + mOP.getObjectName());
    		try {
    			if (mLogger.isLoggable(Level.INFO)) {
    				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.ENUMERATEINSTANCES, mOP.getObjectName()});
    				if (mLogger.isLoggable(Level.FINE)) {
    					mLogger.log(Level.FINE, "Parameters passed to {0}, PropertyList: {1}, ",
    							new Object[]{WBEMOperation.ENUMERATEINSTANCES, mPropertyList});
    				}
    			}
    			CloseableIterator<CIMInstance> real = 
    				((PullInstanceProvider)mProvider).enumerateInstances(mOP, mPropertyList, mFilterQueryLanguage,mFilterQuery, mContinueOnError);
    			if (mLogger.isLoggable(Level.INFO)) {
    				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.ENUMERATEINSTANCES, mOP.getObjectName()});
    			}
    			while ((null != real) && (real.hasNext())) {
    				if (mCAIterator.isClosed()) {
    					real.close();
    					return true;
    				}
    				CIMInstance ci = real.next();
    				if (mDeep) {
    					mCAIterator.add(ci);
    				} else {
    					mCAIterator.add(ci.filterProperties(mDeepPropertyList));
    				}
    			}
    		} catch (WBEMException w) {
    			mCAIterator.setException(w);
    			if (! mContinueOnError) {
    				mCAIterator.close();
    			}
    		} catch (Exception e) {
    			mCAIterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage()));
    			if (! mContinueOnError) {
    				mCAIterator.close();
    			}
    		} finally  {
    			// Disassociate this thread from any info
    			t.setName(tName + ":EnumerateInstancesThread - idle");
    			mProviderClient.setThreadData(null, null);
    			removeAuthentication();
    		}
    		return new Boolean(true);
    	}
    }
    
    private class AssociatorsThread extends EnumerateThread {
    	private final CIMObjectPath mAssocName;
    	private final String mResultClass;
    	private final String mRole;
    	private final String mResultRole;
    	private final String[] mPropertyList;
    	private final CloseableAddableIterator<CIMInstance> mCAIterator;

    	public AssociatorsThread(CIMObjectPath assocName, CIMObjectPath op, String resultClass,
    			String role, String resultRole, String[] propertyList,
    			String filterQueryLanguage, String filterQuery,
    			boolean continueOnError, Provider pip,
    			CloseableAddableIterator<CIMInstance> iterator) {

    		super(op, pip, filterQueryLanguage, filterQuery, continueOnError);

    		mResultClass = resultClass;
    		mRole = role;
    		mResultRole = resultRole;
    		mPropertyList = propertyList;
    		mAssocName = assocName;
    		mCAIterator = iterator;
    	}

    	@Override
    	public Boolean call() throws Exception {

    		grantAuthentication();
    		mProviderClient.setThreadData(mUserName, mSessionID);
    		Thread t = Thread.currentThread();
    		String tName = t.getThreadGroup().getName();
    		t.setName(tName + ":AssociatorsThread - " + mOP.getObjectName());

    		try {
    			if (mLogger.isLoggable(Level.INFO)) {
    				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.ASSOCIATORS, mAssocName.getObjectName()});
    				if (mLogger.isLoggable(Level.FINE)) {
    					mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1}, ResultRole: {2}, ResultClass: {3}, PropertyList: {4}",
    							new Object[]{WBEMOperation.ASSOCIATORS, mRole, mResultRole, mResultClass, Arrays.toString(mPropertyList)});
    				}
    			}
    			CloseableIterator<CIMInstance> real = 
    				((PullAssociatorProvider)mProvider).associators(mAssocName, mOP, mResultClass,
                            mRole, mResultRole, mPropertyList, mFilterQueryLanguage, mFilterQuery, mContinueOnError);
    			if (mLogger.isLoggable(Level.INFO)) {
    				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.ASSOCIATORS, mAssocName.getObjectName()});
    			}
    			while ((null != real) && (real.hasNext())) {
    				if (mCAIterator.isClosed()) {
    					real.close();
    					return true;
    				}
    				mCAIterator.add(real.next());
    			}
    		} catch (WBEMException w) {
    			mCAIterator.setException(w);
    			if (! mContinueOnError) {
    				mCAIterator.close();
    			}
    		} catch (Exception e) {
    			mCAIterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage()));
    			if (! mContinueOnError) {
    				mCAIterator.close();
    			}
    		} finally  {
    			// Disassociate this thread from any info
    			t.setName(tName + ":AssociatorsThread - idle");
    			mProviderClient.setThreadData(null, null);
    			removeAuthentication();
    		}
    		return new Boolean(true);
    	}
    }
 
    private class ReferencesThread extends EnumerateThread {
    	private final CIMObjectPath mAssocName;
    	private final String mRole;
    	private final String[] mPropertyList;
    	private final CloseableAddableIterator<CIMInstance> mCAIterator;

    	public ReferencesThread(CIMObjectPath assocName, CIMObjectPath op, String role,
    			String[] propertyList, String filterQueryLanguage,
    			String filterQuery, boolean continueOnError, Provider pip,
    			CloseableAddableIterator<CIMInstance> iterator) {
    		
    		super(op, pip, filterQueryLanguage, filterQuery, continueOnError);
    		
    		mRole = role;
    		mPropertyList = propertyList;
    		mAssocName = assocName;
    		mCAIterator = iterator;

    	}

    	@Override
    	public Boolean call() throws Exception {

    		grantAuthentication();
    		mProviderClient.setThreadData(mUserName, mSessionID);
    		
    		Thread t = Thread.currentThread();
    		String tName = t.getThreadGroup().getName();
    		t.setName(tName + ":ReferencesThread - " + mOP.getObjectName());
    		try {
    			
    			if (mLogger.isLoggable(Level.INFO)) {
    				mLogger.log(Level.INFO, TRACE_PROVIDER_CALL, new Object[]{WBEMOperation.REFERENCES, mAssocName.getObjectName()});
    				if (mLogger.isLoggable(Level.FINE)) {
    					mLogger.log(Level.FINE, "Parameters passed to {0}, Role: {1}, ",
    							new Object[]{WBEMOperation.REFERENCES, mRole});
    				}
    			}
    			CloseableIterator<CIMInstance> real = 
    				((PullAssociatorProvider)mProvider).references(mAssocName, mOP, mRole,
                            mPropertyList, mFilterQueryLanguage, mFilterQuery, mContinueOnError);

    			if (mLogger.isLoggable(Level.INFO)) {
    				mLogger.log(Level.INFO, TRACE_PROVIDER_RETURN, new Object[]{WBEMOperation.REFERENCES, mAssocName.getObjectName()});
    			}
    			while ((null != real) && (real.hasNext())) {
    				if (mCAIterator.isClosed()) {
    					real.close();
    					return true;
    				}
    				mCAIterator.add(real.next());
    			}
    		} catch (WBEMException w) {
    			mCAIterator.setException(w);
    			if (! mContinueOnError) {
    				mCAIterator.close();
    			}
    		} catch (Exception e) {
    			mCAIterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, e.getMessage()));
    			if (! mContinueOnError) {
    				mCAIterator.close();
    			}
    		} finally  {
    			// Disassociate this thread from any info
    			removeAuthentication();
    			t.setName(tName + ":ReferencesThread - idle");
    			mProviderClient.setThreadData(null, null);
    		}
    		return new Boolean(true);
    	}
    }

    private class ShutdownHook extends Thread {
    	ShutdownHook() {
    		setDaemon(true);
    	}

    	@Override
    	public void run() {
    		// Do this only if the server was not shutdown previously
    		if (null != mServices) {
    			if (null != mLogger) {
    				mLogger.info( "Shutdown hook called");
    			}
    			close();
    		}
    	}
    }
    
     
    private class ProcessOldStyleProviderRequest implements Runnable {
        private final char operation;
        private final CloseableAddableIterator<CIMInstance> caIterator;
        private final CIMObjectPath requestObjectPath;
        private final boolean deep;
        private final String[] propertyList;
        private final String resultClass;
        private final String role;
        private final String resultRole;
        private final String assocClass;
        private final String userName;
        private final String sessionID;
        private final Authentication authentication;              
    	
        public ProcessOldStyleProviderRequest(TServer server, CloseableAddableIterator<CIMInstance> ci,
                CIMObjectPath co, boolean deep, String[] propertyList) {
        	this('\u0001', ci, co, deep, propertyList, null, null, null, null);	
        }
        
        public ProcessOldStyleProviderRequest(TServer server, CloseableAddableIterator<CIMInstance> ci,
                                               CIMObjectPath co, 
											   String assocClass,
											   String resultClass,
					                           String role,
					                           String resultRole,
											   String[] propertyList) {
        		this('\u0002', ci, co, true, propertyList, assocClass, resultClass, role, resultRole);		
        }

        public ProcessOldStyleProviderRequest(TServer server, CloseableAddableIterator<CIMInstance> ci,
				   CIMObjectPath co, 
				   String assocClass,
				   String role,
				   String[] propertyList) {
        		this('\u0003', ci, co, true, propertyList, assocClass, null, role, null);		
		}
		
		public ProcessOldStyleProviderRequest(char operation, CloseableAddableIterator<CIMInstance> ci,
										CIMObjectPath co, 
										boolean deep, 
										String[] propertyList,
										String assocClass,
										String resultClass,
										String role,
										String resultRole) {
	        
	        this.operation = operation;
	    	this.caIterator = ci;
	    	this.requestObjectPath = co;
	    	this.deep = deep;
	    	this.propertyList = propertyList;
	    	this.assocClass = assocClass;
	    	this.resultClass = resultClass;
	    	this.role = role;
	    	this.resultRole = resultRole;
	    	// Capture the caller's identity for the worker thread
	    	userName = mProviderClient.getProperty("javax.wbem.provider.Principal");
	    	sessionID = mProviderClient.getProperty("javax.wbem.provider.SessionID");
	    	authentication = SecurityContextHolder.getContext().getAuthentication();        	
		}
		 
		public void run() {
	        SecurityContextHolder.getContext().setAuthentication(authentication); 
	    	mProviderClient.setThreadData(userName, sessionID); 
	    	Thread t = Thread.currentThread();
	    	String tName = getClass().getSimpleName();
	    	t.setName(tName + "(" + requestObjectPath.getObjectName() + ")");

	    	UnsignedInteger32 maxObjects = new UnsignedInteger32(mMaxObjectForNonPull);
	    	EnumerateResponse<CIMInstance> responses;
	    	try {
	    		// 1 = enumerate instances, 2 = associators, otherwise references
	    		if ('\u0001' == operation) {
	                responses =  intenumInstances(requestObjectPath, deep, propertyList,
                                                  null, null, null, false, maxObjects); 
	    		} else if ('\u0002' == operation) {
	                responses =  intassociators(requestObjectPath, assocClass, resultClass, role,
                                    resultRole, propertyList, null, null, null,
                                    false, maxObjects);	
	    		} else {
	    			responses = intreferences(requestObjectPath, assocClass, role,
		                                     propertyList, null, null, null, false, maxObjects);	
	    		}
	            boolean first = false;
	    		while((!first) || (!responses.isEnd())) {
	                if (first) {
			    		responses = intGetInstancesWithPath(requestObjectPath, responses.getContext(), maxObjects);	
	                } else {
	                    first = true;
	                }
	                CloseableIterator<CIMInstance> ci = responses.getResponses();
	                while((null != ci) && (ci.hasNext())) {
	                	caIterator.add(ci.next());		    			
	                }
	    		}
		    	caIterator.done();
	    		
	    	}  catch (WBEMException e) {
	    		caIterator.setException(e);
	    	} catch (Throwable e) {
	    		caIterator.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString(), null, e));
	    	} finally {
	    		// Here we try to mark the iterator done. 
	    		caIterator.done();
	        	t.setName(tName + "(idle)");
	        	mProviderClient.setThreadData(null, null);
	        	SecurityContextHolder.getContext().setAuthentication(null); 
	    	}
		}
	}
    
}
