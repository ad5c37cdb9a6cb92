/*
 * Splits an option value into strings via StringList, then replaces them with the OCIDs of
 * recovery service subnets whose display names appear in that list. This happens only when an OCI
 * profile name is set in the script context. Subnets are listed in the compartment from the
 * "oci.recoverySubnet.compartment" property or, if that is unset, in the profile's tenancy, with
 * the region overridden only when a region property is set. Names with no matching subnet are
 * dropped without an error, and only an IOException falls back to the plain string list.
 */
package oracle.dbtools.extension.rcv.commands.transformers;

import com.oracle.bmc.recovery.model.RecoveryServiceSubnetSummary;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.oci.OCIDatabaseRecoveryClient;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringList;
import oracle.dbtools.util.Logger;

public class RecoverySubnetList extends StringList {

	@Override
	public List<String> transform(String rawValue, TransformContext context, Environment environment) {
		List<String> elements = super.transform(rawValue, context, environment);

		ScriptRunnerContext ctx = environment.getCtx();
		// Only the presence of this property is tested; the profile actually used comes from the
		// global metadata, not from this name.
		String profileName = ctx.getStringProperty("oci.profile.name", null);
		String region = environment.getCtx().getStringProperty("oci.region.name", null);
		try {
			if (profileName == null) {
				return elements;
			}

			OCIAuthentication authentication = GlobalMetadata.load().getAuthentication();
			OCIProfiles profiles = OCIProfiles.builder().configPath(authentication.getConfigFile()).build();

			OCIProfile profile = profiles.getProfile(authentication.getProfileName());
			OCIDatabaseRecoveryClient.Builder builder = OCIDatabaseRecoveryClient.builder(profile);
			if (region != null) {
				builder.region(region);
			}
			OCIDatabaseRecoveryClient client = builder.build();
			String compartmentId = ctx.getStringProperty("oci.recoverySubnet.compartment", null);
			// The result follows the listing order rather than the input order; for example, input
			// "a,b" with subnets listed as b then a gives [id of b, id of a].
			return client
					.listRecoverySubnets(compartmentId != null ? compartmentId : profile.getTenantId())
					.stream().filter(s -> elements.contains(s.getDisplayName()))
					.map(RecoveryServiceSubnetSummary::getId)
					.collect(Collectors.toUnmodifiableList());
		} catch (IOException e) {
			Logger.warn(getClass(), e.getMessage(), e);
			return elements;
		}
	}

}
