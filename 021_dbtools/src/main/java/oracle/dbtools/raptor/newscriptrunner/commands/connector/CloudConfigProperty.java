package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.net.URI;
import java.util.List;
import java.util.function.Consumer;

import oracle.dbtools.common.utils.WalletUtils;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.RawPropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.SetType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * The cloud wallet (zip file) to connect with, settable with "set cloudconfig [-proxy p] file".
 * Reading it also installs it in the context for the data sources.
 */
public enum CloudConfigProperty implements Property<WalletValue> {
	CLOUDCONFIG;

	@Override
	public SetType getSetType() {
		return SetType.SETTABLE;
	}

	@Override
	public boolean matchesNull() {
		return true;
	}

	@Override
	public List<Property<?>> getOptions() {
		// PROXY is offered as a sub-option, as in "set cloudconfig -proxy p file".
		return List.of(ProxyProperty.PROXY);
	}

	@Override
	public WalletValue createValue(ScriptRunnerContext runnerContext, RawPropertyValues rawValues,
			Consumer<String> errorConsumer) {
		Object raw = rawValues.getValue(this);
		// A missing value, an empty one and an empty quoted one are treated alike.
		String location = raw == null ? "" : StringProperty.unquote(raw.toString().trim());
		if (location.isEmpty()) {
			// No file: the wallet is taken out of the context.
			if (runnerContext != null) {
				// Both wallet entries are removed together.
				runnerContext.removeProperty("script.runner.walletarchive.zip");
				runnerContext.removeProperty("script.runner.walletarchive.location");
			}
			return null;
		}
		// The proxy is read from the same raw values and passed on with the location.
		URI proxy = ProxyProperty.PROXY.createValue(runnerContext, rawValues, errorConsumer);
		// setWallet reports unreadable or invalid files itself.
		OracleWalletArchive archive = WalletUtils.setWallet(runnerContext, location, proxy);
		// A wallet that could not be set gives null, the same as no wallet, after setWallet has
		// reported why.
		return archive != null ? new WalletValue(location, archive) : null;
	}
}
