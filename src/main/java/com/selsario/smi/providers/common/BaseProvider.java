package com.selsario.smi.providers.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.WBEMQuery;
import com.ws.wbem.query.fql.FQLParser;

import java.util.Map;
import java.util.logging.Level;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base Provider builds upon the {@link GenericBaseProvider} and simplifies common provider code related to:
 * 1) Auto-registration with the {@link ProviderRegistry} upon initialization.
 * 2) Providers follow a standard Template Design Pattern (inversion of control).
 * 3) Asynchronously executes query and enumeration threads and pushes them through FQL and
 *    WBEM engines so the implementing classes focus beyond just the basic SMI framework.
 * 4) Ensures that authentication flows down correctly to the worker threads.
 *
 */
public abstract class BaseProvider <E extends BaseData>extends GenericBaseProvider
{
    /**
     * Simple default constructor.
     */
    public BaseProvider()
    {
    }

    /**
     * Generate an instance for a given sub-class.
     *
     * @param pOP SMI Object CIM object path
     * @param data The data object
     * @return A {@link CIMInstance}
     * @throws WBEMException Any exception that needs to be propagated
     */
    protected abstract CIMInstance generateInstance(CIMObjectPath pOP, E data) throws WBEMException ;

    /**
     * Fill the given iterator with the {@link BaseData} sub-class objects of this provider.
     *
     * @param iter The iteration that holds the list of {@link BaseData} sub-class objects
     * @param propertyList The property list of properties requested
     * @throws WBEMException
     */
    protected abstract void getInstrumentationData(CloseableAddableIterator<E> iter, String[] propertyList)
            throws WBEMException;

    /**
     * {@inheritDoc}
     * Default implementation returns no associations.
     */
    public void getAssociationData(CloseableAddableIterator<CIMInstance> iter,
                                   Map<String, Object> searchKeys,
                                   String[] propList,
                                   FQLParser fqlParser) throws WBEMException
    {
        // Marking the iterator done at once gives the caller an empty result instead of leaving it
        // waiting.
        iter.done();
    }

    /**
     * Initialize the class. The default implementation registers itself with the
     * {@link ProviderRegistry}.
     *
     * @param handle The provider handle
     * @throws WBEMException
     */
    @Override
    public void initialize(ProviderHandle handle) throws WBEMException
    {
        // Registration happens only after the base initialization has returned. If that throws,
        // the provider is never registered.
        super.initialize(handle);

        ProviderRegistry.registerProvider(this);
    }

     /**
     * Iterate the given iterator via a background thread.
     *
     * @param iter The data holder which is background threaded
     * @param fqlParser FQL expression template
     * @throws WBEMException
     */
    @Override
    protected void threadedEnumerate(CloseableAddableIterator<CIMInstance> iter,
                                     CIMObjectPath target,
                                     String[] pPropertyList,
                                     FQLParser fqlParser) throws WBEMException
    {
        // Returns as soon as the worker has started. Results, or an exception, reach the caller
        // through iter.
        try
        {
            // The worker is built here, on the calling thread, because its constructor captures
            // that thread's authentication.
            final EnumerateThread worker = new EnumerateThread(iter, target, pPropertyList, fqlParser);
            final Thread t = new Thread(worker);
            // A daemon worker that is still producing results does not keep the JVM from exiting.
            t.setDaemon(true);
            t.start();
        }
        catch (Throwable t)
        {
            // A failure to create or start the thread is reported as a WBEMException naming the
            // operation and class.
            throw GenericOperationErrors.getOtherFailureException(target,
                                                                  t,
                                                                  "EnumerateInstances",
                                                                  target.getObjectName());
        }
    }

    /**
     * {@inheritDoc}
     * Background thread the operation so that the caller is not blocked
     */
    @Override
    protected void threadedExecQuery(CloseableAddableIterator<CIMInstance> iter,
                                     CIMObjectPath op,
                                     WBEMQuery wq) throws WBEMException
    {
        try
        {
            // Same pattern as threadedEnumerate. The worker is built on the calling thread so it
            // captures that thread's authentication.
            final EnumerateThread worker = new EnumerateThread(iter, op, wq);
            final Thread t = new Thread(worker);
            t.setDaemon(true);
            t.start();
        }
        catch (Throwable t)
        {
            throw GenericOperationErrors.getOtherFailureException(op,
                                                                  t,
                                                                  "ExecuteQuery",
                                                                  op.getObjectName());
        }
    }

    /**
     * Worker class that is responsible for generating the CIM instances from its internal data and
     * putting it into the result iterator {@link EnumerateThread#mIter} either by the use of
     * the FQL or WBEM engines.
     *
     */
    public class EnumerateThread implements Runnable
    {
        /**
         * Exactly one mode is active, chosen by mEnumRequest. Enumeration uses mFQLParser and
         * mPropertyList, while a query uses only mWbemQuery and leaves the other two null.
         */
        CloseableAddableIterator<CIMInstance> mIter;
        private final CIMObjectPath mOP;
        private final String[] mPropertyList;
        private final FQLParser mFQLParser;
        private WBEMQuery mWbemQuery;
        private final boolean mEnumRequest;
        protected Authentication mAuthentication;

        /**
         * The enumerate call interface
         *
         * @param iter The iterator FQL to write to
         * @param pOP The object path
         * @param pPropertyList The properties
         * @param fqlParser The FQL parser class
         */
        public EnumerateThread(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath pOP,
                               String[] pPropertyList, FQLParser fqlParser)
        {
            mIter = iter;
            mOP = pOP;
            mPropertyList = pPropertyList;
            mFQLParser = fqlParser;
            mEnumRequest = true;
            // SecurityContextHolder is thread-bound by default, so the caller's authentication
            // must be read now and replayed on the worker thread.
            mAuthentication = SecurityContextHolder.getContext().getAuthentication();
        }

        /**
         * The query call interface
         *
         * @param iter The FQL to write to
         * @param pOP The object path
         * @param wq The query class
         */
        public EnumerateThread(CloseableAddableIterator<CIMInstance> iter, CIMObjectPath pOP, WBEMQuery wq)
        {
            mIter = iter;
            mOP = pOP;
            mPropertyList = null;
            mFQLParser = null;
            mWbemQuery = wq;
            mEnumRequest = false;
            mAuthentication = SecurityContextHolder.getContext().getAuthentication();
        }

        protected void grantAuthentication()
        {
            // Installs the captured authentication, which may be null, on the worker thread before
            // any provider code runs.
            SecurityContextHolder.getContext().setAuthentication(mAuthentication);
        }

        protected void removeAuthentication()
        {
            // Clears the worker thread's context so the credential is not left behind after the
            // results are finished.
            SecurityContextHolder.getContext().setAuthentication(null);
        }

        // Enumerate and process
        private void doEnumerate()
        {
            // The finally block always marks mIter done and clears the authentication, even after
            // an exception or an early break. Without it the consumer would wait forever.
            try
            {
                // Run with the authentication of the thread that created this worker
                grantAuthentication();

                // The subclass fills a separate iterator of data objects. Each one is turned into
                // a CIM instance below, and only matching instances reach mIter.
                final CloseableAddableIterator<E> provIter = new CloseableAddableIterator<>();
                getInstrumentationData(provIter, mPropertyList);

                // Stops early if the subclass closes its iterator.
                while (!provIter.isClosed() && provIter.hasNext() )
                {
                    final E bd = provIter.next();
                    final CIMInstance ci = generateInstance(mOP, bd);
                    // A null instance from generateInstance is skipped and is not an error.
                    if (null != ci)
                    {
                        if (mEnumRequest)
                        {
                            // Apply the FQL filter
                            if (fqlParserMatch(mFQLParser, ci))
                            {
                                // Do not add to mIter if the caller wants to finish early
                                if (!mIter.isDone())
                                {
                                    mIter.add(ci.filterProperties(mPropertyList));
                                }
                                else
                                {
                                    // Breaking stops the loop from generating any further
                                    // instances once the consumer has finished.
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Apply the WBEMQuery
                            if (wbemQueryMatch(mWbemQuery, ci))
                            {
                                // Do not add to mIter if the caller wants to finish early
                                if (!mIter.isDone())
                                {
                                    mIter.add(mWbemQuery.applySelectList(ci));
                                }
                                else
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                log(SMI_LOG_LEVEL.error, String.format("Enumerate exception, class:%s",getClassName()), t);

                WBEMException we;
                if (t instanceof WBEMException)
                {
                    we = (WBEMException) t;
                }
                else
                {
                    // Any non-WBEM failure becomes CIM_ERR_FAILED with the original as cause.
                    // WBEMExceptions pass through unchanged.
                    we = new WBEMException(WBEMException.CIM_ERR_FAILED,
                                           "Exception while enumerating instances,", null, t);
                }
                // The error goes to the consumer through the iterator, because the caller's thread
                // has already returned.
                mIter.setException(we);
            }
            finally
            {
                // Signal the end of the results
                mIter.done();
                removeAuthentication();
            }
        }

        @Override
        public void run()
        {
            try
            {
                // Catches anything that escapes doEnumerate's own handling, such as a failure in
                // done(). It is logged here rather than ending the thread with an uncaught
                // exception.
                doEnumerate();
            }
            catch (Throwable t)
            {
                mLogger.log(Level.SEVERE,
                            "Processing thread caught an unexpected exception, exiting",
                            t);
            }
        }
    }
}
