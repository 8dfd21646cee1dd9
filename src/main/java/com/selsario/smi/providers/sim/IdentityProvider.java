/*
 * Publishes SELSARIO_Identity instances for a built-in guest and for each user name registered
 * through addUserContact. The names live in a static set shared by every provider instance, and
 * both registration and enumeration lock that set. Enumeration fills IdentityData objects, and
 * generateInstance turns each into an instance whose only key is InstanceID, made from schema,
 * class name and user name. createInstance builds the same kind of instance for one name without
 * registering it.
 */
package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.ws.wbem.CloseableAddableIterator;

import java.util.HashSet;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

public class IdentityProvider
extends BaseProvider<IdentityData>
{
	/**
	 * The set is static and guarded by synchronizing on itself, so names added from any thread are
	 * seen by every provider instance. A name added twice is listed once, and iteration order is
	 * not defined. 25 is only the initial capacity.
	 */
	private static final HashSet<String> IDlist = new HashSet<>(25);
	
	/**
	 * Keeps the location of pOP and replaces its class name and keys with mClassName and the
	 * single InstanceID key.
	 */
	@Override
	protected CIMInstance generateInstance(CIMObjectPath pOP, 
			                                   IdentityData identityData) throws WBEMException
	{
		try
		{
			//--------------------
			// Build the Key list
			//--------------------
			CIMProperty<?>[] keys = getKeys(identityData);
		
			//-------------------------------------
			// Add the keys to the CIM Object path
			//-------------------------------------
			CIMObjectPath op = new CIMObjectPath(pOP.getScheme( ), 
					                                 pOP.getHost( ), 
					                                 pOP.getPort( ),
					                                 pOP.getNamespace( ),
					                                 mClassName,
					                                 keys );

			//--------------------------------------
			// Generate the properties of the object
			//--------------------------------------
			CIMProperty<?>[] props = getProperties(identityData, keys );
		
			//------------------------------
			// Return the CIM Object passed 
			//------------------------------
			return new CIMInstance(op, props);
		}
		catch (Throwable th)
		{
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
					                    th.getMessage( ));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void getInstrumentationData( CloseableAddableIterator<IdentityData> pIter,
			                                   String[] pPropertyList ) throws WBEMException
	{
		// The guest entry is added before the lock is taken, so each enumeration includes it even
		// when no names are registered.
		try
		{
	        // Add a dummy guest user in case of no security context passed
	        IdentityData identityData = new IdentityData(pPropertyList); 
            // For example, this gives "<schema>:SELSARIO_Identity_Guest".
            identityData.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassName(), "Guest"));
            identityData.setElementName("Guest");
            // The guest is the only entry reported as not authenticated; every registered name
            // below is reported as authenticated.
            identityData.setCurrentlyAuthenticated(false);
            pIter.add(identityData);

			// Iterate through the list of current entries
		    synchronized (IDlist)
		    {
		        // The iterator is filled while the lock is held, so addUserContact cannot change
		        // the set during this loop, which could otherwise make the HashSet iterator fail.
		        for( String ID : IDlist)
		        {
		            identityData = new IdentityData(pPropertyList); 
                    // Uses the same format as the guest entry. For a registered "bob" the key is
                    // "<schema>:SELSARIO_Identity_bob", which matches what createInstance builds
                    // for "bob".
                    identityData.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassName(), ID));
                    identityData.setElementName(ID);
                    identityData.setCurrentlyAuthenticated(true);
                    pIter.add(identityData);
		        }
		    }
		}
		catch ( Throwable th )
		{
			// Logs the failure with the class name and then rethrows it as an ENUMERATEINSTANCES
			// failure on SELSARIO_Identity; the finally block still closes the iterator.
			log(GenericBaseProvider.SMI_LOG_LEVEL.error,
					String.format("Unexpected error trying to enumerate instances of %s in method getInstrumentationData", 
					              getClassName( )),
					th);
			throw WBEMOperationErrors.getOtherFailureException(new CIMObjectPath("SELSARIO_Identity"),
					th,
					WBEMOperation.ENUMERATEINSTANCES,
					"GetInstrumentationData");
		}
		finally
		{
			// Close the iterator
			pIter.done( );
		}
	}

	/**
	 * Returns a single InstanceID key, flagged by the final true; getProperties reads it as
	 * keys[0].
	 */
	private CIMProperty<?>[] getKeys(IdentityData identityData)
	{
		return new CIMProperty[] { new CIMProperty<String>("InstanceID",
				                                               CIMDataType.STRING_T,
				                                               identityData.getInstanceID( ),
				                                               true)};
	}
	
	private CIMProperty<?>[] getProperties(IdentityData identityData,
                                             CIMProperty<?>[] keys )
	{
		return new CIMProperty[] { keys[0],
                                   new CIMProperty<String>("ElementName",
                                                  CIMDataType.STRING_T,
                                                  identityData.getElementName( )),
                                   new CIMProperty<Boolean>("CurrentlyAuthenticated",
                                                  CIMDataType.BOOLEAN_T,
                                                  identityData.getCurrentlyAuthenticated( )) };
	}

  @Override
  protected String getClassName() {
    return("SELSARIO_Identity");
  }

    /**
     * Builds one authenticated identity for userContact with the same InstanceID format as
     * enumeration. It does not add the name to the shared set, so that identity appears in
     * enumerations only if addUserContact is also called. AssignedIdentityProvider calls this with
     * a user contact's Name key.
     */
    public CIMInstance createInstance(CIMObjectPath pOP, String userContact)
            throws WBEMException
    {
        IdentityData identityData = new IdentityData(null);
        identityData.setInstanceID(String.format("%s:%s_%s", getClassSchema(), getClassName(), userContact));
        identityData.setElementName(userContact);
        identityData.setCurrentlyAuthenticated(true);
        return generateInstance(pOP, identityData);
    }
    
    /**
     * Registers a user name for every later enumeration; adding a name already present has no
     * effect.
     */
    public static void addUserContact(String username)
    {
        // Add the user contact to the list
        synchronized (IDlist)
        { IDlist.add(username); }
    }
}
