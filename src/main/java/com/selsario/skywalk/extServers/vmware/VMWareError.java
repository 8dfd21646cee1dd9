package com.selsario.skywalk.extServers.vmware;

import com.selsario.skywalk.common.exception.ZebiError;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.upgrade.Version;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ResourceInUse;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.OptionManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMWareError {
	
	public static final Version ESX_VERSION_4_0 = new Version("4.0.0");
	public static final Version ESX_VERSION_5_0 = new Version("5.0.0");
	public static final Version ESX_VERSION_5_5 = new Version("5.5.0");
	public static final Version ESX_VERSION_6_0 = new Version("6.0.0");
	public static final Version ESX_VERSION_6_5 = new Version("6.5.0");
	public static final Version ESX_VERSION_6_7 = new Version("6.7.0");
	
	// The logger
	@Logging
	protected Logger logger = LoggerFactory.getLogger(VMWareError.class) ;
	
	/**
	 * A null base throws. A blank cause, or a cause already contained in the base, returns the
	 * base unchanged. Otherwise a non-blank base is trimmed, ended with "." and one space, then
	 * the cause is added. For example, "Failed " plus "Disk busy" gives "Failed. Disk busy".
	 */
	public static String appendError(String errorIn, String causeMessage) {
		// handle null error
		String error = errorIn;
		if (null == error){
			throw new ZebiException("Unexpected null base error message to append to.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		// handle white space
		if (StringUtil.isWhite(causeMessage)) {
			return error;
		}
		// remove duplicate
		if (error.contains(causeMessage)) {
			return error;
		}
		// format and append
		if (!StringUtil.isWhite(StringUtil.trimEnd(error)) &&
			!StringUtil.trimEnd(error).endsWith(".")) {
				error = StringUtil.trimEnd(error);
				if(!error.endsWith(".")){
					error = error + ".";
				}
		}

		// An empty base takes no separator, so appending to "" yields the cause alone.
		if (!error.isEmpty() && !error.endsWith(" ")) error = error + " ";  // insert space between error and cause if not already exists
		error = error + causeMessage;
		return error;
	}
	
	// Using exception type to determine remedy reccomendation
	public static String getRemedy(Throwable exCause) {
		String remedy = "" ;
		if (exCause instanceof InvalidArgument) {
			remedy = "Please check logs on the storage array for details." ;
		} else if (exCause instanceof ResourceInUse) {
			remedy = "Plesae wait till the resource is no longer in use and try again." ;
		} else if (exCause instanceof ZebiException) {
			ZebiException exz = (ZebiException) exCause ;
			switch(exz.getZebiErrorCode()) {
			case EZEBI_NOSPACE:
				remedy = "Please free up some used space and try again" ;
				break ;
			case EZEBI_RESOURCE_SUSPENDED:
				remedy = "The operation was suspended. Please resume and try again" ;
				break ;
			case EZEBI_RESOURCE_BUSY:
				remedy = "Please wait till the resource is no longer in use and try again.";
				break;
			case EZEBI_RESOURCE_EXIST:
				remedy="Please rename or remove existing object and try again.";
				break;
			default:
				remedy = "" ;
				break ;
			}			
			
		} else if ((exCause instanceof DuplicateName) || (exCause instanceof AlreadyExists)) {
			remedy = "Please rename or remove the existing object and try again." ;		
		} else if (exCause instanceof HostConfigFault) {
			remedy = "Please check the Vcenter-ESX host configuration and try again." ;
		} else if (exCause instanceof NoPermission) {
			remedy = "User does not have the required permissions. Please check vCenter host username in App-Aware VMware Servers configuration. " ;
		} else if (exCause instanceof RuntimeFault) {
			remedy = "Please check the Vcenter-ESX host configuration (e.g. host network communication) and try again." ;
		}

		return remedy ;
	}
	
	// Using exception type to determine common error code
	public static ZebiErrorCode getErrorCode(Throwable exCause) {
		ZebiErrorCode errorCode = ZebiErrorCode.EZEBI_GENERAL ;
		if (exCause instanceof InvalidArgument) {
			errorCode = ZebiErrorCode.EZEBI_INVALID_ARGUMENT ;
		} else if (exCause instanceof ResourceInUse) {
			errorCode = ZebiErrorCode.EZEBI_RESOURCE_BUSY ;
		} else if ((exCause instanceof DuplicateName) || (exCause instanceof AlreadyExists)) {			
			errorCode = ZebiErrorCode.EZEBI_RESOURCE_EXIST ;		
		} else if (exCause instanceof NotFound) {
			errorCode = ZebiErrorCode.EZEBI_RESOURCE_NOT_FOUND ;
		} else if (exCause instanceof ZebiException) {
			errorCode = ((ZebiException) exCause).getZebiErrorCode() ;
		} else if (exCause instanceof java.rmi.RemoteException) {
			errorCode = ZebiErrorCode.EZEBI_HOST_UNREACHABLE ;
		}

		return errorCode ;
	}
	
	/***
	 * Get VMWare RoutedException message without the exception stack trace
	 * 
	 * @param errorMsg The root error message, could be empty or null
	 * @param remedy the remedy
	 * @param exCause root cause of the error, could be null
	 * 
	 * @return the exception message with error message and exception cause
	 */
	public static String getMessageWCause(String errorMsg, String remedy, Throwable exCause){
		// A null or blank message is treated as "". Causes are appended in order, and the remedy
		// is appended last.
		if (StringUtil.isWhite(errorMsg)) {
			errorMsg = "";
		}
		if (null != exCause) {			
			// If no branch below adds text, the plain exception message is appended as a fallback.
			int originalLen = errorMsg.length() ;
			String causeMsg = "";
			
			/// Handle vmware MethodFault object which will have faultCause which is a VMWare exception
			if (exCause instanceof com.vmware.vim25.MethodFault) {
				// appendError skips duplicates. So if every fault message is already present, the
				// length stays the same and only the exception name is added.
				int preMethodFaultMsgLen = errorMsg.length();
				com.vmware.vim25.MethodFault ef = (com.vmware.vim25.MethodFault)exCause;				
				if(null != ef.getFaultMessage()){
					for (com.vmware.vim25.LocalizableMessage fmsg : ef.getFaultMessage()) {
						errorMsg = appendError(errorMsg, fmsg.getMessage());
					}
				}
				if(null != ef.getFaultCause()){
					errorMsg = appendError(errorMsg, ef.getFaultCause().getLocalizedMessage());
				}							
				if (errorMsg.length() == preMethodFaultMsgLen) {
					errorMsg = addExceptionName(errorMsg, exCause);
				}
			}
			
			///Handle specific VMware exceptions
			if (exCause instanceof InvalidArgument) {
				InvalidArgument einv = (InvalidArgument) exCause ;
				String prop = einv.getInvalidProperty() ;
				// With a blank property causeMsg stays "", and appendError then leaves the message
				// unchanged.
				if (!StringUtil.isWhite(prop)) causeMsg = String.format("Incorrect parameter for: %s", prop) ;
				
				errorMsg = appendError(errorMsg, causeMsg);			
			} else if (exCause instanceof ResourceInUse) {
				ResourceInUse exr = (ResourceInUse) exCause ;				
				errorMsg = appendError(errorMsg, String.format("Resource %s %s is in use.", exr.getType(), exr.getName()));			
			} else if (exCause instanceof ZebiException) {
				ZebiException exz = (ZebiException) exCause ;
				errorMsg = appendError(errorMsg, getMessageSafe(exz));
				if (null != exz.getExtendedData()) {
					errorMsg = appendError(errorMsg, exz.getExtendedData().get(ZebiException.EX_CAUSE_MESSAGE));
				}
				// Recursion goes down the cause chain with an empty remedy, so the remedy appears
				// only once. It stops when a cause is null.
				errorMsg = getMessageWCause(errorMsg, exz.getCause()) ;
			} else if ((exCause instanceof DuplicateName) || (exCause instanceof AlreadyExists)) {
				String dupName = "";			
				if (exCause instanceof DuplicateName) {
					dupName = ((DuplicateName) exCause).getName() ;
				} else {
					dupName = ((AlreadyExists) exCause).getName() ;
				}
				errorMsg = appendError(errorMsg, "The requested item (" + dupName + ") already exists ") ; 				
				errorMsg = getMessageWCause(errorMsg, exCause.getCause()) ;		
			} else if ((exCause instanceof RuntimeFault) || (exCause instanceof HostConfigFault)) {
				errorMsg = appendError(errorMsg, ZebiError.getExceptionMessageOrEmpty(exCause)) ;				
				errorMsg = getMessageWCause(errorMsg, exCause.getCause());
			} else if (exCause instanceof java.rmi.RemoteException) {
				errorMsg = appendError(errorMsg, "A remote connection failure was detected") ;
				errorMsg = addExceptionName(errorMsg, exCause) ;
				errorMsg = getMessageWCause(errorMsg, exCause.getCause()) ;
			}
			// Text from the MethodFault block counts as a change, so in that case the fallback is
			// not used.
			if (errorMsg.length() == originalLen) {
				errorMsg = appendError(errorMsg, getMessageSafe(exCause));	
			}
		}
		if (!StringUtil.isWhite(remedy)) {
			errorMsg = appendError(errorMsg, remedy);
		}

		return errorMsg;
	}
	
	/***
	 * Get VMWare RoutedException message without the exception stack trace
	 * 
	 * @param errorMsg The root error message, could be empty or null
	 * @param exCause root cause of the error, could be null
	 * @return the exception message with error message and exception cause
	 */
	public static String getMessageWCause(String errorMsg, Throwable exCause){
		return VMWareError.getMessageWCause(errorMsg, "", exCause) ;
	}
	
	/**
	 * Get the message of the exception cause, MethodFault's message will be included if cause is MethodFault.
	 * @param exCause
	 * @return
	 */
	public static String getCauseMessage(Throwable exCause){
		return VMWareError.getMessageWCause("", exCause) ;
	}
	
	/***
	 * The the necessary Exception message in safe format (i.e. returns empty string instead of null)
	 * It's safe to call this method even if object is null
	 * @param ex the Exception object
	 * @return 
	 */
	public static String getMessageSafe(Throwable ex) {
		if (null == ex) return "";
		return ZebiError.getExceptionMessageSafe(ex) ;
	}
	
	/**
	 * Returns "" for a class with no simple name, such as an anonymous class. Any exception,
	 * including a null th, is swallowed and gives "".
	 */
	public static String getExceptionName(Throwable th, boolean addParenthesis) {
		String exceptionName = "" ;
		try {
			String exNameSimple = th.getClass().getSimpleName();
			if (StringUtil.isWhite(exNameSimple)) {
				exceptionName = "";
			} else {
				exceptionName = exNameSimple;
				if (addParenthesis) {
					exceptionName = "(" + exceptionName + ")" ;
				}
			}
		} catch (Exception e2) {
		}
		return exceptionName ;
	}
	
	public static String addExceptionName(String errorMessage, Throwable th) {
		String exName = getExceptionName(th, true) ;
		// For example, a NotFound adds "(NotFound)".
		return appendError(errorMessage, exName) ;
	}

	/*
	 * Check if the given exception is save exist case
	 */
	public static boolean isObjectExists(Throwable exCause) {
		if ((exCause instanceof DuplicateName) || (exCause instanceof AlreadyExists)) 	{
			return true ;
		} else if (exCause instanceof ZebiException) {
			ZebiException zex = (ZebiException) exCause ;
			// Comparing ordinals is the same as comparing the enum constants.
			if (ZebiErrorCode.EZEBI_RESOURCE_EXIST.ordinal() == zex.getZebiErrorCode().ordinal()) {
				return true ;
			}
		}
		return false ;
	}
	
	/**
	 * Check that vmfs options scsi lun limit is not exceeded for new luns.  
	 * Failure detecting the info leaves the limits at 0, meaning no limit is enforced.
	 * 
	 * @param esxHost ESX server to check
	 * @param volume volume whose view is being checked
	 * @throws ZebiException if limit is exceeded
	 */
	public void checkMaxLunLimit(HostSystem esxHost, Volume volume, String esxVersion, VMWareConnectionHelper vmwHelper) {
		Long maximumLunsOpt = new Long(0); //set to no limit by default
		Long maximumLunsEsx = new Long(0); //set to no limit by default
		Long currentLuns      = new Long(0);
		Long maximumLunNbr  = new Long(0);
		String msg = "" ;
		
		try {
			Version currentEsxVersion = new Version(esxVersion);
			HostStorageSystem hss = esxHost.getHostStorageSystem() ;
			
			/* retrieve existing luns */			
			ScsiLun[] scsiLunList = hss.getStorageDeviceInfo().getScsiLun() ;
			currentLuns = new Long(scsiLunList.length) ;
						
			/* retrieve maximum lun number */
			try {
				OptionManager optMgr = esxHost.getOptionManager();
				OptionValue[] option = optMgr.queryOptions("Disk.MaxLUN");
				if (null != option && (null != option[0])) {
					   // A value that is not a Long throws here and is handled by the catch below.
					   maximumLunsOpt = (Long)option[0].getValue();
				}				
			} catch (Exception exo) {
				// On failure maximumLunsOpt stays 0, so only the per-version check applies.
				makeException("Failure detecting host LUN maximum",  exo);
			}
					
			
			List<ITView> volViews =	vmwHelper.listViews(volume);
			if (null != volViews) {
				for (ITView view: volViews) {
					if (view.getLunNbr() > maximumLunNbr) {
						maximumLunNbr = (long) view.getLunNbr() ;
					}
				}
				// The highest LUN number plus one. For example, views with LUNs 3 and 7 give 8,
				// and Disk.MaxLUN 8 then rejects the request. With no views it is 1.
				maximumLunNbr++ ;
			}
			
			if (currentEsxVersion.compareTo(ESX_VERSION_6_7) >= 0){
				maximumLunsEsx = new Long(1024);
			}else if (currentEsxVersion.compareTo(ESX_VERSION_6_5) >= 0){
				maximumLunsEsx = new Long(512);
			}else if (currentEsxVersion.compareTo(ESX_VERSION_4_0) >= 0){
				maximumLunsEsx = new Long(256);
			}else{
				maximumLunsEsx = new Long(0);	//set to no limit by default
			}
			logger.debug("Number of luns maximums, maxLunEsx:{} maxLunOpt:{} maxLunNbr:{} curLuns:{}",maximumLunsEsx,maximumLunsOpt, maximumLunNbr, currentLuns);
			
		} catch (Exception ex) {
			//unexpectedly, the assumption is that max value is 0 from initialization
			maximumLunsEsx = maximumLunsOpt = new Long(0);
			// Both limits drop to 0 here, so neither check below can throw.
			makeException("Failure checking if maximum LUN limit was exceeded",  ex);
		}
		if (maximumLunsEsx > 0 && currentLuns >= maximumLunsEsx) {
			msg = String.format(
					"Maximum number of LUNs has been reached on the ESX host %s. "
							+ "Please remove any unused extra LUNs to get below the limit of %s on this host with ESX version %s and try again.",
							esxHost.getName(), maximumLunsEsx.toString(), esxVersion);
			throw new ZebiException(msg, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		} else if (maximumLunsOpt > 0 && maximumLunNbr >= maximumLunsOpt) {
			msg = String.format(
					"LUN numbers (%s) beyond the maximum were detected on the ESX host %s. "
							+ "Please remove LUNs, adjust LUN number IDs or re-configure the ESX Host Disk.MaxLUN option "
							+ "to make lun create happen below the current LUN number ID limit of %s and try again.",
							maximumLunNbr.toString(), esxHost.getName(), maximumLunsOpt.toString(), esxVersion);
			throw new ZebiException(msg, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
	}
	
	/**
	 * Logs by default.
	 */
	public ZebiException makeException(String errorMsg,  Exception ex){
		return makeException(errorMsg, true, ex);
	}
	
	/**
	 * Generate ZebiException from the given exception
	 * 
	 * @param errorMsg The base error message 
	 * @param logError <code>true</code> to add the exception to the log, <code>false</code> otherwise
	 * @param ex Exception to check
	 * 
	 * @return new Zebi Exception
	 */
	public ZebiException makeException(String errorMsg, boolean logError, Exception ex){
		// The remedy and the error code are both chosen from the exception type. When logging is
		// on, the stack trace is logged.
		String fullErrorMsg = VMWareError.getMessageWCause(errorMsg, VMWareError.getRemedy(ex), ex);
		if (logError) {
			logger.error(fullErrorMsg, ex);			
		}
		return new ZebiException(fullErrorMsg, VMWareError.getErrorCode(ex));
	}
	
}
