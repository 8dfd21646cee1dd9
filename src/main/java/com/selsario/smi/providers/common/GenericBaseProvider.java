/*
 * Serves CIM instance and indication requests for one class, with subclasses supplying the class
 * name and two producers that fill a CloseableAddableIterator. Enumerate, query and get requests
 * are checked here, then turned into calls on those producers. The returned iterator is handed
 * back as soon as the producer call returns. initialize must run first: it stores the handle,
 * resolves mClassName and creates an IndicationManager only when the subclass lists indication
 * queries. The filter callbacks and fireIndication rely on that manager. Writes and method calls
 * are refused unless overridden, and every log line goes to both java.util.logging and SLF4J.
 */
package com.selsario.smi.providers.common;

import com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto.SMISActionHandlerDto;
import com.selsario.smi.library.IndicationLibrary;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.IndicationManager;
import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.WBEMQueryLanguageFactory;
import com.ws.wbem.query.fql.FQLParser;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.StringUtils;

public abstract class GenericBaseProvider implements PullInstanceProvider, IndicationProvider {
    protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    protected String mClassName;
    protected ProviderHandle mHandle;
    /**
     * Stays null when getSupportedIndicationQueries yields nothing; every use in this class checks
     * for null first.
     */
    protected IndicationManager mIndicationManager;

    /**
     * listenerDestination is not passed on; without an IndicationManager the call silently does
     * nothing, as in the two filter methods that follow.
     */
    public void activateFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription) throws WBEMException {
        if (null != mIndicationManager) {
            mIndicationManager.activateFilter(filter, subscription);
        }
    }

    public void authorizeFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription) throws WBEMException {
        if (null != mIndicationManager) {
            mIndicationManager.authorizeFilter(filter);
        }
    }

    public void close() throws WBEMException {
    }

    @Override
    public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
        // mClassName is only filled by initialize, so an error raised before that carries a null
        // class name.
        throw GenericOperationErrors.getOperationNotSupportedByProviderException(ci.getObjectPath(), "CreateInstance", mClassName);
    }

    public void deActivateFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription) throws WBEMException {
        if (null != mIndicationManager) {
            mIndicationManager.deActivateFilter(filter);
        }
    }

    @Override
    public void deleteInstance(CIMObjectPath op) throws WBEMException {
        throw GenericOperationErrors.getOperationNotSupportedByProviderException(op, "DeleteInstance", mClassName);
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath target, String[] pPropertyList,
             String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException {

        // Rejected before any parser or iterator is built.
        if (continueOnError) {
            throw GenericOperationErrors.getContinuationOnErrorNotSupportedException(target, "EnumerateInstances", mClassName);
        }
        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();
        // The parser is handed to threadedEnumerate; fqlParserMatch treats a null parser as
        // matching every instance.
        FQLParser fqlParser = FQLParser.getFQLParser(filterQueryLanguage, filterQuery, target, "EnumerateInstances");
        threadedEnumerate(iter, target, pPropertyList, fqlParser);
        return iter;
    }

    @Override
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query, String ql) throws WBEMException {
        CloseableAddableIterator<CIMInstance> iter = new CloseableAddableIterator<CIMInstance>();

        WBEMQuery wq = null;
        try {
            // Any exception from the factory, not only an unknown name, is reported as an unknown
            // query language, so wq is non-null past this block.
            wq = WBEMQueryLanguageFactory.getQuery(ql);
        } catch (Exception e) {
            throw GenericOperationErrors.getUnknownQueryLanguageException(op, ql, null, "ExecuteQuery");
        }
        // A query the language object cannot parse is rejected before threadedExecQuery runs.
        if (!wq.initialize(query)) {
            throw GenericOperationErrors.getInvalidQueryException(op, ql, query, "ExecuteQuery", null);
        }
        threadedExecQuery(iter, op, wq);

        return iter;
    }

    protected abstract String getClassName();

    @Override
    public CIMInstance getInstance(CIMObjectPath target, String[] propertyList) throws WBEMException {
        // Looks the instance up by scanning an unfiltered enumeration of the whole class, so the
        // cost grows with the number of instances.
        CloseableIterator<CIMInstance> iterInstances = enumerateInstances(target, propertyList, null, null, false);

        while (iterInstances.hasNext()) {
            CIMInstance inst = iterInstances.next();

            // The namespace is checked separately here and compared ignoring case; both checks
            // must pass for a match.
            if (target.equalsModelPath(inst.getObjectPath())
                    && target.getNamespace().equalsIgnoreCase(inst.getObjectPath().getNamespace())) {
                // The scan ends at the first match; its properties are then cut down to
                // propertyList.
                iterInstances.done();
                return inst.filterProperties(propertyList);
            }
        }

        // Reached when the enumeration yields no match; getInstanceSafe turns this NOT_FOUND error
        // into a null result.
        throw GenericOperationErrors.getInstanceNotFoundException(target, "GetInstance",
                                 target.getObjectName());
    }

    /**
     * The empty default means initialize creates no IndicationManager; subclasses override this to
     * enable indications.
     */
    public String[] getSupportedIndicationQueries() {
        return new String[0];
    }

    public void initialize(ProviderHandle handle) throws WBEMException {
        // Only the first handle any provider passes is kept by the registry.
        ProviderRegistry.setHandle(handle);
        this.mHandle = handle;
        // mClassName holds the schema-adjusted name, while IndicationLibrary below is keyed by the
        // unadjusted getClassName().
        this.mClassName = JServerSettings.replaceSchemaClassName(getClassName());

        String[] supportedQueries = getSupportedIndicationQueries();
        if (null != supportedQueries && supportedQueries.length > 0) {
            this.mIndicationManager = new IndicationManager(handle, mClassName, mLogger);

            mIndicationManager.registerSupportedFilterQueries(supportedQueries);
            IndicationLibrary.addInstanceIndicationProvider(getClassName(), this);
        } else {
            this.mIndicationManager = null;
        }
    }

    public CIMInstance getInstanceSafe(CIMObjectPath op, String[] propertyList) throws WBEMException {
        CIMInstance instance = null;
        try {
            instance = getInstance(op, propertyList);
        } catch (WBEMException we) {
            // Only NOT_FOUND is absorbed into a null result; every other error still propagates.
            if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
                throw we;
            }
        }
        return instance;
    }

    public boolean instanceExists(CIMObjectPath op) throws WBEMException {
        // An empty property list is enough because only the presence of the instance is tested.
        return null != getInstanceSafe(op, new String[] {});
    }

    @Override
    public Object invokeMethod(CIMObjectPath target, String methodName,
            CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException {
        throw GenericOperationErrors.getMethodNotSupportedException(target, methodName, "InvokeMethod");
    }

    @Override
    public void modifyInstance(CIMInstance ci, String[] propertyList) throws WBEMException {
        throw GenericOperationErrors.getOperationNotSupportedByProviderException(ci.getObjectPath(), "ModifyInstance", mClassName);
    }

    /**
     * Subclasses add each matching instance to iter, typically testing it with fqlParserMatch.
     */
    protected abstract void  threadedEnumerate(final CloseableAddableIterator<CIMInstance> iter
                      , final CIMObjectPath target, final String[] pPropertyList, final FQLParser fqlParser)
                          throws WBEMException;

    protected abstract void  threadedExecQuery(final CloseableAddableIterator<CIMInstance> iter,final CIMObjectPath op, final WBEMQuery wq)
                              throws WBEMException;

    public static String getClassSchema(String classNameIn) {
        // Splits at the first underscore only, e.g. "CIM_Volume" gives "CIM" and "a_b_c" gives
        // "A". With no underscore, or one at index 0, the result is "SELSARIO".
        int underscoreIdx = classNameIn.indexOf("_");
        // Note: For now assume everything before the first underscore is
        // Part of the classNames schema.)
        if (underscoreIdx > 0) {
           return classNameIn.substring(0, underscoreIdx).toUpperCase();
        }
        return "SELSARIO";
     }

    public  String getClassSchema() {
        return getClassSchema(getClassName());
    }

    /**
     * Splits at the first underscore only: "CIM_Volume" gives "Volume", "a_b_c" gives "b_c", and
     * "_x" or "Volume" come back unchanged.
     */
    public static String getClassSuffix(String className) {
        int underscoreIdx = className.indexOf("_");
        // Note: For now assume everything before the first underscore is
        // Part of the classNames schema.)
        if (underscoreIdx > 0) {
           return className.substring(underscoreIdx + 1);
        }
        return className;
     }

    public  String getClassSuffix() {
       return getClassSuffix(getClassName());
    }

    public enum SMI_LOG_LEVEL { debug, error, info, trace, warn};

    /**
     * Writes each message twice: debug maps to FINE, trace to FINEST, warn to WARNING, error to
     * SEVERE and info to INFO, with the same level on the SLF4J logger of the runtime class,
     * fetched anew on each call.
     */
    public void log(SMI_LOG_LEVEL level, String msg, Throwable th) {
        org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());

        switch (level) {
            case debug:
                if (th == null) {
                    mLogger.log(Level.FINE, msg);
                    logger.debug(msg);
                } else {
                    mLogger.log(Level.FINE, msg, th);
                    logger.debug(msg, th);
                }
                break;
            case error:
                if (th == null) {
                    mLogger.log(Level.SEVERE, msg);
                    logger.error(msg);
                } else {
                    mLogger.log(Level.SEVERE, msg, th);
                    logger.error(msg, th);
                }
                break;
            case info:
                if (th == null) {
                    mLogger.log(Level.INFO, msg);
                    logger.info(msg);
                } else {
                    mLogger.log(Level.INFO, msg, th);
                    logger.info(msg, th);
                }
                break;
            case trace:
                if (th == null) {
                    mLogger.log(Level.FINEST, msg);
                    logger.trace(msg);
                } else {
                    mLogger.log(Level.FINEST, msg, th);
                    logger.trace(msg, th);
                }
                break;
            case warn:
                if (th == null) {
                    mLogger.log(Level.WARNING, msg);
                    logger.warn(msg);
                } else {
                    mLogger.log(Level.WARNING, msg, th);
                    logger.warn(msg, th);
                }
                break;
            default:
                if (th == null) {
                    mLogger.log(Level.ALL, msg);
                    logger.info(msg);
                } else {
                    mLogger.log(Level.ALL, msg, th);
                    logger.info(msg, th);
                }
                break;
        }
    }

    /**
     * The SLF4J logger of the runtime class, which the library helpers log to on a provider's
     * behalf.
     */
    public org.slf4j.Logger getLogger() {
        return LoggerFactory.getLogger(this.getClass());
    }

    /**
     * Each part of the exception becomes its own error line; any failure while tracing is
     * swallowed and only noted at debug level.
     */
    public void traceWbemException(String callerMessage, WBEMException wbemEx) {
        try {
            // Avoid exceptions in trace processing. That should be caught above me.
            log(SMI_LOG_LEVEL.error, callerMessage, wbemEx);

            String msg = wbemEx.getMessage();
            // StringUtils.isEmpty is true for null as well as "", so neither produces a message
            // line.
            if (!StringUtils.isEmpty(msg)) {
                log(SMI_LOG_LEVEL.error, String.format("exception message:%s", msg), null);
            }
            log(SMI_LOG_LEVEL.error, String.format("exception:%s", wbemEx.toString()), null);

            CIMInstance[] errors = wbemEx.getCIMErrors();
            if (null != errors && 0 != errors.length) {
                for (CIMInstance error : errors) {
                    log(SMI_LOG_LEVEL.error, String.format("exception.error:%s", error.toString()), null);
                }
            }

            Throwable thCause = wbemEx.getCause();
            if (null != thCause) {
                log(SMI_LOG_LEVEL.error, String.format("exception.cause:%s", thCause.toString()), null);
            }
        } catch (Throwable th) {
            log(SMI_LOG_LEVEL.debug, "Failed to trace exception", null);
        }
    }

    /**
     * Starts the given task in a separate daemon thread that carries the caller's authentication.
     *
     * @param r the task
     * @throws WBEMException
     */
    public void threadedExecTask(Runnable r) throws WBEMException {
        try {
            // Read on the calling thread because SecurityContextHolder's default strategy is
            // thread-local, so the new thread would otherwise see no authentication.
            final Authentication mAuthentication = SecurityContextHolder.getContext().getAuthentication();

            // super.run() runs r, as the Runnable given to the Thread constructor.
            Thread t = new Thread(r) {
                public void run() {
                    SecurityContextHolder.getContext().setAuthentication(mAuthentication);
                    try {
                        super.run();
                    } finally {
                        // Cleared even if the task throws, so the thread does not end with the
                        // caller's authentication still set.
                        SecurityContextHolder.getContext().setAuthentication(null);
                    }
                }
            };
            // the JVM exits only when there are no non-daemon threads left
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            // Any failure while creating or starting the thread is rethrown as a generic failure
            // on a placeholder path named after this class.
            throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath("BaseProvider"), t, "threadedExecTask", "threadedExecTask");
        }
    }

    /**
     * Returns at once; the subscription check, instance construction and delivery all happen on a
     * daemon thread, and errors are only logged, never thrown to the caller.
     */
    public void fireIndication(final CIMObjectPath pOP, final IndicationType indicationType, final Object eventData) {

        if (eventData == null) {
            log(SMI_LOG_LEVEL.warn, String.format("%s:fireIndication(): event data is null, unable to fire indication.", getClassName()), null);
        } else {
            try {
                threadedExecTask(new Runnable() {
                    public void run() {
                        // Names the worker thread after the provider class and indication class so
                        // it can be told apart in thread dumps.
                        Thread.currentThread().setName(String.format("SMIS Indication Thread for %s:%s, ", getClassName(), indicationType.getClassName()));

                        // With no manager or no active subscription for this indication type,
                        // constructIndicationInstances is never called.
                        if (null != mIndicationManager && mIndicationManager.hasActiveSubscriptions(indicationType)) {
                            try {
                                CIMInstance[] cimInstances = constructIndicationInstances(pOP, eventData);

                                for (CIMInstance cimInstance : cimInstances) {
                                    mIndicationManager.deliverInstanceIndication(indicationType, cimInstance, null);
                                }

                            } catch (Exception e) {
                                log(SMI_LOG_LEVEL.error, String.format("%s:fireIndication(): Unexpected error:%s", getClassName(), e.toString()), null);
                            }
                        }
                    }
                });
            } catch (WBEMException e) {
                log(SMI_LOG_LEVEL.error, String.format("%s:fireIndication(): Unexpected error:%s", getClassName(), e.toString()), null);
            }
        }
    }

    /**
     * The default yields no instances, so a fired indication delivers nothing unless a subclass
     * overrides this.
     */
    public CIMInstance[] constructIndicationInstances(CIMObjectPath objectPath, Object eventData) {
        return new CIMInstance[0];
    }

    public void handleProviderInternalEvent(SMISActionHandlerDto smisActionHandler) {
    }


    /**
     * A null instance never matches; a null parser lets every non-null instance through.
     */
    protected boolean fqlParserMatch(FQLParser fqlParser, CIMInstance  instance) {
        return null != instance && (null == fqlParser  || fqlParser.evaluate(instance));
    }

    protected boolean wbemQueryMatch(WBEMQuery wbemQuery, CIMInstance  instance) throws WBEMException {
        // Unlike fqlParserMatch, a null query matches nothing.
        return null != instance && null != wbemQuery   &&  wbemQuery.testWhereClause(instance);
    }
}
