package com.selsario.skywalk.upgrade;

/**
 * DBInitManager is called to initialize or upgrade Skywalk Database.
 *
 */
public class DBInitManager {

  private DBUpgradeManager upgradeManager;
  
  /**
   * Initialize or upgrade Skywalk Database to the current Skywalk Version.
   */
  public void initializeDatabase() {
    // Choosing versions and their order is left to the upgrade manager, which must be set first.
    upgradeManager.upgrade();
  }
  
  public void setUpgradeManager(DBUpgradeManager value) {
		this.upgradeManager = value;
	}
	
	public DBUpgradeManager getUpgradeManager() {
		return upgradeManager;
	}
}
