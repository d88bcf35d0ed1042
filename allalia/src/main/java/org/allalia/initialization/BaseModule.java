package org.allalia.initialization;

import java.util.ArrayList;
import java.util.List;

import org.allalia.util.Log4jProxy;

/**
 * A module: initializables started in order after the modules it depends on,
 * and shut down in reverse order
 *
 */
public class BaseModule {

	static Log4jProxy logger = Log4jProxy.getInstance(BaseModule.class);

	private List<BaseModule> dependentModules = new ArrayList<BaseModule>();
	private List<BaseInitializable> initializables = new ArrayList<BaseInitializable>();
	private boolean initialized = false;

	public void addInitializable(BaseInitializable initializable) {
		initializables.add(initializable);
	}

	/**
	 * add a module that must be initialized before this one
	 * @param module
	 */
	public void addDependentModule(BaseModule module) {
		dependentModules.add(module);
	}

	/**
	 * initialize the dependent modules, then the initializables of this module;
	 * a module already initialized is left as it is
	 * @throws InitializationException
	 */
	public synchronized void initialize() {
		if (initialized) {
			return;
		}
		for (BaseModule module : dependentModules) {
			module.initialize();
		}
		for (BaseInitializable initializable : initializables) {
			initializable.initialize();
		}
		initialized = true;
		logger.info(getClass().getName() + " initialized");
	}

	/**
	 * shut down the initializables of this module, then its dependent modules, in reverse order
	 */
	public synchronized void shutdown() {
		if (!initialized) {
			return;
		}
		for (int i = initializables.size() - 1; i >= 0; i--) {
			initializables.get(i).shutdown();
		}
		for (int i = dependentModules.size() - 1; i >= 0; i--) {
			dependentModules.get(i).shutdown();
		}
		initialized = false;
		logger.info(getClass().getName() + " shut down");
	}
}
