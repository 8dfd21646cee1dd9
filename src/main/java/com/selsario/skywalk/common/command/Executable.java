/*
 * Command bean run by Command.main; its int result becomes the exit code.
 */
package com.selsario.skywalk.common.command;

import org.springframework.beans.factory.BeanFactory;

public interface Executable {

    int execute(String[] args, BeanFactory factory);
}
