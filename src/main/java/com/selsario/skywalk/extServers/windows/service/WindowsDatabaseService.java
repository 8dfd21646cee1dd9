/*
 * Spring service that reads and writes Windows server records through WindowsServerDao, with each
 * method guarded by a read or update permission. Passwords are decrypted when loaded and encrypted
 * before saving, so loaded objects hold decrypted values while the stored value is encrypted.
 * After a save or delete it asks CCRService to sync the windows_server_config table, and it logs
 * any sync failure without rethrowing it.
 */
package com.selsario.skywalk.extServers.windows.service;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.extServers.windows.dao.WindowsServerDao;
import com.selsario.skywalk.extServers.windows.dto.WindowsServer;
import com.selsario.skywalk.ha.service.CCRService;
import com.selsario.skywalk.security.util.StringEncryptor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service("windowsDatabaseService")
public class WindowsDatabaseService {

  @Logging
  protected Logger logger;

  // Encrypts and decrypts stored server passwords
  @Autowired
  @Qualifier("stringEncryptor")
  private StringEncryptor encryptor;
  @Autowired
  private WindowsServerDao windowsServerDao;
  @Autowired
  private CCRService ccrService;

  @Secured("method#app_aware/windows#read")
  public List<WindowsServer> getWindowsServerList() {
    // A null list from the DAO becomes an empty list; otherwise each server's password field is
    // overwritten in place with its decrypted value.
    List<WindowsServer> listOfServers = windowsServerDao.loadAll();
    if (listOfServers == null) {
      return new ArrayList<WindowsServer>();
    }
    for (WindowsServer windowsServer : listOfServers) {
      windowsServer.setPassword(encryptor.decrypt(windowsServer.getPassword()));
    }
    return listOfServers;
  }

  @Secured("method#app_aware/windows#read")
  public WindowsServer getWindowsServer(Long id) {
    // Decrypts the password on the returned object before handing it out.
    WindowsServer windowsServer = windowsServerDao.findById(id);
    windowsServer.setPassword(encryptor.decrypt(windowsServer.getPassword()));
    return windowsServer;
  }

  @Secured("method#app_aware/windows#update")
  public void saveWindowsServer(WindowsServer windowsServer) {
    // The caller's object is modified: its password field holds the encrypted value after this
    // line, even if the save then fails.
    windowsServer.setPassword(encryptor.encrypt(windowsServer.getPassword()));
    try {
      windowsServerDao.save(windowsServer);
    } catch ( DuplicateKeyException dke ) {
      throw new ZebiException("'" + windowsServer.getHostname() + ":" + windowsServer.getPort() + "' already exists", ZebiErrorCode.EZEBI_RESOURCE_EXIST);
    }

    // Sync runs only after a successful save, and a sync failure is logged without undoing the
    // save or reaching the caller.
    try {
      ccrService.sync("windows_server_config");
      logger.info("Syncing of windows server config success.");
    } catch (Exception e) {
      logger.error("Unable to sync windows server config table. ", e);
    }
  }

  @Secured("method#app_aware/windows#update")
  public void deleteWindowsServer(WindowsServer windowsServer) {
    // Deletes by id only; the sync that follows uses the same log-and-continue handling as
    // saveWindowsServer.
    windowsServerDao.deleteById(windowsServer.getId());
    try {
      ccrService.sync("windows_server_config");
      logger.info("Syncing of windows server config success.");
    } catch (Exception e) {
      logger.error("Unable to sync windows server config table. ", e);
    }
  }
}
