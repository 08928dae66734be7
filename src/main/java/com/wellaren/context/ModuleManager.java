/*
 * Holds the id last given to setActiveModule; zero before any call.
 */
package com.wellaren.context;

public class ModuleManager {
	public long activeModuleId;

	public void setActiveModule(long moduleId) {
		activeModuleId = moduleId;
	}
}
