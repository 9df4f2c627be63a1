/*
 * Keeps the module service passed at construction and offers openDocumentation, which returns the
 * given URL unchanged.
 */
package fenberen.bss.enetworkmanagementsystem.modules.action;

import com.veraxsystems.eNetworkManagementSystem.core.service.ModuleService;

import org.apache.log4j.Logger;

public class HyperVAction {
	
	private static final Logger logger = Logger.getLogger(HyperVAction.class);	
	private ModuleService moduleService;

	public HyperVAction(final ModuleService moduleService) {
		this.moduleService = moduleService;
	}	
	
	public String openDocumentation(final String url){
		return url;
	}
}
