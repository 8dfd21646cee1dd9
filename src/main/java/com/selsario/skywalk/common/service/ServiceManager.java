/*
 * Registers an otherwise empty BaseJmxService subclass as the bean serviceManager.
 */
package com.selsario.skywalk.common.service;

import org.springframework.stereotype.Service;

@Service(value = "serviceManager")
public class ServiceManager extends BaseJmxService {
}
