/*
 * Publishes one primordial storage pool through a CIM provider: enumeration, association lookup
 * and three extrinsic methods. Pool data always comes from StoragePoolLibrary.createPrimordialPool
 * using the two Spring beans that initialize stores, so initialize must run before any other call.
 * generateInstance turns that data into an instance keyed by InstanceID, and both enumeration and
 * association results go through it or the same pool factory. invokeMethod dispatches by name.
 * GetSupportedSizeRange and GetAvailableExtents each parse their in-arguments, build a default
 * fixed-setting path when no Goal is given, and check that setting through the matching setting
 * provider before computing results into outArgs.
 */
package com.selsario.smi.providers.blockservices;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.project.service.PoolService;
import com.selsario.smi.library.DefaultStorageSetting;
import com.selsario.smi.library.StoragePoolLibrary;
import com.selsario.smi.providers.common.BaseData;
import com.selsario.smi.providers.common.BaseProvider;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.ProviderRegistry;
import com.selsario.smi.providers.common.SMIConst;
import com.selsario.smi.providers.common.SMIConst.ElementType;
import com.selsario.smi.providers.common.SMIConst.MethodStatus;
import com.selsario.smi.providers.common.SMIConst.SettingType;
import com.selsario.smi.providers.diskdrive.DiskExtentData;
import com.selsario.smi.providers.diskdrive.DiskExtentProvider;
import com.selsario.smi.service.SMISZebiService;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.query.fql.FQLParser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.cim.UnsignedInteger64;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.apache.commons.lang.StringUtils;

public class PrimordialStoragePoolProvider
    extends BaseProvider<PrimordialStoragePoolData>
{
  /**
   * Set by initialize from the Spring context and passed to createPrimordialPool on every
   * enumeration, association and size-range call; it stays null until initialize succeeds.
   */
  private PoolService             poolService;

  /**
   * Filled alongside poolService in initialize and passed with it to every createPrimordialPool
   * call.
   */
  private SMISZebiService         smisZebiService;

  @Override
  public void initialize(ProviderHandle providerHandle) throws WBEMException
  {
    super.initialize(providerHandle);

    try
    {

      // Beans are looked up by name and cast. A missing bean or a bean of the wrong type throws,
      // and the catch below handles it.
      poolService = (PoolService) SpringApplicationContext.getBean("poolService");
      smisZebiService = (SMISZebiService) SpringApplicationContext.getBean("smisZebiService");
    }
    catch (Throwable th)
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          String.format("Unable to talk to instrumentation in %s:%s.", getClassName(), "initialize"), th);

      // Any lookup failure is logged and then turned into the failure thrown to the caller, so
      // initialization does not finish with null services.
      throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
          "EnumerateInstances", "initialize");
    }
  }

  @Override
  public CIMInstance generateInstance(CIMObjectPath pOP, PrimordialStoragePoolData poolData)
      throws WBEMException
  {
    // The caller's class name only goes to getProperties. The built path takes scheme, host, port
    // and namespace from the caller's path but uses mClassName for its class.
    String classname = pOP.getObjectName();

    try
    {
      // The key array is built first because getProperties reuses its single entry as property 0.
      CIMProperty<?>[] keys = getKeys(poolData);
      CIMObjectPath op = new CIMObjectPath(pOP.getScheme(), pOP.getHost(), pOP.getPort(), pOP.getNamespace(),
          mClassName, keys);

      CIMProperty<?>[] props = getProperties(poolData, classname, keys);
      return new CIMInstance(op, props);
    }
    catch (Throwable th)
    {
      // Every failure, runtime errors included, is reported as CIM_ERR_FAILED carrying only the
      // original message text.
      throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.getMessage());
    }
  }

  @Override
  protected String getClassName()
  {
    return "SELSARIO_PrimordialStoragePool";
  }

  @Override
  public void getInstrumentationData(CloseableAddableIterator<PrimordialStoragePoolData> pIter,
      String[] pPropertyList) throws WBEMException
  {

    try
    {
      // Each enumeration adds exactly one pool, built fresh from the services on every call.
      pIter.add(StoragePoolLibrary.createPrimordialPool(poolService, this, smisZebiService));
    }
    catch (Throwable th)
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          String.format("Unexpected error while enumerating pools at %s:getInstrumentationData()",
              getClassName()),
          th);

      throw GenericOperationErrors.getOtherFailureException(new CIMObjectPath(getClassName()), th,
          "EnumerateInstances", "GetInstrumentationData");
    }
    finally
    {
      // done() sits in finally so the iterator is closed whether the pool was added or the failure
      // was rethrown.
      pIter.done();
    }
  }

  private CIMProperty<?>[] getKeys(PrimordialStoragePoolData poolData)
  {

    // InstanceID is the only key. The trailing true marks it as a key property.
    CIMProperty<?>[] keys = new CIMProperty<?>[1];

    keys[0] = new CIMProperty<Object>("InstanceID",
        CIMDataType.STRING_T, poolData.getInstanceID(),
        true);

    return keys;

  }

  private CIMProperty<?>[] getProperties(PrimordialStoragePoolData poolData, String pClassname,
      CIMProperty<?>[] keys)
  {

    // Eight properties in a fixed order. Slot 0 is the same object as the key, so the path key and
    // the InstanceID property always match.
    CIMProperty<?>[] props = new CIMProperty<?>[8];

    props[0] = keys[0];
    props[1] = new CIMProperty<String>("ElementName",
        CIMDataType.STRING_T,
        poolData.getElementName());
    props[2] = new CIMProperty<Boolean>("Primordial",
        CIMDataType.BOOLEAN_T,
        Boolean.valueOf(poolData.getPrimordial()));
    props[3] = new CIMProperty<String>("PoolID",
        CIMDataType.STRING_T,
        poolData.getPoolID());
    props[4] = new CIMProperty<UnsignedInteger64>("TotalManagedSpace",
        CIMDataType.UINT64_T,
        poolData.getTotalManagedSpace());
    props[5] = new CIMProperty<UnsignedInteger64>("RemainingManagedSpace",
        CIMDataType.UINT64_T,
        poolData.getRemainingManagedSpace());
    props[6] = new CIMProperty<UnsignedInteger64>("SpaceLimit",
        CIMDataType.UINT64_T,
        poolData.getSpaceLimit());
    props[7] = new CIMProperty<UnsignedInteger16>("SpaceLimitDetermination",
        CIMDataType.UINT16_T,
        poolData.getSpaceLimitDetermination());

    return props;

  }

  @Override
  public void getAssociationData(CloseableAddableIterator<CIMInstance> iter,
      Map<String, Object> searchKeys, String[] propList, FQLParser fqlParser)
      throws WBEMException
  {
    try
    {
      // Null or empty search keys give an empty result. The finally block still calls done() after
      // this early return.
      if ((null == searchKeys) || searchKeys.isEmpty())
      {
        return;
      }

      // The referenced path is stored under the simple class name, that is the string
      // "CIMObjectPath". When no such entry exists, nothing is added.
      CIMObjectPath op = (CIMObjectPath) searchKeys.get(CIMObjectPath.class.getSimpleName());

      if (null != op)
      {
        PrimordialStoragePoolData pool;
        pool = StoragePoolLibrary.createPrimordialPool(poolService, this, smisZebiService);
        // The instance is generated against the caller's path, so its scheme, host, port and
        // namespace follow that reference.
        CIMInstance inst = generateInstance(op, pool);

        // A null parser means no query filter, so the instance is always added. Otherwise it is
        // added only when the query matches.
        if ((null == fqlParser) || fqlParser.evaluate(inst))
        {
          // filterProperties trims the instance to the requested property list before it is handed
          // back.
          iter.add(inst.filterProperties(propList));
        }
      }
    }
    finally
    {
      iter.done();
    }
  }

  private DiskExtentProvider getExtentProvider()
  {
    Class<? extends BaseProvider<? extends BaseData>> extentProviderClass = DiskExtentProvider.class;

    // The registry lookup uses the class object and casts the result to the concrete provider type
    // that the code calls into.
    return (DiskExtentProvider) ProviderRegistry.getProvider(extentProviderClass);
  }

  private FixedStorageSettingProvider getFixedSettingProvider()
  {
    Class<? extends BaseProvider<? extends BaseData>> settingClass = FixedStorageSettingProvider.class;

    return (FixedStorageSettingProvider) ProviderRegistry.getProvider(settingClass);
  }

  private GeneratedStorageSettingProvider getGeneratedSettingProvider()
  {
    Class<? extends BaseProvider<? extends BaseData>> settingClass = GeneratedStorageSettingProvider.class;

    return (GeneratedStorageSettingProvider) ProviderRegistry.getProvider(settingClass);
  }

  /**
   * Get a setting provider for the class name in the given path.
   * 
   * @param oPathSetting setting reference
   * @return valid setting provider.
   */
  private GenericBaseProvider getSettingProvider(CIMObjectPath oPathSetting)
  {
    // The class name of the setting path selects the provider.
    String settingClassName = oPathSetting.getObjectName();

    // Matching ignores case, so any capitalisation of either setting class name selects that
    // provider.
    if (settingClassName.equalsIgnoreCase("SELSARIO_GeneratedStorageSetting"))
    {
      return getGeneratedSettingProvider();
    }

    if (settingClassName.equalsIgnoreCase("SELSARIO_FixedStorageSetting"))
    {
      return getFixedSettingProvider();
    }

    // Any other class name throws rather than returning null. Inside the method handlers'
    // validation try blocks, this surfaces as an unknown-input-parameter error.
    throw new ZebiException(String.format("Unable to get SMI-S storage setting provider based on the class name: %s",
        settingClassName));
  }

  /**
   * Retrieve the element type.
   * 
   * @param elementTypeIn SMI-S element type
   * @return converted elementype
   */
  private ElementType convertElementTypePoolToSmi(UnsignedInteger16 elementTypeIn)
  {

    // Unknown is the fallback. Later the parameter check rejects it with InvalidElementType
    // because only StoragePool passes.
    ElementType elementType = ElementType.Unknown;

    if (null == elementTypeIn)
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error, "method called with invalid NULL elementType param", null);

      return elementType;
    }

    // Non-null values go to the shared conversion in SMIConst.
    return SMIConst.convertElementTypePoolToSmi(elementTypeIn);
  }

  /**
   * Execute the getSupportedSizeRange() method.
   * 
   * @param foundSizes receives the minimum, maximum and divisor sizes
   * @param elementType SMI-S elementType input parameter
   * @param setting SMIProject setting object
   * @param poolData pool whose remaining space bounds the range
   * @return MethodStatus.Completed on success, see method def on failure.
   */
  private MethodStatus getSupportedSizeRangeExec(Map<String, UnsignedInteger64> foundSizes,
      ElementType elementType, CIMInstance setting,
      PrimordialStoragePoolData poolData)
  {
    // Completes in every case; no branch sets another status.
    MethodStatus status = MethodStatus.CompletedOK;
    // All sizes are whole multiples of 1048576. The minimum starts at one divisor and the maximum
    // is recomputed below.
    UnsignedInteger64 divisorSize = new UnsignedInteger64("1048576");
    UnsignedInteger64 minimumSize = divisorSize;
    UnsignedInteger64 maximumSize = divisorSize;

    BigInteger divisor = divisorSize.bigIntegerValue();

    BigInteger remainingSpace = poolData.getRemainingManagedSpace().bigIntegerValue();
    // Integer division rounds the pool's remaining managed space down to whole divisors. For
    // example, 5000000 divided by 1048576 gives 4.
    BigInteger multiples = remainingSpace.divide(divisor);

    // Less than one divisor of free space, which gives 0 multiples, drops the minimum to 0. The
    // maximum then also comes out as 0.
    if (multiples.compareTo(BigInteger.ZERO) <= 0)
    {
      minimumSize = new UnsignedInteger64("0");
    }

    // The maximum is the remaining space rounded down to a divisor multiple. In the example above,
    // 4 × 1048576 = 4194304.
    maximumSize = new UnsignedInteger64(multiples.multiply(divisor));

    // These puts replace any sizes the caller supplied under the same three keys, so the outputs
    // are always the computed values.
    foundSizes.put("MinimumVolumeSize", minimumSize);
    foundSizes.put("MaximumVolumeSize", maximumSize);
    foundSizes.put("VolumeSizeDivisor", divisorSize);

    return status;

  }

  /**
   * Execute the getAvailableExtents() method.
   * 
   * @param foundExtents receives the paths of the non-primordial extents
   * @param setting SMIProject setting object
   * @return MethodStatus.Completed on success, see method def on failure.
   * @throws WBEMException if instrumentation callbacks fail critically.
   */
  private MethodStatus getAvailableExtentsExec(ArrayList<CIMObjectPath> foundExtents, CIMInstance setting) throws WBEMException
  {

    MethodStatus status = MethodStatus.CompletedOK;
    // The setting's path supplies the path context passed to the extent provider's
    // generateInstance for each extent.
    CIMObjectPath op = setting.getObjectPath();

    @SuppressWarnings("unchecked")
    // enumerating by diskExtent level
    CloseableAddableIterator<DiskExtentData> pExtentIter = new CloseableAddableIterator<DiskExtentData>();
    // null property list bc this is internal call
    getExtentProvider().getInstrumentationData(pExtentIter, null);

    // The extent provider fills the iterator during the call above. This loop then drains it.
    while (pExtentIter.hasNext())
    {
      DiskExtentData extentData = pExtentIter.next();

      // skip primordial extents
      if (extentData.getPrimordial())
      {
        continue;
      }

      // build the extent instance to get its path
      CIMInstance extent = getExtentProvider().generateInstance(op, extentData);

      // Only the object path of each non-primordial extent is kept. The instance itself is
      // discarded.
      foundExtents.add(extent.getObjectPath());
    }

    // Always CompletedOK here; failures from the extent provider propagate as exceptions to the
    // caller's catch.
    return status;

  }

  /**
   * Check all the parameters for getAvailableExtents().
   * 
   * Try to guarantee we have valid stuff to work with.
   * 
   * @param settingsFound receives the setting instance if found.
   * @param oPathSetting storage setting path.
   * @return MethodStatus.CompletedOK if found and all parameters are OK.
   * @throws WBEMException if the setting lookup fails.
   */
  private MethodStatus checkGetAvailableExtentsParameters(ArrayList<CIMInstance> settingsFound,
      CIMObjectPath oPathSetting) throws WBEMException
  {

    // Checks run in order: null path, then provider, then instance lookup. The first failure
    // returns InvalidParameter.
    MethodStatus status = MethodStatus.InvalidParameter;

    if (null == oPathSetting)
    {
      // invalid param
      log(GenericBaseProvider.SMI_LOG_LEVEL.error, "GetAvailableExtents passed null for setting path", null);
      return MethodStatus.InvalidParameter;
    }

    // An unknown setting class name throws here instead of returning null.
    GenericBaseProvider settingProvider = getSettingProvider(oPathSetting);

    if (null == settingProvider)
    {
      // invalid param
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          "checkGetAvailableExtents passed invalid pathSetting param, failed to get provider", null);
      return MethodStatus.InvalidParameter;
    }

    // A null property list is passed. A null result means the setting path names no existing
    // setting.
    CIMInstance setting = settingProvider.getInstanceSafe(oPathSetting, null);

    if (null != setting)
    {
      // On success exactly one setting is appended. The caller relies on this when it reads index
      // 0.
      settingsFound.add(setting);

      status = MethodStatus.CompletedOK;
    }
    else
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error, "GetAvailableExtents failed to find setting parameter", null);

      status = MethodStatus.InvalidParameter;
    }

    return status;
  }

  /**
   * Check all the parameters for getSupportedSizeRange().
   * 
   * Try to guarantee we have valid stuff to work with.
   * 
   * @param settingsFound receives the setting instance if found.
   * @param elementType SMI-S elementType, need valid value.
   * @param oPathSetting storage setting path.
   * @return MethodStatus.CompletedOK if found and all parameters are OK.
   * @throws WBEMException if the setting lookup fails.
   */
  private MethodStatus checkGetSupportedSizeRangeParameters(ArrayList<CIMInstance> settingsFound,
      ElementType elementType, CIMObjectPath oPathSetting) throws WBEMException
  {
    MethodStatus status = MethodStatus.InvalidParameter;

    if (null == oPathSetting)
    {
      // invalid param
      log(GenericBaseProvider.SMI_LOG_LEVEL.error, "getSupportedSizeRange passed null for setting target path",
          null);
      return MethodStatus.InvalidParameter;
    }

    // The element type is checked before the setting provider is looked up. Any value other than
    // StoragePool, including Unknown from a missing or null ElementType argument, returns
    // InvalidElementType.
    if (ElementType.StoragePool != elementType)
    {
      // invalid param
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          "getSupportedSizeRange passed invalid elementType param", null);
      return MethodStatus.InvalidElementType;
    }

    GenericBaseProvider settingProvider = getSettingProvider(oPathSetting);

    if (null == settingProvider)
    {
      // invalid param
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          "getSupportedSizeRange passed invalid pathSetting param, failed to get provider", null);
      return MethodStatus.InvalidParameter;
    }

    // Same lookup as the GetAvailableExtents check: a null instance is treated as an invalid Goal.
    CIMInstance setting = settingProvider.getInstanceSafe(oPathSetting, null);

    if (null != setting)
    {
      settingsFound.add(setting);

      status = MethodStatus.CompletedOK;
    }
    else
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          "getSupportedSizeRange failed to find setting parameter", null);

      status = MethodStatus.InvalidParameter;
    }

    return status;
  }

  /**
   * Runs in two phases. Exceptions while parsing and validating become unknown-input-parameter
   * errors. Exceptions during execution become other-failure errors.
   */
  private MethodStatus getSupportedSizeRange(CIMObjectPath target, CIMArgument<?>[] inArgs,
      CIMArgument<?>[] outArgs) throws WBEMException
  {

    MethodStatus status = MethodStatus.CompletedOK;
    Map<String, UnsignedInteger64> foundSizes = new HashMap<>();
    PrimordialStoragePoolData poolData = null;
    ArrayList<CIMInstance> settings = new ArrayList<>();

    // Stays Unknown when no ElementType argument is passed, so such calls end with
    // InvalidElementType.
    ElementType elementType = ElementType.Unknown;

    try
    {
      CIMObjectPath oPathSetting = null;

      // we have cimargument array, extract params
      for (CIMArgument<?> inArg : inArgs)
      {
        String argName = inArg.getName();

        // A null or empty argument name rejects the whole call before its value is looked at.
        if (StringUtils.isEmpty(argName))
        {
          log(GenericBaseProvider.SMI_LOG_LEVEL.error,
              "getSupportedSizeRange called with invalid null or empty parameter name", null);
          return MethodStatus.InvalidParameter;
        }

        // Goal is tested before the null-value check. A null Goal is accepted and leads to the
        // default setting below.
        if ("Goal".equals(argName))
        {
          // A Goal value that is not an object path throws ClassCastException, which the catch
          // turns into an unknown-input-parameter error.
          oPathSetting = (CIMObjectPath) inArg.getValue();
        }
        else if (null == inArg.getValue())
        {
          log(GenericBaseProvider.SMI_LOG_LEVEL.error,
              String.format("getSupportedSizeRange got a null value for: %s", argName), null);
          return MethodStatus.InvalidParameter;
        }
        else if ("ElementType".equals(argName))
        {
          // convert the pool element type to the SMI-S element type
          UnsignedInteger16 elementTypeArg = (UnsignedInteger16) inArg.getValue();
          elementType = convertElementTypePoolToSmi(elementTypeArg);
        }
        else if ("MinimumVolumeSize".equals(argName))
        {
          // The caller's size hints are stored, but getSupportedSizeRangeExec puts the same three
          // keys, so they never reach the output.
          foundSizes.put(argName, (UnsignedInteger64) inArg.getValue());
        }
        else if ("MaximumVolumeSize".equals(argName))
        {
          foundSizes.put(argName, (UnsignedInteger64) inArg.getValue());
        }
        else if ("VolumeSizeDivisor".equals(argName))
        {
          foundSizes.put(argName, (UnsignedInteger64) inArg.getValue());
        }
        else
        {
          // Any unrecognised argument name rejects the whole call with InvalidParameter.
          log(GenericBaseProvider.SMI_LOG_LEVEL.error,
              String.format("getSupportedSizeRange passed invalid parameter name: %s", argName), null);

          return MethodStatus.InvalidParameter;

        }
      }

      // The pool is built before validation so the execution phase can bound the range by its
      // remaining space.
      poolData = StoragePoolLibrary.createPrimordialPool(poolService, this, smisZebiService);

      if (null == oPathSetting)
      {
        String instanceID = null;

        // This method's default redundancy is the literal mirror2. GetAvailableExtents uses
        // getRedunancyType instead.
        String redundancyType = "mirror2";

        // since the storage setting is not specified, use the mirror2 fixed setting as default
        instanceID = DefaultStorageSetting.encodeSettingID("SELSARIO_FixedStorageSetting",
            redundancyType,
            SettingType.Default,
            DefaultStorageSetting.DEFAULT_SETTING_OBJECT);

        ArrayList<CIMProperty<?>> properties = new ArrayList<>();

        properties.add(new CIMProperty<String>("InstanceID",
            CIMDataType.STRING_T,
            instanceID,
            true));

        // The default setting path copies scheme, host, port and namespace from the target and
        // keys the fixed-setting class by the encoded InstanceID.
        oPathSetting = new CIMObjectPath(target.getScheme(),
            target.getHost(),
            target.getPort(),
            target.getNamespace(),
            "SELSARIO_FixedStorageSetting",
            properties.toArray(new CIMProperty[properties.size()]));
      }

      // will also make sure setting is valid
      status = checkGetSupportedSizeRangeParameters(settings, elementType, oPathSetting);

      if (MethodStatus.CompletedOK != status)
      {
        log(GenericBaseProvider.SMI_LOG_LEVEL.error,
            String.format("Error validating getSupportedSizeRange parameters: %d", status.getValue()), null);

        return status;
      }
    }
    catch (Throwable th)
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          "Unexpected exception validating param for getSupportedSizeRange", th);

      throw GenericOperationErrors.getUnknownInputParameterException(target, th.getMessage(),
          "InvokeMethod", "exception on getSupportedSizeRange");
    }

    try
    {
      // work with the good stuff
      status = getSupportedSizeRangeExec(foundSizes, elementType, settings.get(0), poolData);

      if (MethodStatus.CompletedOK != status)
      {
        log(GenericBaseProvider.SMI_LOG_LEVEL.error,
            String.format("Error executing getSupportedSizeRange: %d", status.getValue()), null);

        return status;
      }

      // else, set outparams
      CIMDataType cdt = CIMDataType.UINT64_T;
      
      // Writes slots 0 to 2 in the order minimum, maximum, divisor, so outArgs must have room for
      // at least three entries.
      outArgs[0] = new CIMArgument<UnsignedInteger64>("MinimumVolumeSize", cdt,
          foundSizes.get("MinimumVolumeSize"));
      
      outArgs[1] = new CIMArgument<UnsignedInteger64>("MaximumVolumeSize", cdt,
          foundSizes.get("MaximumVolumeSize"));
      
      outArgs[2] = new CIMArgument<UnsignedInteger64>("VolumeSizeDivisor", cdt,
          foundSizes.get("VolumeSizeDivisor"));
    }
    catch (Throwable th)
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          "Fatal exception executing getSupportedSizeRange.", th);

      throw GenericOperationErrors.getOtherFailureException(target, th,
          "InvokeMethod", "InvokeMethod method: getAvailableExtents");
    }

    return status;

  }

  private MethodStatus getSupportedSizes(CIMObjectPath target, CIMArgument<?>[] inArgs,
      CIMArgument<?>[] outargs) throws WBEMException
  {

    // forces caller to use the getSupportedSizeRange() call
    return MethodStatus.UseOtherGetSupportedSizeMethodInstead;
  }

  private MethodStatus getAvailableExtents(CIMObjectPath target, CIMArgument<?>[] inArgs,
      CIMArgument<?>[] outArgs) throws WBEMException
  {

    // Unlike the size-range path, no element type is read; Goal is the only accepted argument.
    MethodStatus status = MethodStatus.CompletedOK;
    ArrayList<CIMInstance> settings = new ArrayList<>();

    try
    {
      CIMObjectPath oPathSetting = null;

      // we have cimargument array, extract params
      for (CIMArgument<?> inArg : inArgs)
      {
        String argName = inArg.getName();

        // A null argument name fails this test and the null-value test, then falls through to the
        // invalid-name rejection, unless its value is null.
        if ("Goal".equals(argName))
        {
          oPathSetting = (CIMObjectPath) inArg.getValue();
        }
        else if (null == inArg.getValue())
        {
          log(GenericBaseProvider.SMI_LOG_LEVEL.error,
              String.format("getAvailableExtents got a null value for: %s", argName), null);
          // Any non-Goal argument rejects the call, whether its value is null or not.
          return MethodStatus.InvalidParameter;
        }
        else
        {
          log(GenericBaseProvider.SMI_LOG_LEVEL.error,
              String.format("getAvailableExtents passed invalid parameter name: %s", argName), null);

          return MethodStatus.InvalidParameter;

        }
      }

      if (null == oPathSetting)
      {
        String instanceID = null;

        // The default redundancy comes from getRedunancyType, which returns jbod.
        String redundancyType = getRedunancyType();

        // since the storage setting is not specified, use the jbod fixed setting as default
        instanceID = DefaultStorageSetting.encodeSettingID("SELSARIO_FixedStorageSetting",
            redundancyType,
            SettingType.Default,
            DefaultStorageSetting.DEFAULT_SETTING_OBJECT);

        ArrayList<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();

        properties.add(new CIMProperty<String>("InstanceID",
            CIMDataType.STRING_T,
            instanceID,
            true));

        oPathSetting = new CIMObjectPath(target.getScheme(),
            target.getHost(),
            target.getPort(),
            target.getNamespace(),
            "SELSARIO_FixedStorageSetting",
            properties.toArray(new CIMProperty[properties.size()]));

      }

      // will also make sure setting is valid
      status = checkGetAvailableExtentsParameters(settings, oPathSetting);

      if (MethodStatus.CompletedOK != status)
      {
        log(GenericBaseProvider.SMI_LOG_LEVEL.error,
            String.format("Error validating getAvailableExtent parameters: %d", status.getValue()), null);

        return status;
      }
    }
    catch (Throwable th)
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          "Unexpected exception validating param for getAvailableExtents", th);

      throw GenericOperationErrors.getUnknownInputParameterException(target, th.getMessage(),
          "InvokeMethod", "exception on getAvailableExtents");
    }

    try
    {
      // at this point, we have all the necessary objects prepped
      ArrayList<CIMObjectPath> foundExtents = new ArrayList<>();
      // Index 0 holds the setting appended by the parameter check.
      status = getAvailableExtentsExec(foundExtents, settings.get(0));

      if (MethodStatus.CompletedOK != status)
      {
        log(GenericBaseProvider.SMI_LOG_LEVEL.error,
            String.format("Error executing getAvailableExtents: %d", status.getValue()), null);

        return status;
      }

      // else, set outparams
      CIMObjectPath[] paths = new CIMObjectPath[foundExtents.size()];
      // The output is typed as an array of SELSARIO_DiskExtent references, sized to the result. A
      // size of 0 is possible.
      CIMDataType cdt = new CIMDataType("SELSARIO_DiskExtent", foundExtents.size());
      
      // Only slot 0 is written. The reference array may be empty when every extent is primordial.
      outArgs[0] = new CIMArgument<CIMObjectPath[]>("AvailableExtents", cdt,
          foundExtents.toArray(paths));
    }
    catch (Throwable th)
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error,
          "Fatal exception executing getAvailableExtents.", th);

      throw GenericOperationErrors.getOtherFailureException(target, th,
          "InvokeMethod", "InvokeMethod method: getAvailableExtents");
    }

    return status;

  }

  /**
   * Empty names give InvalidParameter. The three known names go to their handlers, and any other
   * name is delegated to the base provider, whose return value is passed back unchanged.
   */
  @Override
  public Object invokeMethod(CIMObjectPath target, String methodName, CIMArgument<?>[] inArgs,
      CIMArgument<?>[] outArgs) throws WBEMException
  {

    // preloaded with error, overridden on success
    MethodStatus status = MethodStatus.Failed;

    try
    {
      if (StringUtils.isEmpty(methodName))
      {
        status = MethodStatus.InvalidParameter;
      }
      else if ("GetSupportedSizes".equals(methodName))
      {
        status = getSupportedSizes(target, inArgs, outArgs);
      }
      else if ("GetSupportedSizeRange".equals(methodName))
      {
        status = getSupportedSizeRange(target, inArgs, outArgs);
      }
      else if ("GetAvailableExtents".equals(methodName))
      {
        status = getAvailableExtents(target, inArgs, outArgs);
      }
      // else, plugin to base
      else
      {
        return super.invokeMethod(target, methodName, inArgs, outArgs);
      }
    }
    catch (WBEMException wbemEx)
    {
      // WBEMExceptions from the handlers are logged and rethrown as they are, keeping their CIM
      // error codes.
      log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Fatal wbemexception executing method.", wbemEx);

      throw wbemEx;
    }
    catch (Throwable th)
    {
      log(GenericBaseProvider.SMI_LOG_LEVEL.error, "Fatal exception executing method.", th);

      // Any other throwable is wrapped as an other-failure error naming the method that was
      // invoked.
      throw GenericOperationErrors.getOtherFailureException(target, th,
          "InvokeMethod", String.format("InvokeMethod method: %s", methodName));
    }

    // The method status is returned as its numeric uint32 value. This is the extrinsic method's
    // return code.
    return new UnsignedInteger32(status.getValue());
  }

  /**
   * Returns a string value for the default redundancy level of the underlying SMIProject setting.
   * 
   * @return redundancy level as string.
   */
  public static String getRedunancyType()
  {

    // A constant jbod, used as the default redundancy when GetAvailableExtents receives no Goal.
    return "jbod";
  }

  @Override
  public String[] getSupportedIndicationQueries()
  {

    // Six indication filters: pool creation, deletion, any modification, and modifications where
    // ElementName, RemainingManagedSpace or TotalManagedSpace differ from the previous instance.
    String[] queryList = { "SELECT * FROM CIM_InstCreation WHERE SourceInstance ISA CIM_StoragePool",
        "SELECT * FROM CIM_InstDeletion WHERE SourceInstance ISA CIM_StoragePool",
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool",
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool"
            + " AND SourceInstance.CIM_StoragePool::ElementName <> PreviousInstance.CIM_StoragePool::ElementName",
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool"
            + " AND SourceInstance.CIM_StoragePool::RemainingManagedSpace <> PreviousInstance.CIM_StoragePool::RemainingManagedSpace",
        "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_StoragePool"
            + " AND SourceInstance.CIM_StoragePool::TotalManagedSpace <> PreviousInstance.CIM_StoragePool::TotalManagedSpace" };

    return (queryList);
  }
  
  public static List<FixedStorageSettingData> getPoolFixedSettings(String redundancyType, String[] propertyList) {
    // Delegates directly to DefaultStorageSetting; the property list is passed through unchanged.
    return DefaultStorageSetting.findSettingByRedundancy(redundancyType, propertyList);
  }
}
