package com.selsario.skywalk.project.service;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.skywalk.project.dto.DisksDistribution;
import com.selsario.skywalk.project.dto.Pool;
import com.selsario.skywalk.project.dto.PoolCreationPossibilityStatus;
import com.selsario.skywalk.project.dto.PoolCreationWizardData;
import com.selsario.skywalk.project.dto.PoolTemplate;
import com.selsario.skywalk.project.dto.PoolWizardData;
import java.util.ArrayList;
import java.util.List;
import org.springframework.flex.remoting.RemotingDestination;
import org.springframework.stereotype.Service;

/**
 * Builds pool templates for the creation wizard. Each template holds one PoolWizardData per pool
 * it would create.
 */
@Service("poolService")
@RemotingDestination
public class PoolService extends BaseZFSService implements IPoolService {

    /**
     * Adds one two-pool template to poolTemplates, but only when at least one layout fits both
     * pools. The layouts are single, double or triple parity, and mirror when includeMirror is
     * set. For the three mixed types, each pool uses all disks of its own wizard data, so
     * secondWizardData must be non-null. For every other type, both pools come from halves of
     * wizardData, and secondWizardData is read only for failure messages.
     */
    private void populateDualPoolTemplate(List<PoolTemplate> poolTemplates, PoolCreationWizardData wizardData, PoolCreationWizardData secondWizardData,
            PoolTemplate.PoolTemplateType poolTempType, boolean includeMirror) {
        DisksDistribution raidzHalfDisks, raidzOtherHalfDisks;
        DisksDistribution raidz2HalfDisks, raidz2OtherHalfDisks;
        DisksDistribution raidz3HalfDisks, raidz3OtherHalfDisks;
        DisksDistribution mirrorHalfDisks, mirrorOtherHalfDisks;
        
        // Mixed templates: the first pool takes all of wizardData's disks and the second all of
        // secondWizardData's.
        if (poolTempType == PoolTemplate.PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH
        	|| poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_ALLFLASH
        	|| poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_HYBRID) {        		
        	raidzHalfDisks = wizardData.getRaidzDisksInfo().getDisksDistributionForAllDisks();
            raidzOtherHalfDisks = secondWizardData.getRaidzDisksInfo().getDisksDistributionForAllDisks();
            raidz2HalfDisks = wizardData.getRaidz2DisksInfo().getDisksDistributionForAllDisks();
            raidz2OtherHalfDisks = secondWizardData.getRaidz2DisksInfo().getDisksDistributionForAllDisks();
            raidz3HalfDisks = wizardData.getRaidz3DisksInfo().getDisksDistributionForAllDisks();
            raidz3OtherHalfDisks = secondWizardData.getRaidz3DisksInfo().getDisksDistributionForAllDisks();
            mirrorHalfDisks = wizardData.getMirrorDisksInfo().getDisksDistributionForAllDisks();
            mirrorOtherHalfDisks = secondWizardData.getMirrorDisksInfo().getDisksDistributionForAllDisks();
        } 
        else {
        	// Same-kind templates: the disks of wizardData are split, one half per pool.
        	raidzHalfDisks = wizardData.getRaidzDisksInfo().getDisksDistributionForHalfDisks();
            raidzOtherHalfDisks = wizardData.getRaidzDisksInfo().getDisksDistributionForOtherHalfDisks();
            raidz2HalfDisks = wizardData.getRaidz2DisksInfo().getDisksDistributionForHalfDisks();
            raidz2OtherHalfDisks = wizardData.getRaidz2DisksInfo().getDisksDistributionForOtherHalfDisks();
            raidz3HalfDisks = wizardData.getRaidz3DisksInfo().getDisksDistributionForHalfDisks();
            raidz3OtherHalfDisks = wizardData.getRaidz3DisksInfo().getDisksDistributionForOtherHalfDisks();
            mirrorHalfDisks = wizardData.getMirrorDisksInfo().getDisksDistributionForHalfDisks();
            mirrorOtherHalfDisks = wizardData.getMirrorDisksInfo().getDisksDistributionForOtherHalfDisks();
        }
        
        // A layout counts only when both pools can use it. One failing half rules it out for both
        // pools.
        boolean raidzPossible = false;
        boolean raidz2Possible = false;
        boolean raidz3Possible = false;
        boolean mirrorPossible = false;
        
        // single parity
        if (raidzHalfDisks != null && raidzOtherHalfDisks != null &&
            raidzHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE &&
            raidzOtherHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            logger.debug("Dual Single-parity pool creation is possible");
            raidzPossible = true;
        }
        
        // double parity
        if (raidz2HalfDisks != null && raidz2OtherHalfDisks != null &&
            raidz2HalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE &&
            raidz2OtherHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            logger.debug("Dual double-parity pool creation is possible");
            raidz2Possible = true;
        }
        
        // triple parity
        if (raidz3HalfDisks != null && raidz3OtherHalfDisks != null &&
            raidz3HalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE &&
            raidz3OtherHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            logger.debug("Dual Triple-parity pool creation is possible");
            raidz3Possible = true;
        }
        
        // mirror
        if (includeMirror && mirrorHalfDisks != null && mirrorOtherHalfDisks != null &&
            mirrorHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE &&
            mirrorOtherHalfDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            logger.debug("Dual 2-way mirror pool creation is possible");
            mirrorPossible = true;
        }
        
        // Nothing is added when no layout fits both pools, so poolTemplates can come back
        // unchanged.
        if (raidzPossible || raidz2Possible || raidz3Possible || mirrorPossible) {
            List<PoolWizardData> poolWizards = new ArrayList<PoolWizardData>();
            PoolTemplate dualPoolTemplate = new PoolTemplate();
            dualPoolTemplate.setPoolTemplateType(poolTempType);
            // The template carries only the first wizard's warning message.
            dualPoolTemplate.setWarningMessage(wizardData.getWarningMessage());
            
            // Both pools get the same supported-layout flags. Whether each layout is possible is
            // set further down.
            PoolWizardData firstPoolWizardData = new PoolWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),
                    isMirrorSupported());
            PoolWizardData secondPoolWizardData = new PoolWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY),
                    isMirrorSupported());
            
            // The first pool always takes its type and data-disk figures from wizardData.
            firstPoolWizardData.setPoolType(wizardData.getPoolTypeSupported());
            firstPoolWizardData.setDataDiskSize(wizardData.getDataDiskSize());
            firstPoolWizardData.setTotalDataDisksCount(wizardData.getTotalDataDisksCount());
            
            // The same three mixed types as above. The second pool's type and data-disk figures
            // come from the wizard data its disks came from.
            if (poolTempType == PoolTemplate.PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH
                || poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_ALLFLASH
                || poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_HYBRID) {
            	secondPoolWizardData.setPoolType(secondWizardData.getPoolTypeSupported());
            	secondPoolWizardData.setDataDiskSize(secondWizardData.getDataDiskSize());
                secondPoolWizardData.setTotalDataDisksCount(secondWizardData.getTotalDataDisksCount());
            } 
            else {
            	secondPoolWizardData.setPoolType(wizardData.getPoolTypeSupported());
            	secondPoolWizardData.setDataDiskSize(wizardData.getDataDiskSize());
                secondPoolWizardData.setTotalDataDisksCount(wizardData.getTotalDataDisksCount());
            }
        
            // TWO_ALLFLASH and TWO_NVMe leave meta size and count unset on both pools.
            if (poolTempType == PoolTemplate.PoolTemplateType.TWO_ALLFLASH
                || poolTempType == PoolTemplate.PoolTemplateType.TWO_NVMe) {
            	// two all-flash or two NVMe pools get no meta disk data
            } 
            else {
            	firstPoolWizardData.setMetaDiskSize(wizardData.getMetaDiskSize());
                firstPoolWizardData.setTotalMetaDisksCount(wizardData.getTotalMetaDisksCount());
                
            	// Only these two mixed types take the second pool's meta figures from
            	// secondWizardData. Any other type that reaches here, ONE_NVMe_ONE_ALLFLASH
            	// included, copies wizardData's figures.
            	if (poolTempType == PoolTemplate.PoolTemplateType.ONE_HYBRID_ONE_ALLFLASH
            		|| poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe_ONE_HYBRID) {
            		secondPoolWizardData.setMetaDiskSize(secondWizardData.getMetaDiskSize());
                    secondPoolWizardData.setTotalMetaDisksCount(secondWizardData.getTotalMetaDisksCount());
            	}
            	else {
            		secondPoolWizardData.setMetaDiskSize(wizardData.getMetaDiskSize());
                    secondPoolWizardData.setTotalMetaDisksCount(wizardData.getTotalMetaDisksCount());
            	}
            }
            
            // set single parity
            if (raidzPossible) {
                firstPoolWizardData.setRaidz(raidzHalfDisks);
                secondPoolWizardData.setRaidz(raidzOtherHalfDisks);
            } else if (isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                String errorMessage = null;
                // equalsIgnoreCase is called on the first message, so that message must be
                // non-null whenever secondWizardData is passed.
                if (secondWizardData != null) {
                    // use the first wizard's failure reason, or the second's when the first is empty
                    errorMessage = (wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage().equalsIgnoreCase(""))
                        ? secondWizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage()
                            : wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage();
                } else {
                    // prefer the failure reason of the half-disks distribution when there is one
                    errorMessage = (wizardData.getRaidzDisksInfo().getDisksDistributionForHalfDisks() != null) ?
                            wizardData.getRaidzDisksInfo().getDisksDistributionForHalfDisks().getPoolCreationPossibilityStatus().getMessage() :
                                wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage();
                }
                
                // setRaidz is not called on this path, so the status goes on whatever getRaidz()
                // returns. Both pools get the same message even when only one half failed.
                firstPoolWizardData.getRaidz().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        errorMessage));
                secondPoolWizardData.getRaidz().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        errorMessage));
            }
            
            // set double parity
            if (raidz2Possible) {
				firstPoolWizardData.setRaidz2(raidz2HalfDisks);
				secondPoolWizardData.setRaidz2(raidz2OtherHalfDisks);
			} else if (isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
				String errorMessage = null;
				if (secondWizardData != null) {
					// use the first wizard's failure reason, or the second's when the first is empty
					errorMessage = (wizardData.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getMessage().equalsIgnoreCase("")) ? secondWizardData
						.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getMessage() : wizardData.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getMessage();
				} else {
					// prefer the failure reason of the half-disks distribution when there is one
					errorMessage = (wizardData.getRaidz2DisksInfo().getDisksDistributionForHalfDisks() != null) ? wizardData.getRaidz2DisksInfo()
						.getDisksDistributionForHalfDisks().getPoolCreationPossibilityStatus().getMessage() : wizardData.getRaidz2DisksInfo()
						.getPoolCreationPossibilityStatus().getMessage();
				}
				
				firstPoolWizardData.getRaidz2().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, errorMessage));
				secondPoolWizardData.getRaidz2().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, errorMessage));
			}
            
         	// set triple parity
			if (raidz3Possible) {
				firstPoolWizardData.setRaidz3(raidz3HalfDisks);
				secondPoolWizardData.setRaidz3(raidz3OtherHalfDisks);
			} else if (isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
				String errorMessage = null;
				if (secondWizardData != null) {
					// use the first wizard's failure reason, or the second's when the first is empty
					errorMessage = (wizardData.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getMessage().equalsIgnoreCase("")) ? secondWizardData
						.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getMessage() : wizardData.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getMessage();
				} else {
					// prefer the failure reason of the half-disks distribution when there is one
					errorMessage = (wizardData.getRaidz3DisksInfo().getDisksDistributionForHalfDisks() != null) ? wizardData.getRaidz3DisksInfo()
						.getDisksDistributionForHalfDisks().getPoolCreationPossibilityStatus().getMessage() : wizardData.getRaidz3DisksInfo()
						.getPoolCreationPossibilityStatus().getMessage();
				}
				
				firstPoolWizardData.getRaidz3().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, errorMessage));
				secondPoolWizardData.getRaidz3().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, errorMessage));
			}
         
            // With includeMirror false and mirror supported, the else branch marks the mirror not
            // possible for both pools, using the mirror disks-info message.
            if (includeMirror && mirrorPossible) {
                firstPoolWizardData.setMirror(mirrorHalfDisks);
                secondPoolWizardData.setMirror(mirrorOtherHalfDisks);
            } else if (isMirrorSupported()) {
                String errorMessage = null;
                if (secondWizardData != null) {
                    // use the first wizard's failure reason, or the second's when the first is empty
                    errorMessage = (wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage().equalsIgnoreCase(""))
                        ? secondWizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage()
                            : wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage();
                    
                } else {
                    // prefer the failure reason of the half-disks distribution when there is one
                    errorMessage = (wizardData.getMirrorDisksInfo().getDisksDistributionForHalfDisks() != null) ?
                            wizardData.getMirrorDisksInfo().getDisksDistributionForHalfDisks().getPoolCreationPossibilityStatus().getMessage() :
                                wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage();
                }
                firstPoolWizardData.getMirror().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        errorMessage));
                secondPoolWizardData.getMirror().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        errorMessage));
            }
            
            // The order is fixed. Index 0 is built from wizardData or its first half, and index 1
            // from the other half or from secondWizardData.
            poolWizards.add(firstPoolWizardData);
            poolWizards.add(secondPoolWizardData);
            
            //add these wizard data to pool template and add pool template to the list
            dualPoolTemplate.setPoolWizards(poolWizards);
            poolTemplates.add(dualPoolTemplate);
        }
    }
    
    /**
     * Adds a one-pool template that uses all disks of wizardData, but only when at least one
     * layout fits. Otherwise poolTemplates is left unchanged. wizardData and its four disks-info
     * objects must be non-null.
     */
    private void populateSinglePoolTemplate(List<PoolTemplate> poolTemplates, PoolCreationWizardData wizardData, PoolTemplate.PoolTemplateType poolTempType, boolean includeMirror) {
        DisksDistribution raidzAllDisks = wizardData.getRaidzDisksInfo().getDisksDistributionForAllDisks();
        DisksDistribution raidz2AllDisks = wizardData.getRaidz2DisksInfo().getDisksDistributionForAllDisks();
        DisksDistribution mirrorAllDisks = wizardData.getMirrorDisksInfo().getDisksDistributionForAllDisks();
        DisksDistribution raidz3AllDisks = wizardData.getRaidz3DisksInfo().getDisksDistributionForAllDisks();
        
        boolean raidzPossible = false;
        boolean raidz2Possible = false;
        boolean raidz3Possible = false;
        boolean mirrorPossible = false;
        
        // A null distribution counts as not possible.
        if (raidzAllDisks != null && 
            raidzAllDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            raidzPossible = true;
        }
        
        if (raidz2AllDisks != null &&
            raidz2AllDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            raidz2Possible = true;
        }
        
        if (raidz3AllDisks != null &&
        	raidz3AllDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
        	raidz3Possible = true;
        }
        
        // The mirror is offered only when includeMirror is set, whatever the distribution says.
        if (includeMirror && mirrorAllDisks != null &&
            mirrorAllDisks.getPoolCreationPossibilityStatus().getPoolCreationStatus() == PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_POSSIBLE) {
            mirrorPossible = true;
        }
        
        if (raidzPossible || raidz2Possible || raidz3Possible || mirrorPossible) {
            List<PoolWizardData> poolWizards = new ArrayList<PoolWizardData>();
            PoolTemplate singlePoolTemplate = new PoolTemplate();
            singlePoolTemplate.setPoolTemplateType(poolTempType);
            // The template's warning comes from the same wizard data as the pool.
            singlePoolTemplate.setWarningMessage(wizardData.getWarningMessage());
            
            // The flags record which layouts are supported. Whether each one is possible is set
            // below.
            PoolWizardData poolWizardDataAll = new PoolWizardData(isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY),
            		isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY), isMirrorSupported());
            poolWizardDataAll.setPoolType(wizardData.getPoolTypeSupported());
            poolWizardDataAll.setDataDiskSize(wizardData.getDataDiskSize());
            poolWizardDataAll.setTotalDataDisksCount(wizardData.getTotalDataDisksCount());
            
            // ONE_ALLFLASH and ONE_NVMe leave meta size and count unset. Every other type copies
            // them from wizardData.
            if (poolTempType == PoolTemplate.PoolTemplateType.ONE_ALLFLASH
                || poolTempType == PoolTemplate.PoolTemplateType.ONE_NVMe) {
            	// a single all-flash or NVMe pool gets no meta disk data
            } 
            else {
            	poolWizardDataAll.setMetaDiskSize(wizardData.getMetaDiskSize());
            	poolWizardDataAll.setTotalMetaDisksCount(wizardData.getTotalMetaDisksCount());
            }
        
            // set single-parityDisksInfo
            if (raidzPossible) {
                poolWizardDataAll.setRaidz(raidzAllDisks);
            } 
            else if (isRaidSupported(Pool.SimplePoolType.SINGLE_PARITY)) {
                poolWizardDataAll.getRaidz().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        wizardData.getRaidzDisksInfo().getPoolCreationPossibilityStatus().getMessage()));
            }
                      
            // set double-parityDisksInfo
            if (raidz2Possible) {
                poolWizardDataAll.setRaidz2(raidz2AllDisks);
            } 
            else if (isRaidSupported(Pool.SimplePoolType.DOUBLE_PARITY)) {
                poolWizardDataAll.getRaidz2().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        wizardData.getRaidz2DisksInfo().getPoolCreationPossibilityStatus().getMessage()));
            }
            
            // set Triple Parity data.
			if (raidz3Possible) {
				poolWizardDataAll.setRaidz3(raidz3AllDisks);
			} else if (isRaidSupported(Pool.SimplePoolType.TRIPLE_PARITY)) {
				poolWizardDataAll.getRaidz3().setPoolCreationPossibilityStatus(
						new PoolCreationPossibilityStatus(PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE, wizardData
							.getRaidz3DisksInfo().getPoolCreationPossibilityStatus().getMessage()));
			}
   
            // set Mirror Data.
            if (includeMirror && mirrorPossible) {
                poolWizardDataAll.setMirror(mirrorAllDisks);
            } 
            else if (isMirrorSupported()) {
                poolWizardDataAll.getMirror().setPoolCreationPossibilityStatus(new PoolCreationPossibilityStatus(
                        PoolCreationPossibilityStatus.PoolCreationStatus.CREATION_NOT_POSSIBLE,
                        wizardData.getMirrorDisksInfo().getPoolCreationPossibilityStatus().getMessage()));
            }
            
            // A single template always holds exactly one wizard entry.
            poolWizards.add(poolWizardDataAll);
            
            //add these wizard data to pool template and add pool template to the list
            singlePoolTemplate.setPoolWizards(poolWizards);
            poolTemplates.add(singlePoolTemplate);
        }
    }
}
