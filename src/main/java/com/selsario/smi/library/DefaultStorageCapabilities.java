/*
 * Builds storage-capabilities records from the default storage settings, and encodes and parses
 * their instance IDs. getDefaultStorageCapabilities walks
 * DefaultStorageSetting.getDefaultSettings, turns each setting into a new record through
 * createDefaultStorageCapabilitesData and fillDefaultStorageCapabilities, and adds it to the
 * caller's iterator, which it finishes in a finally block. The ID encoder and
 * parseRedundancyFromCapabilitesID share the underscore-separated schema:suffix_redundancy_object
 * layout.
 */
package com.selsario.smi.library;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.smi.providers.blockservices.StorageCapabilitiesData;
import com.selsario.smi.providers.common.GenericBaseProvider;
import com.selsario.smi.providers.common.SMIConst;
import com.ws.wbem.CloseableAddableIterator;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DefaultStorageCapabilities extends StorageCapabilitiesData {
	
	/**
	 * CAPABILITIES_SETTING_FORMAT with 3 and "x" gives "(CAPS3-x)", which starts with the GOAL
	 * prefix; with 2 it starts with the DEFAULT prefix.
	 */
	public static String CAPABILITIES_SETTING_PREFIX = "(CAPS";
	public static String CAPABILITIES_SETTING_DEFAULT_PREFIX = CAPABILITIES_SETTING_PREFIX + "2-";
	public static String CAPABILITIES_SETTING_GOAL_PREFIX = CAPABILITIES_SETTING_PREFIX + "3-";
	
	public static String CAPABILITIES_SETTING_FORMAT = CAPABILITIES_SETTING_PREFIX+"%d-%s)";
	/**
	 * The pattern below has three capture groups, and the redundancy is taken from group 2.
	 */
	private static final int CAPS_ID_ITEMS = 3;
	private static final int CAPS_ID_REDUNDANCY_INDEX = 2;
	
	public DefaultStorageCapabilities(String [] pPropertyList) {
		super(pPropertyList);
	}

	/**
	 * Group 1 takes letters and colons up to the first underscore, and group 2 takes lowercase
	 * letters, digits and dashes up to the next one. "AB:Caps_raid-5_Default" gives "raid-5",
	 * while an uppercase redundancy or a digit in the first part fails the match and returns
	 * "unknown".
	 */
	public static String parseRedundancyFromCapabilitesID(String capsInstanceID) {
		Pattern pattern = Pattern.compile("([A-Za-z\\:]*\\_)([a-z0-9\\-]*\\_)(.*)" );
		Matcher matcher = pattern.matcher(capsInstanceID);
		if( matcher.matches() ) {
			if( CAPS_ID_ITEMS != matcher.groupCount() ) {
				throw new RuntimeException( "Invalid capabilities instanceID: " + capsInstanceID + " items expected:"+String.valueOf(CAPS_ID_ITEMS) );
			}
			String redundancyType =  matcher.group(CAPS_ID_REDUNDANCY_INDEX);
			// This drops the trailing underscore that group 2 always ends with. "AB:X__rest" has
			// an empty group 2 of "_", so it yields an empty string.
			return redundancyType.substring(0, redundancyType.length()-1);
		}
		else {
			return "unknown";
		}
	}
	
	/**
	 * A null or empty objectNameIn falls back to DEFAULT_SETTING_OBJECT (StringUtils.isEmpty is
	 * true for both). The result has the form schema:suffix_redundancy_object.
	 */
	public static String encodeStorageCapabilitesID( String className, String objectNameIn, 
			String redundancyType, String smiRedundancyType ) {
		String objectName = objectNameIn;
		if ( StringUtils.isEmpty(objectName)) {
			objectName = DefaultStorageSetting.DEFAULT_SETTING_OBJECT;
		}
		return String.format("%s:%s_%s_%s",
				GenericBaseProvider.getClassSchema(className),
				GenericBaseProvider.getClassSuffix(className),
				redundancyType, objectName );
	}
	/**
	 * This uses the same fallback as the ID, but also inserts smiRedundancyType and the bracketed
	 * description: schema:suffix_redundancy_smi_[description]_object.
	 */
	public static String encodeStorageCapabilitesElement( String className, String objectNameIn, 
			String redundancyType, String smiRedundancyType, String description ) {
		String objectName = objectNameIn;
		if ( StringUtils.isEmpty(objectName)) {
			objectName = DefaultStorageSetting.DEFAULT_SETTING_OBJECT;
		}
		return String.format("%s:%s_%s_%s_[%s]_%s",
				GenericBaseProvider.getClassSchema(className),
				GenericBaseProvider.getClassSuffix(className),
				redundancyType, smiRedundancyType, description, objectName );
	}
	/**
	 * Fills the given record in place and returns that same record. The ID is encoded with
	 * DEFAULT_SETTING_OBJECT as its object part and the setting's element name as
	 * smiRedundancyType.
	 */
	public static StorageCapabilitiesData fillDefaultStorageCapabilities( StorageCapabilitiesData capsData,
			DefaultStorageSetting dsetting, String className
			) {
		
		String instanceID = encodeStorageCapabilitesID(className, 
				DefaultStorageSetting.DEFAULT_SETTING_OBJECT, 
				dsetting.getRedundancyType(), 
				dsetting.getElementName() );
		capsData.setInstanceID( instanceID );
		// ElementName holds the redundancy type, which is the same value the ID carries in its
		// redundancy slot.
		capsData.setElementName(dsetting.getRedundancyType());
		
		// class is CIM_StorageConfigurationService, therefore the ElementType is 
		// the enum of the class i.e. StorageConfigurationService
		capsData.setElementType(SMIConst.ElementType.StorageConfigurationService.ordinal());	
		
		// The single-point-of-failure flag fills both the value and its default, and each default
		// below takes the setting's goal value.
		capsData.setNoSinglePointOfFailure( dsetting.getNoSinglePointOfFailure() );
		capsData.setNoSinglePointOfFailureDefault( dsetting.getNoSinglePointOfFailure() );
		capsData.setDataRedundancyMin( dsetting.getDataRedundancyMin() );
		capsData.setDataRedundancyMax( dsetting.getDataRedundancyMax() );
		capsData.setDataRedundancyDefault( dsetting.getDataRedundancyGoal() );
		// intValue unboxes, so a null package-redundancy or delta-reservation value in the setting
		// throws NullPointerException here.
		capsData.setPackageRedundancyMin( dsetting.getPackageRedundancyMin().intValue() );
		capsData.setPackageRedundancyMax( dsetting.getPackageRedundancyMax().intValue() );
		capsData.setPackageRedundancyDefault( dsetting.getPackageRedundancyGoal().intValue() );
		capsData.setDeltaReservationMin( dsetting.getDeltaReservationMin().intValue() );
		capsData.setDeltaReservationMax( dsetting.getDeltaReservationMax().intValue() );
		capsData.setDeltaReservationDefault( dsetting.getDeltaReservationGoal().intValue() );

		// make these defaults null
		capsData.setExtentStripeLengthDefault( null );
		capsData.setParityLayoutDefault( null );
		capsData.setUserDataStripeDepthDefault( null );
		
		return capsData;
	}
	public static StorageCapabilitiesData createDefaultStorageCapabilitesData( 
			DefaultStorageSetting defaultSetting, 
			String [] propertyList, String className ) {
		// The record is created as a plain StorageCapabilitiesData with the caller's property
		// list.
		StorageCapabilitiesData capsData = new StorageCapabilitiesData(propertyList);
		fillDefaultStorageCapabilities(capsData, defaultSetting, className);
		return capsData;
	}
	
	/**
	 * Each default setting adds one record to capsIter, and the iterator is finished whether
	 * enumeration succeeds or fails.
	 */
	public static void getDefaultStorageCapabilities(GenericBaseProvider provider, 
			CloseableAddableIterator<StorageCapabilitiesData> capsIter, 
			String [] propertyList
			) throws Throwable {
		String className = "SELSARIO_StorageCapabilities";
		StorageCapabilitiesData capsData = null;
		String msg = "";
		try {
			// A null or empty list is fatal: this ZebiException is outside the per-setting try, so
			// the outer catch logs it and rethrows it.
			ArrayList<DefaultStorageSetting> defaultSettings = DefaultStorageSetting.getDefaultSettings();
			if ( (null == defaultSettings) || (0>=defaultSettings.size())) {
				throw new ZebiException( "Unexpected empty list of default storage settings" );
			}
			for (DefaultStorageSetting defaultSetting : defaultSettings) {
				try {
					// Only a ZebiException from one setting is logged and skipped. Any other
					// exception, such as an unboxing NullPointerException, leaves the loop through
					// the outer catch.
					capsData = createDefaultStorageCapabilitesData( defaultSetting, propertyList, className );
					capsIter.add(capsData);
				} catch( ZebiException ex ) {
					msg = String.format(
							"Error enumerating(getDefaultStorageCapabilities) %s capabilites data. skipping.", 
							className );
					provider.log( GenericBaseProvider.SMI_LOG_LEVEL.error, msg, ex );
					// continue to the next capabilites data.
				}
			}
		} catch( Throwable th ) {
			msg = String.format(
					"Fatal error enumerating(getDefaultStorageCapabilities) %s capabilites data.", 
					className );
			provider.log( GenericBaseProvider.SMI_LOG_LEVEL.error, msg, th );
			throw th;
		} finally {
			// done() is skipped when the iterator already reports done, so it is not finished
			// twice.
			if( !capsIter.isDone() ) {
				capsIter.done();
			}
		}

	}

}
