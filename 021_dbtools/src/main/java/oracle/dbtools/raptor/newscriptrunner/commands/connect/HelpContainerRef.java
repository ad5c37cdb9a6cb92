package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.function.Supplier;

import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

/**
 * A reference to the help container of a property or connect option type. Bundles are only loaded
 * when the help is first asked for.
 */
public final class HelpContainerRef {

	/** The Help bundle of this package, used by properties that name no other container. */
	public static final HelpContainerRef DEFAULT = create(HelpContainerRef.class.getPackageName() + ".Help",
			HelpContainerRef.class.getClassLoader());

	private final Supplier<HelpContainer> supplier;
	private HelpContainer container;

	private HelpContainerRef(Supplier<HelpContainer> supplier) {
		this.supplier = supplier;
	}

	public static HelpContainerRef create(HelpContainer container) {
		// A non-null container is stored at once, so getHelpContainer never calls the supplier for
		// this kind of reference.
		HelpContainerRef ref = new HelpContainerRef(() -> container);
		ref.container = container;
		return ref;
	}

	/**
	 * A reference to the resource bundle with this name, loaded through the class loader.
	 */
	public static HelpContainerRef create(String bundleName, ClassLoader classLoader) {
		// Nothing is loaded here; the bundle is built on the first getHelpContainer call.
		return new HelpContainerRef(() -> new HelpBundleBuilder(bundleName).classLoader(classLoader).build());
	}

	/**
	 * A reference to the "Help" bundle in the package of the class.
	 */
	public static HelpContainerRef forPackageOf(Class<?> cls) {
		// Example: a class in package a.b gives the bundle a.b.Help.
		return create(cls.getPackageName() + ".Help", cls.getClassLoader());
	}

	/**
	 * Synchronized so concurrent callers run the supplier once and share its container; a supplier
	 * that gives null is run again on the next call.
	 */
	public synchronized HelpContainer getHelpContainer() {
		if (container == null) {
			container = supplier.get();
		}
		return container;
	}
}
