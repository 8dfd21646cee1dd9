package com.selsario.smi.providers.sim;

import com.selsario.smi.providers.common.BaseAssociationProvider;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.query.fql.FQLParser;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Links a SELSARIO_Identity (IdentityInfo) to a SELSARIO_UserContact (ManagedElement). The antecedent
 * provider is IdentityProvider and the dependent provider is UserContactProvider, which the casts
 * below rely on.
 */
public class AssignedIdentityProvider extends BaseAssociationProvider
{
    public AssignedIdentityProvider()
    {
        super( "SELSARIO_Identity", "SELSARIO_UserContact", "IdentityInfo", "ManagedElement",
        	   IdentityProvider.class, UserContactProvider.class);
    }

    @Override
    protected String getClassName()
    {
        return "SELSARIO_AssignedIdentity";
    }
    
    /**
     * Builds the single instance on the other side of opTarget from the target's key (Name for a
     * user contact, InstanceID for an identity). A
     * target of any other class adds nothing.
     */
    @Override
    protected void getAllAssociationInstances(CloseableAddableIterator<CIMInstance> iter,
                                              CIMObjectPath opAssocName, String resultClass,
                                              String role, String resultRole,
                                              CIMObjectPath opTarget, String[] propertyList,
                                              FQLParser fqlParser,
                                              BaseAssociationProvider provider)
    {
        try
        {
            if("SELSARIO_UserContact".equals(opTarget.getObjectName()))
            {
                iter.add(((IdentityProvider)getProviderAntecedent()).
                                createInstance(opTarget, 
                                               opTarget.getKey("Name").getValue( ).toString( )));
            }
            else if("SELSARIO_Identity".equals(opTarget.getObjectName()))
            {
                // InstanceID is "<schema>:SELSARIO_Identity_<user id>", as IdentityProvider builds it.
                String instanceID = opTarget.getKey("InstanceID").getValue( ).toString( );
                iter.add(((UserContactProvider)getProviderDependent()).
                                createInstanceFromUserID(opTarget, 
                                		instanceID.substring(instanceID.indexOf("SELSARIO_Identity_") + "SELSARIO_Identity_".length())));
            }
        }
        catch(WBEMException e)
        {
            e.printStackTrace( );
        }
        finally
        {
            // Runs on every path, so the iterator is always closed exactly once here.
            iter.done( );
        }
    }
}
