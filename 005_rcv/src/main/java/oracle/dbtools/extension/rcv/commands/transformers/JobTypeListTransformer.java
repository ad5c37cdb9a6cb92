/*
 * Turns a comma-separated option value into a list of JobType constants by upper-casing each piece
 * and looking it up. Each piece that matches no constant is reported to the transform context as
 * an error and skipped, so the returned list holds only the valid entries, in input order.
 */
package oracle.dbtools.extension.rcv.commands.transformers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public class JobTypeListTransformer implements Transformer<String, List<JobType>> {

	@Override
	public List<JobType> transform(String rawValue, TransformContext context, Environment environment) {
		List<JobType> jobTypeList = new ArrayList<>();

		// Pieces are not trimmed, so "A, B" yields " B", which fails the lookup and is reported;
		// empty input yields one empty piece, which also fails.
		String[] list = rawValue.split(",");
		for (String jobString : list) {
			try {
				JobType jobType = JobType.valueOf(jobString.toUpperCase());
				jobTypeList.add(jobType);
			} catch (IllegalArgumentException ex) {
				context.addError(RcvMessages.format("INVALID_OPTION_VALUE", jobString, "job_type", Arrays.toString(JobType.values())));
			}
		}
		return jobTypeList;
	}
}
