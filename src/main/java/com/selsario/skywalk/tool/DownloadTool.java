/*
 * Command-line wrapper that downloads a file through SelsarioDownloader. It returns 0 on success,
 * 2 with usage when no URL is given, and 1 after logging any other exception.
 */
package com.selsario.skywalk.tool;

import com.selsario.downloader.SelsarioDownloader;
import com.selsario.skywalk.common.command.Executable;
import com.selsario.skywalk.common.spring.Logging;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;

public class DownloadTool implements Executable {

    // The internal system logger.
    @Logging
    private Logger logger;

    /**
     * Show usage.
     */
    public void showUsage() {
        System.out.print("\nUsage: java " + DownloadTool.class.getName() + " <URL> [target] [key]\n");
    }

    /**
     * Execute DownloadTool as a command line utility.
     *
     * @param args
     *            the args
     */
    @Override
    public int execute(String[] args, BeanFactory factory) {
        try {
            // Missing optional arguments take defaults: target becomes "./" and key becomes the
            // URL itself, so a single argument u calls downloadFile(u, "./", u).
            SelsarioDownloader.downloadFile(args[0], (args.length > 1) ? args[1] : "./", (args.length > 2) ? args[2] : args[0]);
        } catch (IndexOutOfBoundsException ioobe) {
            showUsage();
            return 2;
        } catch (Exception e) {
            logger.error("Fail to run DownlodTool: " + e.getMessage());
            return 1;
        }
        return 0;
    }
}
