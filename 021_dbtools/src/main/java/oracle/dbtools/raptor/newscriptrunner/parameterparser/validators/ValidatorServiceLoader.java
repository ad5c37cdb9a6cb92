/*
 * Finds AbstractValidatorService providers through the JDK ServiceLoader and hands each one to
 * ValidatorRegistry. getInstance lazily creates one shared loader under a class lock, and
 * registerServices pushes whatever the iterator yields into the registry.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.util.Iterator;
import java.util.ServiceLoader;

import oracle.dbtools.util.ServiceLoaderUtils;

public class ValidatorServiceLoader {
	private static ValidatorServiceLoader service;

	public static synchronized ValidatorServiceLoader getInstance() {
		if(service == null) service = new ValidatorServiceLoader();
		return service;
	}

	private final ServiceLoader<AbstractValidatorService> loader;
	
	public ValidatorServiceLoader() {
		
		loader = ServiceLoader.load(AbstractValidatorService.class);
	}
	
	public java.util.Iterator<AbstractValidatorService> getIterator(){
		return ServiceLoaderUtils.safeIterator(loader,AbstractValidatorService.class,ValidatorServiceLoader.class);
	}

	/**
	 * Each call walks a fresh iterator over the same loader and adds every provider it yields, so
	 * a second call passes those providers to the registry again.
	 */
	public void registerServices() {
        Iterator<AbstractValidatorService> validators = ServiceLoaderUtils.safeIterator(loader,AbstractValidatorService.class,ValidatorServiceLoader.class);
        while (validators.hasNext()){
            AbstractValidatorService v = validators.next();
            ValidatorRegistry.addValidator(v);
        }
    }
}
