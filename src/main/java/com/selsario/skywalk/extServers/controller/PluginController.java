/*
 * Handles GET requests for /file/{fileName} by handing the path segment back to Spring MVC.
 */
package com.selsario.skywalk.extServers.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PluginController {
	
	@RequestMapping(value = { "/file/{fileName}" }, method = { RequestMethod.GET })
	public String getMethod(@PathVariable String fileName) {
		
		// With no @ResponseBody on the method, Spring resolves this string as a view name.
		return fileName;
	}

}
