/*
 * Persists customer contact and site details as a properties file at a fixed path and serves them
 * to remote clients. On save, every value is wrapped in double quotes and the whole file is
 * rewritten. On read, the quotes are stripped, a stored text null becomes empty, and unknown keys
 * are skipped. Both paths copy the customer address into the FRU address when the asset-sync flag
 * is set. A successful save then triggers a CCR resource sync and an SNMP customer update.
 * Separate calls keep an IntelliCare flag in the common property store and a call-home flag in the
 * SMTP configuration. callhomeChanged records whether the last call-home save altered that flag,
 * until a caller resets it.
 */
package com.selsario.skywalk.zebiInfo.service;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseService;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;
import com.selsario.skywalk.network.smtp.service.SMTPConfigService;
import com.selsario.skywalk.snmp.service.SNMPService;
import com.selsario.skywalk.system.service.CommonInfoService;
import com.selsario.skywalk.zebiInfo.CustomerInfo;
import com.selsario.skywalk.zebiInfo.CustomerInfoField;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.flex.remoting.RemotingInclude;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * The web service for the customer information
 * 
 */
@Service("customerInfoService")
@RemotingDestination
public class CustomerInfoService extends BaseService {
    /**
     * The single file both read and written by this service. Every save replaces its whole
     * content.
     */
    private static String cuInfoFilePath = "/etc/zebi/cu.info";

    @Logging
    private Logger logger;

    @Autowired
    private CommonInfoService commonInfoService;

    @Autowired
    private SMTPConfigService smtpConfigService;

    @Autowired
    public CCRService ccrService;
    
    @Autowired
    private SNMPService snmpService;
    
    /** Quote character wrapped around every stored value */
    private final String qc = "\"";

    private final String INTELLICARE_ENABLE_STATUS = "INTELLICARE_ENABLE_STATUS";
    /**
     * Starts true, so isCallHomeChanged reports a change before any save has happened. Only
     * saveCallHomeEnabled sets it and only resetCallHomeChanged clears it, and its state is shared
     * by every caller of this service instance.
     */
    private boolean callhomeChanged = true;

    /**
     * Read (Retrieve) the customer information
     * 
     * @return The customer's information
     */
    @Secured("auth#")
    @RemotingInclude
    public CustomerInfo readCustomerInfo() {
        return fetchCustomerInfo();
    }

    /**
     * Read (Retrieve) the customer information
     * 
     * @return The customer's information
     */
    private CustomerInfo fetchCustomerInfo() {
        // Fields absent from the file are left as a new CustomerInfo has them.
        CustomerInfo cuInfo = new CustomerInfo();

        // Read the customer information from the file into a property object
        Properties cuProps = new Properties();
        File infoFile = new File(cuInfoFilePath);
        // When the file is missing, the error is logged and the loop below runs over empty
        // properties. The result then carries only defaults and the SMTP configuration.
        if (infoFile.exists()) {
            FileReader fr = null;
            try {
                fr = new FileReader(infoFile);
                cuProps.load(fr);
            }
            catch (Exception e) {
                // Read errors are logged, not thrown, so the caller still receives a CustomerInfo.
                logger.error("Reading cu.info file failed", e);
            }
            finally {
                if (fr != null) {
                    try {
                        fr.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
        else {
            logger.error("Customer information is missing");
        }

        // Get each field in the file and set it to the customer information
        for (String cuProp : cuProps.stringPropertyNames()) {
            String value = cuProps.getProperty(cuProp, "");
            // Undoes the quoting done on save: a stored "Acme" with quotes becomes Acme.
            if (value.startsWith(qc) && value.endsWith(qc)) {
                value = value.substring(1, value.length() - 1);
            }
            CustomerInfoField field = CustomerInfoField.fromName(cuProp);
            // Keys that do not match a CustomerInfoField are logged and skipped rather than
            // failing the read.
            if (field == null) {
                logger.warn("No customer field defined for {}", cuProp);
                continue;
            }
            // Concatenating a null getter result on save writes the text null between quotes. This
            // check turns that text back into an empty string.
            if (value.equals("null")) {
                value = "";
            }
            switch (field) {
            case CUSTOMER_NAME:
                cuInfo.setCustomerName(value);
                break;
            case CUSTOMER_CITY:
                cuInfo.setCustomerCity(value);
                break;
            case CUSTOMER_STATE:
                cuInfo.setCustomerState(value);
                break;
            case CUSTOMER_COUNTRY:
                cuInfo.setCustomerCountry(value);
                break;
            case CONTACT_NAME:
                cuInfo.setContactName(value);
                break;
            case CONTACT_EMAIL:
                cuInfo.setContactEmail(value);
                break;
            case CONTACT_PHONE:
                cuInfo.setContactPhone(value);
                break;
            case CUSTOMER_STREET:
                cuInfo.setCustomerStreet(value);
                break;
            case CUSTOMER_ZIPCODE:
                cuInfo.setCustomerZipcode(value);
                break;
            case CUSTOMER_FRU_STREET:
                cuInfo.setCustomerFRUStreet(value);
                break;
            case CUSTOMER_FRU_CITY:
                cuInfo.setCustomerFRUCity(value);
                break;
            case CUSTOMER_FRU_STATE:
                cuInfo.setCustomerFRUState(value);
                break;
            case CUSTOMER_FRU_COUNTRY:
                cuInfo.setCustomerFRUCountry(value);
                break;
            case CUSTOMER_FRU_ZIPCODE:
                cuInfo.setCustomerFRUZipcode(value);
                break;
            case CUSTOMER_FRU_ASSET_SYNC:
                // Only a value equal to true, ignoring case, enables syncing; any other text reads
                // as false.
                cuInfo.setCustomerFRUAssetSync(Boolean.parseBoolean(value));
                break;
            default:
                logger.warn("Invalid customer field: {}", field);
            }
        }

        // Sync the asset information if necessary
        if (cuInfo.isCustomerFRUAssetSync()) {
            cuInfo.setCustomerFRUStreet(cuInfo.getCustomerStreet());
            cuInfo.setCustomerFRUCity(cuInfo.getCustomerCity());
            cuInfo.setCustomerFRUState(cuInfo.getCustomerState());
            cuInfo.setCustomerFRUCountry(cuInfo.getCustomerCountry());
            cuInfo.setCustomerFRUZipcode(cuInfo.getCustomerZipcode());
        }

        // Get the SMTP configuration
        SMTPConfig smtpConfig = smtpConfigService.getSMTPConfig();

        //Don't expose actual password in return, instead send prefilled fake pwd
        smtpConfig.setPassword("****************");
        cuInfo.setSmtpConfig(smtpConfig);

        return cuInfo;
    }

    /**
     * Checks whether the customer name and contact email are both set.
     * 
     * @return true if both are non-blank
     */
    public boolean custInfoPopulated() {
        // Rereads the file on every call, so it reflects the last successful save.
        CustomerInfo cuInfo = fetchCustomerInfo();
        String customerName = cuInfo.getCustomerName() != null ? cuInfo.getCustomerName().trim() : "";
        String customerEmail = cuInfo.getContactEmail() != null ? cuInfo.getContactEmail().trim() : "";
        // trim makes whitespace-only values count as empty, and a null getter result is treated
        // the same way.
        if (customerName.equals("") || customerEmail.equals("")) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Update (save) the customer information
     * 
     * @param cuInfo The customer's information
     */
    @Secured("method#*#update")
    @RemotingInclude
    public void saveCustomerInfo(CustomerInfo cuInfo) {
        // Validation happens before anything is written, so an invalid name or email leaves the
        // file untouched.
        if (StringUtil.isWhite(cuInfo.getCustomerName())) {
            throw new ZebiException("Customer name is not valid.");
        }
        if (StringUtil.isWhite(cuInfo.getContactEmail())) {
            throw new ZebiException("Customer contact email is not valid.");
        }

        // Sync the asset information if necessary
        if (cuInfo.isCustomerFRUAssetSync()) {
            cuInfo.setCustomerFRUStreet(cuInfo.getCustomerStreet());
            cuInfo.setCustomerFRUCity(cuInfo.getCustomerCity());
            cuInfo.setCustomerFRUState(cuInfo.getCustomerState());
            cuInfo.setCustomerFRUCountry(cuInfo.getCustomerCountry());
            cuInfo.setCustomerFRUZipcode(cuInfo.getCustomerZipcode());
        }

        // Set all the properties
        Properties cuProp = new Properties();
        // Every value is wrapped in quotes, including the boolean sync flag stored below. A null
        // value becomes the text null, which the read path maps back to empty.
        cuProp.setProperty(CustomerInfoField.CUSTOMER_NAME.toString(), qc + cuInfo.getCustomerName() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_CITY.toString(), qc + cuInfo.getCustomerCity() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_STATE.toString(), qc + cuInfo.getCustomerState() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_COUNTRY.toString(), qc + cuInfo.getCustomerCountry() + qc);
        cuProp.setProperty(CustomerInfoField.CONTACT_NAME.toString(), qc + cuInfo.getContactName() + qc);
        cuProp.setProperty(CustomerInfoField.CONTACT_EMAIL.toString(), qc + cuInfo.getContactEmail() + qc);
        cuProp.setProperty(CustomerInfoField.CONTACT_PHONE.toString(), qc + cuInfo.getContactPhone() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_STREET.toString(), qc + cuInfo.getCustomerStreet() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_ZIPCODE.toString(), qc + cuInfo.getCustomerZipcode() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_FRU_STREET.toString(), qc + cuInfo.getCustomerFRUStreet() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_FRU_CITY.toString(), qc + cuInfo.getCustomerFRUCity() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_FRU_STATE.toString(), qc + cuInfo.getCustomerFRUState() + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_FRU_COUNTRY.toString(), qc + cuInfo.getCustomerFRUCountry()
                + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_FRU_ZIPCODE.toString(), qc + cuInfo.getCustomerFRUZipcode()
                + qc);
        cuProp.setProperty(CustomerInfoField.CUSTOMER_FRU_ASSET_SYNC.toString(), qc + cuInfo.isCustomerFRUAssetSync()
                + qc);

        // Write down the properties in file
        FileWriter fw = null;
        try {
            // FileWriter truncates the file, and Properties.store writes the comment line and a
            // date line before the entries.
            fw = new FileWriter(cuInfoFilePath);
            cuProp.store(fw, "Created by Zebi UI");

        }
        catch (Exception e) {
            // A write failure is logged and reported to the caller as an exception.
            logger.error("Failed to save the customer info", e);
            // Thrown after the finally block closes the writer, so the CCR sync and SNMP update
            // below are skipped on failure.
            throw new ZebiException("Failed to save the customer info.");
        }
        finally {
            if (fw != null) {
                try {
                    fw.close();
                }
                catch (Exception e) {
                }
            }
        }

        // This call and the SNMP update run only after the file was written.
        ccrService.syncSystemResource(CCRService.SYSTEM_RESOURCE.CUSTOMER);
        
        snmpService.updateCustomerInfo();
    }

    @Secured("method#*#update")
    @RemotingInclude
    public void saveIntelliCareEnabled(boolean enabled) {
        // Stored as the text true or false under the fixed key.
        commonInfoService.setProperty(INTELLICARE_ENABLE_STATUS, String.valueOf(enabled), true);
    }

    @Secured("auth#")
    @RemotingInclude
    public boolean getIntelliCareEnabled() {
        // Boolean.valueOf returns false for null or any text other than true, ignoring case, so an
        // unset property reads as disabled.
        return Boolean.valueOf(commonInfoService.getProperty(INTELLICARE_ENABLE_STATUS));
    }

    @Secured("method#*#update")
    @RemotingInclude
    public void saveCallHomeEnabled(boolean enabled) {
        SMTPConfig smtpConfig = smtpConfigService.getSMTPConfig();
        // Compared against the stored value before it is overwritten. With stored true, enabling
        // again gives false and disabling gives true. This assignment replaces any earlier flag
        // value.
        callhomeChanged = (enabled != smtpConfig.isEmailSelsario());
        logger.trace("Save call home enabled, changed:{}", callhomeChanged);
        smtpConfig.setEmailSelsario(enabled);
        smtpConfigService.saveSMTPConfig(smtpConfig);
    }

    @Secured("auth#")
    @RemotingInclude
    public boolean getCallHomeEnabled() {
        return smtpConfigService.getSMTPConfig().isEmailSelsario();
    }

    public boolean isCallHomeChanged() {
        // Callers read this and then call resetCallHomeChanged to acknowledge the change.
        return callhomeChanged;
    }

    public void resetCallHomeChanged() {
        callhomeChanged = false;
    }
}
