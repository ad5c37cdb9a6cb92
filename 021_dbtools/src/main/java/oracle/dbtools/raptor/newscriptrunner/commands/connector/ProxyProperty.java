package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.net.URI;
import java.util.function.Consumer;

import oracle.dbtools.common.utils.WalletUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * HTTPS proxy used to reach a cloud service; https:// is assumed when no scheme is given.
 */
public enum ProxyProperty implements Property<URI> {
	/**
	 * Also read by CloudConfigProperty as its -proxy sub-option.
	 */
	PROXY;

	@Override
	public boolean matchesNull() {
		return true;
	}

	@Override
	public URI createValue(ScriptRunnerContext runnerContext, RawPropertyValues rawValues, Consumer<String> errorConsumer) {
		Object raw = rawValues.getValue(this);
		if (raw == null) {
			return null;
		}
		// Blanks and one pair of outer quotes are removed; if nothing is left, there is no proxy.
		String value = StringProperty.unquote(raw.toString().trim());
		if (value.isEmpty()) {
			return null;
		}
		// An invalid value is reported by httpsProxy itself and gives null.
		return WalletUtils.httpsProxy(runnerContext, value);
	}
}
