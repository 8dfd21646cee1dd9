/*
 * Serves one accepted client socket. It reads a single line, splits it on "##", hands the tokens
 * to CommandHelper, writes the reply back and closes the connection. Any exception from command
 * handling is logged and the reply becomes "1". I/O failures are logged, and the socket is closed
 * in every case.
 */
package com.selsario.skywalk.skce.worker;

import com.selsario.skywalk.skce.service.CommandHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker to handle client connection for async executor service.
 *
 */
public class CommandWorker implements Runnable {
    protected final Logger logger = LoggerFactory.getLogger(CommandWorker.class);

    protected Socket clientSocket = null;
    protected CommandHelper commandHelper = null;

    public CommandWorker(Socket clientSocket, CommandHelper helper) {
        this.clientSocket = clientSocket;
        this.commandHelper = helper;
    }

    protected String handleCommand(String input) {

        // For example, "start##job7" becomes ["start", "job7"].
        String tokens[] = input.split("##");

        return commandHelper.handleCommand(tokens);
    }

    @Override
    public void run() {
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            OutputStream output = clientSocket.getOutputStream();

            // Only the first line is read. If the client closes without sending one, cmds is null,
            // the split throws, and the reply becomes "1".
            String cmds = input.readLine();
            logger.debug("SKCE got command [{}]", cmds);

            String ret = "0";
            try {
                ret = handleCommand(cmds);
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
                ret = "1";
            }

            // getBytes uses the platform default charset, and no line terminator is appended.
            output.write(ret.getBytes());
            output.close();
            input.close();
        }
        catch (IOException e) {
            logger.error(e.getMessage());
        }
        finally {
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                }
                catch (Exception e) {
                    logger.trace(e.getMessage());
                }
            }
        }
    }

}
