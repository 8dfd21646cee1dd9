/*
 * Command-line entry that passes import or export requests to CCRService and maps each outcome to
 * its own exit code. execute reads args[0] as the mode; import needs two more arguments and export
 * one. An array that is too short is caught as IndexOutOfBoundsException, shows usage and gives
 * code 2.
 */
package com.selsario.skywalk.tool;

import com.selsario.skywalk.common.command.Executable;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ha.service.CCRService;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CopyTool implements Executable {

    // The internal system logger.
    @Logging
    private Logger logger;

    // The ccr service
    @Autowired
    private CCRService ccrService;


    /**
     * A simple print wrapper instead of println().
     */
    public void print(Object obj) {
        System.out.print(obj);
    }

    /**
     * Show usage.
     */
    public void showUsage() {
        print("\nUsage: java " + CopyTool.class.getName() +
                " [import|export] <options>\n");
    }

    /**
     * Execute CopyTool as a command line utility.
     */
    @Override
    public int execute(String[] args, BeanFactory factory) {
        try {
            // A mode other than exactly "import" or "export" skips both branches and returns 0
            // without printing usage.
            if ("import".equals(args[0])) {
                // Example: import a "" gives 3, while import a with no third argument throws at
                // args[2] and gives 2.
                if (StringUtil.isEmpty(args[1]) || StringUtil.isEmpty(args[2])) {
                    showUsage();
                    return 3;
                }

                // Any nonzero importTables result, not only negative ones, becomes exit code 5.
                if (ccrService.importTables(args[1], args[2]) != 0) {
                    return 5;
                }
            } else if ("export".equals(args[0])) {
                if (!StringUtil.isEmpty(args[1])) {
                    String result = ccrService.exportTables(args[1]);
                    // A null export result maps to 6; otherwise the text is printed without a
                    // trailing newline.
                    if (result == null) {
                        return 6;
                    }
                    print(result);
                } else {
                    showUsage();
                    return 4;
                }
            }
        } catch (IndexOutOfBoundsException ioobe) {
            showUsage();
            return 2;
        } catch (Exception e) {
            logger.error("Fail to run CopyTool: " + e.getMessage());
            return 1;
        }

        return 0;
    }
}
